/*
 * Tests the profile menu and the screens it leads to under Robolectric, checking both what each
 * screen shows and what the server and the app's shared caches hold afterwards. Before each test,
 * logIn clears the cached login and lets ProfileActivity log in for a fixed account. Screens are
 * reached as a user reaches them: openFromMenu taps a menu row, takes the intent the profile
 * started and builds that activity from it. Shadow result queues play the part of the camera,
 * picker and cropper. waitFor idles the main looper and polls until background work lands, and
 * texts, cell and rows turn view trees into plain strings to assert on.
 */
package com.daldanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.daldanix.beem.AboutActivity;
import com.daldanix.beem.AddressBookActivity;
import com.daldanix.beem.EditChannelsActivity;
import com.daldanix.beem.EditProfileActivity;
import com.daldanix.beem.NetworksActivity;
import com.daldanix.beem.R;
import com.daldanix.beem.commons.AppCache;
import com.daldanix.beem.connection.BeemTemplate;
import com.daldanix.beem.model.LoginRequestParam;
import com.daldanix.beem.model.darkside.LoginData;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.channels.ChannelManager;
import com.daldanix.compose.CameraAccess;
import com.daldanix.core.GroupSubsActivity;
import com.daldanix.core.InviteActivity;
import com.daldanix.core.MainActivity;
import com.daldanix.core.OnboardTermsActivity;
import com.daldanix.core.ProfileActivity;
import com.daldanix.core.UserProfileActivity;
import com.daldanix.core.views.HomePageChannelAdapter;
import com.daldanix.core.views.HomePageFragment;
import com.daldanix.core.views.WebDocumentActivity;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Issue 11: the profile menu and the screens behind it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobTest extends StandInServerTest {

    /**
     * One account serves both the app's own login and serverLogin, so values cached by the app can
     * be compared with what the server reports for the same user.
     */
    private static final String EMAIL = "anna.keller@daldanix.example";

    /**
     * Rebuilt for every test by logIn; openFromMenu reads its menu list, and tests call onResume
     * on it to make it refresh from the cache.
     */
    private ProfileActivity profile;

    /** Logs in as a seed user through ProfileActivity's own LoginTask (it logs in when no login data is cached). */
    @Before
    public void logIn() {
        // AppCache is a singleton that outlives a single test, so the login from a previous test
        // has to be dropped here.
        AppCache.getInstance().setLoginData(null);
        AppSettings.setUserEmail(EMAIL);
        profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The login finishes asynchronously; the name label filling in is the sign that its result
        // reached the screen.
        waitFor(() -> "Anna".equals(text(profile, R.id.usernameLabel)));
    }

    @Test
    public void editAndSaveAField() {
        EditProfileActivity edit = openFromMenu(R.string.profile_edit, EditProfileActivity.class);
        // The job title is typed into the field that carries this id.
        EditText job = edit.findViewById(R.id.edittext_search);
        job.setText("Head of Communications");
        // a photo picked from the library, then its crop cancelled: the photo stays as it was
        edit.findViewById(R.id.iv_avatar).performClick();
        // Index 1 of the photo dialog's list; the camera test below uses index 0 for taking a
        // photo.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The first queued request is the picker; answering it with a content URI makes the screen
        // queue a second request, which the next line answers.
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // That second request is the crop; cancelling it with no data must leave the avatar as it
        // was.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Read before saving, so the final assertion compares against the server's avatar as it
        // stood before the edit.
        String avatar = serverLogin().getThumbnails().get("100x100").getUrl();
        edit.findViewById(R.id.editProfileSaveBtn).performClick();
        // Saving runs asynchronously, and the screen finishing is what marks it done.
        waitFor(edit::isFinishing);

        assertEquals("Head of Communications", AppCache.getInstance().getLoginData().getJob_title());
        // Called directly so the profile re-reads the cache without rebuilding the activity.
        profile.onResume();
        assertEquals("Head of Communications", text(profile, R.id.jobtitleLabel));
        // Checked on the server as well, so a value held only in the local cache would fail.
        assertEquals("Head of Communications", serverLogin().getJob_title());
        assertEquals(avatar, serverLogin().getThumbnails().get("100x100").getUrl());
    }

    @Test
    public void changeThePhotoWithTheCamera() throws Exception {
        // The camera path needs these permissions, and granting them on the shadow application
        // makes permission checks pass.
        shadowOf(profile.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EditProfileActivity edit = openFromMenu(R.string.profile_edit, EditProfileActivity.class);
        // Taken from the cache before any change, for comparison after the save.
        String oldAvatar = AppCache.getInstance().getLoginData().getThumbnails().get("100x100").getUrl();

        edit.findViewById(R.id.iv_avatar).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // take photo
        ShadowActivity.IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The request code has to be CameraAccess.REQUEST_PHOTO, because the screen routes results
        // by request code.
        assertEquals(CameraAccess.REQUEST_PHOTO, camera.requestCode);

        // the camera app hands back the photo it took
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // A 300 by 200 solid blue PNG in the cache directory plays the camera's output, and its
        // file URI is handed back as the result data.
        photo.eraseColor(Color.BLUE);
        File taken = new File(edit.getCacheDir(), "taken.png");
        try (FileOutputStream out = new FileOutputStream(taken)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(taken)));

        // Receiving the photo makes the screen request a crop next.
        ShadowActivity.IntentForResult cropRequest = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, cropRequest.requestCode);
        // The real cropper is built from that request, and its result code and intent are fed back
        // as if it had finished on its own; the test sets no crop bounds.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest.intent).setup().get();
        shadowOf(edit).receiveResult(cropRequest.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        edit.findViewById(R.id.editProfileSaveBtn).performClick();
        waitFor(edit::isFinishing);
        String newAvatar = AppCache.getInstance().getLoginData().getThumbnails().get("100x100").getUrl();
        // A changed URL shows that a new image was uploaded, not just kept on the device.
        assertFalse(newAvatar.equals(oldAvatar));
        assertEquals(newAvatar, serverLogin().getThumbnails().get("100x100").getUrl());
    }

    @Test
    public void withdrawConsent() throws Exception {
        EditProfileActivity edit = openFromMenu(R.string.profile_edit, EditProfileActivity.class);
        // This row opens the policy document in WebDocumentActivity, with the address passed in
        // the documentUrl extra.
        edit.findViewById(R.id.consent_more).performClick();
        Intent policy = nextStarted(edit);
        assertEquals(WebDocumentActivity.class.getName(), policy.getComponent().getClassName());
        assertTrue(policy.getStringExtra("documentUrl").endsWith("/Data_Usage_Policy.pdf"));

        assertTrue(AppSettings.getConsent());
        edit.findViewById(R.id.consent_out).performClick();
        // Opting out clears the stored email, so that change marks the opt-out as finished.
        waitFor(() -> AppSettings.getUserEmail() == null);
        assertFalse(AppSettings.getConsent());
        // LoginData keeps no consent field: read the server's login answer itself
        HttpURLConnection login = (HttpURLConnection) new URL(profile.getString(R.string.api_base_url) + "login").openConnection();
        login.setDoOutput(true);
        login.getOutputStream().write(("email=" + URLEncoder.encode(EMAIL, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        String answer = new String(login.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // (?s) lets '.' span line breaks, and \b rejects a value such as 01, so only a consent
        // value of exactly 0 with any spacing around the colon passes.
        assertTrue(answer, answer.matches("(?s).*\"consent\"\\s*:\\s*0\\b.*"));
    }

    @Test
    public void searchTheAddressBook() {
        AddressBookActivity book = openFromMenu(R.string.profile_address_book, AddressBookActivity.class);
        ListView list = book.findViewById(R.id.scrollView);
        // The adapter fills from the server, so it is empty at first.
        waitFor(() -> list.getAdapter().getCount() > 0);
        List<String> rows = rows(list);
        int all = rows.size();
        // Row 0 is a letter header, not a person.
        assertEquals("H", rows.get(0)); // the header row of Farid Haddad's letter
        assertTrue(rows.contains("Ben Okafor"));
        // Passing a person's row as convertView for the header position checks that the adapter
        // rebinds a recycled view as a header: it must show the letter and handle no click, so
        // performClick returns false.
        View reused = list.getAdapter().getView(0, row(list, rows.indexOf("Ben Okafor")), list); // a user's row recycled
        assertEquals("H", ((TextView) reused.findViewById(R.id.address_row_label_title)).getText().toString());
        assertFalse(reused.performClick());
        // pulled down from its top and let go
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 300, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 500, 340, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 500, 340, 0));

        EditText search = book.findViewById(R.id.address_book_search_bar_search_field);
        search.setText("Okafor");
        // Advances the main looper by a second so that any search callback posted with a delay can
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(List.of("Ben Okafor"), rows(list));

        row(list, 0).performClick();
        Intent other = nextStarted(book);
        assertEquals(UserProfileActivity.class.getName(), other.getComponent().getClassName());
        // The user id travels as a String extra, so it is compared as "102".
        assertEquals("102", other.getStringExtra("USER_ID"));

        search.setText("");
        // Clearing the search must bring back every row counted before it.
        waitFor(() -> list.getAdapter().getCount() == all);
    }

    @Test
    public void anotherUsersProfile() {
        Intent intent = new Intent(profile, UserProfileActivity.class).putExtra("USER_ID", "102");
        UserProfileActivity other = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
        waitFor(() -> "Ben Okafor".equals(text(other, R.id.user_name_field)));
        assertEquals("Engineering", text(other, R.id.user_department_field));
        assertEquals("Kotlin, Cloud", text(other, R.id.user_skills_field));
        // The skills block is shown because this user has skills.
        assertEquals(View.VISIBLE, other.findViewById(R.id.user_skills_layout).getVisibility());
        assertEquals("Lyon", text(other, R.id.user_location_field));
        assertEquals("ben.okafor@daldanix.example", text(other, R.id.user_email_field));

        other.findViewById(R.id.user_email_layout).performClick();
        Intent chooser = nextStarted(other);
        // The email row starts a chooser, and the actual send intent is wrapped inside it under
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // EXTRA_EMAIL holds an array; the address is its first element.
        assertEquals("ben.okafor@daldanix.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void requestGroupAccess() {
        GroupSubsActivity groups = Robolectric.buildActivity(GroupSubsActivity.class).setup().get();
        ViewGroup sections = groups.findViewById(R.id.lists);
        // The scroll view becoming visible marks the group lists as loaded.
        waitFor(() -> groups.findViewById(R.id.scroll).getVisibility() == View.VISIBLE);
        // Section 0 holds the open groups and section 1 the pending ones.
        View managers = panel(sections.getChildAt(0), "Managers"); // open groups
        assertNotNull(managers);

        managers.findViewById(R.id.buttonAdd).performClick();
        // The first positive button confirms the request; a second dialog then reports that it was
        // sent, and the next line's positive button dismisses that.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Until the new dialog appears, the latest dialog is still the confirmation, so its
        // message must be checked to tell the two apart.
        waitFor(() -> {
            AlertDialog sent = ShadowAlertDialog.getLatestAlertDialog();
            return sent.isShowing() && shadowOf(sent).getMessage().toString().startsWith("Request to join 'Managers'");
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The lists reload after the request, so the wait needs both the loaded state and the
        // group in the pending section.
        waitFor(() -> groups.findViewById(R.id.scroll).getVisibility() == View.VISIBLE
                && panel(sections.getChildAt(1), "Managers") != null); // pending
        // The pending header counts its groups, here one.
        assertEquals("PENDING (1)", ((TextView) sections.getChildAt(1).findViewById(R.id.sectionName)).getText().toString());
        assertEquals(null, panel(sections.getChildAt(0), "Managers"));
    }

    @Test
    public void switchNetwork() {
        NetworksActivity networks = Robolectric.buildActivity(NetworksActivity.class).setup().get();
        ListView list = networks.findViewById(R.id.networksList);
        // Idling runs the work that fills the list before its rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Daldanix", "Daldanix Labs"), networkNames(list));
        assertEquals(1L, AppSettings.getCompanyId().longValue());

        shadowOf(list).performItemClick(1);
        // The switch is complete once the cached login reports company 2; settings are then
        // expected to match.
        waitFor(() -> Long.valueOf(2).equals(AppCache.getInstance().getLoginData().getCompany_id()));
        assertEquals(2L, AppSettings.getCompanyId().longValue());
        View labs = row(list, 1);
        // The icon marks the current network, so it shows only on the selected row.
        assertEquals(View.VISIBLE, labs.findViewById(R.id.network_row_icon).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.network_row_icon).getVisibility());
    }

    @Test
    public void aboutLinkAndReadOnlyTerms() {
        AboutActivity about = openFromMenu(R.string.profile_about, AboutActivity.class);
        TextView body = about.findViewById(R.id.about_body);
        assertTrue(body.getMovementMethod() instanceof LinkMovementMethod); // without it a tap never reaches the link
        // The first clickable span in the body is invoked directly, without a touch, to see which
        // intent it starts.
        ClickableSpan link = ((Spanned) body.getText()).getSpans(0, body.length(), ClickableSpan.class)[0];
        link.onClick(body);
        Intent browser = nextStarted(about);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(about.getString(R.string.about_body_link_url), browser.getDataString());

        about.findViewById(R.id.navigateToTermsPdf).performClick();
        Intent terms = nextStarted(about);
        // Built from the intent About started; in this mode the accept button is labelled Close.
        OnboardTermsActivity readOnly = Robolectric.buildActivity(OnboardTermsActivity.class, terms).setup().get();
        TextView close = readOnly.findViewById(R.id.button_accept);
        assertEquals(readOnly.getString(R.string.close), close.getText().toString());
        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(readOnly.isFinishing());
        assertNull(shadowOf(readOnly).getNextStartedActivity()); // the launcher is not advanced
        assertFalse(AppSettings.getAcceptedTerms()); // Close accepts nothing
    }

    @Test
    public void inviteByEmail() {
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
        // The share option whose label matches the email choice is found by its text and tapped.
        cell(invite.findViewById(R.id.share_options), invite.getString(R.string.share_via_email)).performClick();
        Intent chooser = nextStarted(invite);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        // The subject is fixed as Invite, and the body is the share message passed through
        // Uri.encode, which turns spaces into %20.
        assertEquals("mailto:?subject=Invite&body=" + Uri.encode(invite.getString(R.string.share_message_email)), mail.getDataString());
    }

    @Test
    public void switchAChannelOff() throws Exception {
        // MainJobTest builds a main activity with its feed loaded, and fragment index 0 is Home.
        MainActivity main = MainJobTest.mainWithFeed();
        HomePageFragment home = MainJobTest.fragment(main, HomePageFragment.class, 0);
        RecyclerView strip = home.getView().findViewById(R.id.channelList);
        HomePageChannelAdapter bar = (HomePageChannelAdapter) strip.getAdapter();
        assertEquals("All News", bar.getSelected().getCategoryName()); // Home opens on the first channel
        cell(strip, "Community").performClick();
        // A cell lookup without a click only asserts that the channel is listed, because cell
        // throws when it is not.
        cell(strip, "Photos");
        cell(strip, "Ideas").performClick();

        EditChannelsActivity edit = Robolectric.buildActivity(EditChannelsActivity.class).setup().get();
        RecyclerView channels = edit.findViewById(R.id.channels_recyclerview);
        // The switch inside the Photos row.
        SwitchCompat photos = cell(channels, "Photos").findViewById(R.id.item_checked_view);
        photos.performClick();
        assertFalse(photos.isChecked());
        edit.findViewById(R.id.save_button).performClick();
        assertTrue(edit.isFinishing());
        // Saving records hidden channels in ChannelManager; the test expects id 21 among them.
        assertTrue(ChannelManager.getInstance().getHiddenChannelIds().contains("21"));

        // Called directly so the strip rebuilds from the saved hidden list.
        home.onResume(); // back on Home
        assertFalse(cell(strip, "Community").isSelected()); // Ideas, the selection, is not in the root list
        cell(strip, "Community").performClick();
        cell(strip, "Ideas");
        // Once Community is reopened, Photos must no longer appear anywhere in the strip.
        assertFalse(texts(strip).toString(), texts(strip).contains("Photos"));
    }

    /* ---- helpers ---- */

    /** The cell of the list that shows this text, scrolled into view. */
    private static View cell(RecyclerView list, String text) {
        // Only bound positions have a view holder, so each position is scrolled to and the looper
        // idled before looking it up. The first item with a TextView whose whole text equals the
        // target wins, and on failure the error lists the texts seen.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && texts(holder.itemView).contains(text)) return holder.itemView;
        }
        throw new AssertionError("no cell " + text + " in " + texts(list));
    }

    /** Taps the profile menu row with this title and starts the screen it asks for. */
    private <T extends Activity> T openFromMenu(int titleId, Class<T> cls) {
        RecyclerView menu = profile.findViewById(R.id.buttonsList);
        String title = profile.getString(titleId);
        // Only attached child views are searched, not adapter items, so the wanted row must
        // already be laid out.
        for (int i = 0; i < menu.getChildCount(); i++) {
            View item = menu.getChildAt(i);
            if (texts(item).contains(title)) {
                item.performClick();
                Intent next = nextStarted(profile);
                assertEquals(cls.getName(), next.getComponent().getClassName());
                // Building from the started intent keeps its extras, and the idle runs work the
                // new screen posted during setup.
                T started = Robolectric.buildActivity(cls, next).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                return started;
            }
        }
        throw new AssertionError("no menu row " + title + " in " + texts(menu));
    }

    private static LoginData serverLogin() {
        // Logs in through BeemTemplate with the same email and device id, giving the server's view
        // of the account rather than the app cache.
        return BeemTemplate.getInstance().login(new LoginRequestParam(EMAIL, AppSettings.getDeviceId(), null)).getResult();
    }

    private static View panel(View section, String name) {
        ViewGroup body = section.findViewById(R.id.sectionLayout);
        // Children without a groupName view are skipped; null means no group with that exact name
        // is in the section.
        for (int i = 0; i < body.getChildCount(); i++) {
            TextView title = body.getChildAt(i).findViewById(R.id.groupName);
            if (title != null && name.contentEquals(title.getText())) return body.getChildAt(i);
        }
        return null;
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate a fresh row, so rows can be read without
        // the list being laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Header rows and person rows share this title view, so the result mixes letters and
            // names in list order.
            out.add(((TextView) row(list, i).findViewById(R.id.address_row_label_title)).getText().toString());
        }
        return out;
    }

    private static List<String> networkNames(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((TextView) row(list, i).findViewById(R.id.network_row_title)).getText().toString());
        }
        return out;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent nextStarted(Activity activity) {
        // Idling first lets a start that was posted to the looper happen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Starts made through the application context are recorded on the application's shadow, so
        // that queue is checked second. Each call consumes one started intent.
        if (intent == null) intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return intent;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Collects text depth-first in child order, so a row with a title above a subtitle yields
        // [title, subtitle].
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    private static void waitFor(BooleanSupplier condition) {
        // The deadline is 15 seconds of wall-clock time, because background threads run in real
        // time outside the looper.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Each pass runs whatever the background work has posted to the main looper before
            // checking the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                // The 50 ms pause gives background threads time to progress, for at most about 300
                // passes.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
