/*
 * Screen offering three ways to send an invite text: SMS, a messaging app chosen by package name,
 * and email. onCreate sets the texts, fills a RecyclerView with one button per option through
 * ProfileButtonAdapter, and wires the back button. Taps reach onItemSelected, which picks a
 * sharing helper by the button's title string id. Each helper builds an intent, wraps it in a
 * chooser, and prints any exception instead of letting it escape.
 */
package com.daldanix.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldanix.beem.R;
import com.daldanix.beem.base.AbstractActivity;
import com.daldanix.core.views.ProfileButtonAdapter;

import java.util.ArrayList;

public class InviteActivity extends AbstractActivity implements ProfileButtonAdapter.Delegate {

    // Controls
    private ImageView goBackButton;
    /**
     * Time in milliseconds of the last accepted back tap; it starts at 0, so the first tap is
     * always accepted.
     */
    private long goBackLastClick;

    // Overrides
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);

        TextView tv_intro = (TextView)findViewById(R.id.tv_invite_into);
        TextView tv_friends = (TextView)findViewById(R.id.tv_invite_them);

        tv_intro.setText(R.string.invite_intro);
        tv_friends.setText(R.string.invite_friends);

        // Add buttons
        loadButtons();

        // Back button
        setupGoBackButton();
    }

    private void loadButtons() {
        ArrayList<ProfileButtonAdapter.ProfileButton> buttons = new ArrayList<>();
        // Buttons appear in this order. The title ids are also the keys onItemSelected switches
        // on, so a changed title id needs a matching changed case.
        buttons.add(new ProfileButtonAdapter.ProfileButton(R.string.icon_sms, R.string.share_via_sms));
        buttons.add(new ProfileButtonAdapter.ProfileButton(R.string.icon_whatsapp, R.string.share_via_whatsapp));
        buttons.add(new ProfileButtonAdapter.ProfileButton(R.string.icon_email, R.string.share_via_email));

        RecyclerView list = (RecyclerView)findViewById(R.id.share_options);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The activity is passed twice: once as a context and once as the
        // ProfileButtonAdapter.Delegate it implements.
        list.setAdapter(new ProfileButtonAdapter(this, this, buttons));
    }

    protected void setupGoBackButton() {
        this.goBackButton = (ImageView)findViewById(R.id.inviteGoBackButtonImageView);
        InviteActivity.this.goBackButton.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps within 1000 ms of the last tap on this button of this screen.
                long currentTime = System.currentTimeMillis();
                if (currentTime - goBackLastClick > 1000) {
                    goBackLastClick = currentTime;
                    // The pressed background is set just before finish closes the screen.
                    InviteActivity.this.goBackButton.setBackgroundResource(R.drawable.gobackbutton_pressed);
                    finish();
                }
            }
        });
    }

    @Override
    public void onItemSelected(ProfileButtonAdapter.ProfileButton btn, int position) {
        // Title ids with no case here do nothing.
        switch (btn.titleId) {
            case R.string.share_via_sms:
                // Below KitKat an SMS tap does nothing, because
                // Telephony.Sms.getDefaultSmsPackage, used in smsInvite, exists only from API 19.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    smsInvite();
                }
                break;
            case R.string.share_via_whatsapp:
                whatsappInvite();
                break;
            case R.string.share_via_email:
                emailInvite();
                break;

        }
    }

    // Helpers
    private void smsInvite() {
        try {
            String invite = getString(R.string.share_message_sms);
            // This can be null when no default SMS app is set; setPackage(null) then leaves the
            // intent open to any app that accepts plain text.
            String packageName = Telephony.Sms.getDefaultSmsPackage(this);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            sendIntent.putExtra(Intent.EXTRA_TEXT, invite);
            sendIntent.setPackage(packageName);
            // Any exception while building or starting the intent is caught and printed, so the
            // screen stays open.
            startActivity(Intent.createChooser(sendIntent, getString(R.string.invite_via)));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void whatsappInvite() {
        try {
            String invite = getString(R.string.share_message_whatsapp);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, invite);
            // Restricting the intent to this package means only that app can receive the text.
            intent.setPackage("com.whatsapp");
            startActivity(Intent.createChooser(intent, getString(R.string.invite_via)));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void emailInvite() {
        try {
            String invite = getString(R.string.share_message_email);
            // ACTION_VIEW with a mailto URI, unlike ACTION_SEND above, is handled by apps that
            // open mailto links.
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            // The body is URI-encoded so that spaces and symbols in the message survive inside the
            // mailto URI; no recipient is set and the subject is fixed.
            sendIntent.setData(Uri.parse("mailto:?subject=Invite&body=" + Uri.encode(invite)));
            startActivity(Intent.createChooser(sendIntent, getString(R.string.invite_via)));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
