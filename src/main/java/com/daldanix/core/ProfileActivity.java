/*
 * Profile screen showing the signed-in user's first name, job title, round avatar and brand logo
 * above a list of menu buttons that open other screens. All user data comes from the login data in
 * AppCache; when it is missing, loadUser starts a LoginTask, and onTaskOk reloads name, avatar and
 * buttons once login data is present. onResume refreshes the logo, name colour, user text and
 * avatar each time the screen returns to the front, while the button list is built in onCreate and
 * again after a re-login. Button taps come back through the ProfileButtonAdapter.Delegate callback
 * onItemSelected and are dispatched by each button's title string id.
 */
package com.daldanix.core;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldanix.beem.AboutActivity;
import com.daldanix.beem.AddressBookActivity;
import com.daldanix.beem.EditChannelsActivity;
import com.daldanix.beem.EditProfileActivity;
import com.daldanix.beem.NetworksActivity;
import com.daldanix.beem.PromotionsActivity;
import com.daldanix.beem.R;
import com.daldanix.beem.asynch.tasks.LoginTask;
import com.daldanix.beem.asynch.tasks.LogoutTask;
import com.daldanix.beem.base.AbstractActivity;
import com.daldanix.beem.commons.AppCache;
import com.daldanix.beem.commons.AppLogger;
import com.daldanix.beem.model.darkside.LoginData;
import com.daldanix.beem.model.darkside.Thumbnail;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.beem.utils.AppImageFetcher;
import com.daldanix.beem.utils.CircleImageFetcher;
import com.daldanix.beem.utils.ImageCache;
import com.daldanix.core.views.ProfileButtonAdapter;

import java.util.ArrayList;
import java.util.Map;

public class ProfileActivity extends AbstractActivity implements ProfileButtonAdapter.Delegate {
    /**
     * Replaced with a new fetcher on every loadAvatar call, so each resume sets up a fresh fetcher
     * and cache registration.
     */
    CircleImageFetcher circleImageFetcher;

    TextView nameLabel;
    TextView jobLabel;
    ImageView avatarImage;
    ImageView company_logo;

    public static final String PROFILE_IMAGE_CACHE_DIR = "profile_images";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_activity);
        findViewById(R.id.close_button).setOnClickListener(this::onTapClose);

        nameLabel = (TextView) findViewById(R.id.usernameLabel);
        jobLabel = (TextView) findViewById(R.id.jobtitleLabel);
        avatarImage = (ImageView) findViewById(R.id.avatarImage);

        company_logo = (ImageView) findViewById(R.id.company_logo);
        TextView tv_close_button = (TextView) findViewById(R.id.close_button);
        // The close button's text is drawn with the fontello typeface from BeemFont.
        tv_close_button.setTypeface(BeemFont.INSTANCE.fontello());

        loadButtons();
        this.updateUIBrandLogo();
    }

    @Override
    public void onResume() {
        super.onResume();

        // updateUIBrandLogo also looks the view up again and returns if it is absent.
        if(this.company_logo != null) {
            this.updateUIBrandLogo();
        }

        // Update color.
        nameLabel.setTextColor(AppSettings.getSentimentPositiveColor());

        // loadUser runs first; with no login data it starts a LoginTask, and loadAvatar then logs
        // and returns after setting up its fetcher.
        this.loadUser();
        this.loadAvatar();
    }

    @Override
    public void onTaskOk(Object taskResult) {
        // The parent's handling runs first; the screen is reloaded only if the cache now holds
        // login data, so a task that leaves it null causes no reload.
        super.onTaskOk(taskResult);

        // Check if we successfully logged in again.
        if (AppCache.getInstance().getLoginData() != null) {

            // Load user data now.
            loadUser();
            loadAvatar();
            loadButtons();
        }
    }

    public void onTapClose(View v) {
        finish();
    }

    private void loadUser() {
        LoginData loginData = AppCache.getInstance().getLoginData();

        // The labels keep whatever they showed before; the fresh data arrives later through
        // onTaskOk.
        if (loginData == null) {
            AppLogger.log_d("LoginData null on Profile Activity. Need to investigate how???");
            LoginTask.Execute(this);
            return;
        }

        // Update views with user data.
        String userName = loginData.getFirstname();

        // A null or empty value sets an empty string, which also clears text left from an earlier
        // load.
        if (userName != null && userName.length() > 0) {
            nameLabel.setText(userName);
        } else {
            nameLabel.setText("");
        }
        String userJob = loginData.getJob_title();

        if (userJob != null && userJob.length() > 0) {
            jobLabel.setText(userJob);
        } else {
            jobLabel.setText("");
        }
    }

    private void loadAvatar() {

        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(ProfileActivity.this, PROFILE_IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.3f);

        // The fetcher is built and attached to its cache before the login-data check, so this
        // happens even when no avatar is loaded.
        circleImageFetcher = new CircleImageFetcher(ProfileActivity.this, 100);
        circleImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        circleImageFetcher.setImageFadeIn(false);

        LoginData loginData = AppCache.getInstance().getLoginData();

        if (loginData == null) {
            AppLogger.log_d("LoginData null on Profile Activity. Need to investigate how???");
            return;
        }

        Map<String, Thumbnail> thumbnails = loginData.getThumbnails();

        // Only the "100x100" thumbnail is used; if it is missing, the avatar view keeps its
        // current image.
        if (thumbnails != null && thumbnails.containsKey("100x100")) {
            String url = thumbnails.get("100x100").getUrl();
            circleImageFetcher.loadImage(url, avatarImage);
        }
    }

    /**
     * Only these five titles are produced by this screen, so only their branches in onItemSelected
     * can be reached from this list; the About entry is the one built with true as its last
     * argument.
     */
    private void loadButtons() {
        ArrayList<ProfileButtonAdapter.ProfileButton> data = new ArrayList<ProfileButtonAdapter.ProfileButton>();

        // Add our buttons in the order we want them to show.
        data.add(new ProfileButtonAdapter.ProfileButton(R.string.icon_person, R.string.profile_edit, R.drawable.ic_profile_menu_edit_profile, false));
        data.add(new ProfileButtonAdapter.ProfileButton(R.string.icon_addressBook, R.string.profile_address_book, R.drawable.ic_profile_menu_address_book, false));
        data.add(new ProfileButtonAdapter.ProfileButton(R.string.icon_medal, R.string.profile_promotions, R.drawable.ic_profile_menu_edit_channels, false));
        data.add(new ProfileButtonAdapter.ProfileButton(R.string.icon_circle_info, R.string.profile_about, R.drawable.ic_profile_menu_about, true));
        data.add(new ProfileButtonAdapter.ProfileButton(R.string.icon_flipSwitch, R.string.profile_logout, R.drawable.ic_profile_menu_logout, false));

        // Each call installs a new layout manager and adapter, so calling it again after a
        // re-login rebuilds the list from scratch.
        RecyclerView rv = (RecyclerView)findViewById(R.id.buttonsList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rv.setLayoutManager(layoutManager);

        ProfileButtonAdapter adapter = new ProfileButtonAdapter(this, this, data);
        rv.setAdapter(adapter);
    }

    private void updateUIBrandLogo() {
        ImageView iv = (ImageView)this.findViewById(R.id.company_logo);

        if(iv == null) {
            return;
        }

        // The view is made visible before any image is chosen, so with no bundled logo and a null
        // URL it stays visible with whatever image it already had.
        iv.setVisibility(View.VISIBLE);

        // If we have a logo drawable in the project, use this instead of URL.
        int resId = getResources().getIdentifier("top_logo", "mipmap", getPackageName());

        // getIdentifier returns 0 when no resource exists, so a "top_logo" mipmap wins, then a
        // drawable, and only then the URL from AppSettings.
        if(resId <= 0) {
            resId = getResources().getIdentifier("top_logo", "drawable", getPackageName());
        }

        if (resId > 0) {
            iv.setImageResource(resId);
        } else {
            // Else fall back to URL.
            String url = AppSettings.getLogoImageUrl();

            if (url != null) {
                AppImageFetcher appImageFetcher = AppImageFetcher.getInstance();
                appImageFetcher.loadIcon(url, iv);
            }
        }
    }

    @Override
    public void onItemSelected(ProfileButtonAdapter.ProfileButton b, int position) {
        // Matches on the button's title string id; an id with no case does nothing.
        switch(b.titleId) {

            case R.string.profile_promotions:
                onTapPromotions();
                break;
            case R.string.profile_invite:
                onTapInvite();
                break;
            case R.string.profile_address_book:
                onTapAddressBook();
                break;
            case R.string.profile_group_subscriptions:
                onTapGroupSubscriptions();
                break;
            case R.string.profile_edit:
                onTapEdit();
                break;
            case R.string.profile_feedback:
                onTapFeedback();
                break;
            case R.string.profile_edit_channels:
                onTapEditChannels();
                break;
            case R.string.profile_networks:
                onTapNetworks();
                break;
            case R.string.profile_about:
                onTapAbout();
                break;
            case R.string.profile_logout:
                onTapLogout();
                break;
        }
    }

    void onTapPromotions() {
        Intent i = new Intent(this, PromotionsActivity.class);
        // The PromotionsActivity is opened with the "SHOW_SEEN" extra set to true.
        i.putExtra("SHOW_SEEN", true);
        startActivity(i);
    }

    void onTapAddressBook() {
        startActivity(new Intent(getBaseContext(), AddressBookActivity.class));
    }

    void onTapGroupSubscriptions() {
        startActivity(new Intent(getBaseContext(), GroupSubsActivity.class));
    }

    void onTapEdit() {
        startActivity(new Intent(getBaseContext(), EditProfileActivity.class));
    }

    void onTapInvite() {
        startActivity(new Intent(getBaseContext(), InviteActivity.class));
    }

    void onTapFeedback() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The "message/rfc822" type with the recipient, subject and body extras asks for an email
        // app, and the chooser lets the user pick one.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {getString(R.string.profile_menu_feedback_email)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.profile_feedback_title));
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.profile_feedback_body));

        try {
            // If no app can handle the intent, the exception is caught and the tap does nothing.
            startActivity(Intent.createChooser(emailIntent, getString(R.string.do_action_using)));
        } catch (ActivityNotFoundException ex) {
            // No app available to send the feedback.
        }
    }

    void onTapEditChannels() {
        startActivity(new Intent(getBaseContext(), EditChannelsActivity.class));
    }

    void onTapNetworks() {
        startActivity(new Intent(getBaseContext(), NetworksActivity.class));
    }

    void onTapAbout() {
        startActivity(new Intent(getBaseContext(), AboutActivity.class));
    }

    void onTapLogout() {
        // Logging out requires confirmation: only the positive button starts the LogoutTask, and
        // both buttons dismiss the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_logout_title)
                .setMessage(R.string.dialog_logout_body)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new LogoutTask(ProfileActivity.this).execute();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }
}
