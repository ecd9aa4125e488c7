/*
 * Shows a terms-of-use PDF picked by language from the app's assets and lets the user accept or
 * decline it, or in read-only mode only close it. onCreate wires the two buttons, stores the
 * "read_only" intent extra, then finds and sets up the views; setupViews reads that flag, so it
 * must be stored first. Accepting saves the choice in AppSettings and hands control to Launcher,
 * declining starts a LogoutTask, and the back key is swallowed so neither choice can be skipped.
 */
package com.daldanix.core;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.daldanix.beem.R;
import com.daldanix.beem.asynch.tasks.LogoutTask;
import com.daldanix.beem.base.AbstractActivity;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.login.Launcher;

import java.util.Arrays;

public class OnboardTermsActivity extends AbstractActivity {

    boolean m_readOnly;

    WebView m_webviewTerms;
    PDFView m_pdfviewTerms;
    TextView m_buttonAccept;
    TextView m_buttonDecline;

    /**
     * Shared across all instances; when non-empty it overrides the device locale's language in
     * setupViews, and the empty default means the locale is used.
     */
    public static String SELECTED_LANGUAGE_CODE = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboard_terms);

        findViewById(R.id.button_decline).setOnClickListener(this::onTapDecline);
        findViewById(R.id.button_accept).setOnClickListener(this::onTapAccept);

        // Must run before setupViews, which decides on this flag whether to relabel Accept and
        // hide Decline.
        setReadOnly(getIntent().getBooleanExtra("read_only", false));

        findViews();
        setupViews();
    }

    @Override
    public void onBackPressed() {
        // Not allowed to go back on this screen.
    }

    /**
     * Routes the back key to the empty onBackPressed and returns true, so the key is consumed and
     * the activity stays open.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    private void findViews() {
        m_webviewTerms = (WebView) findViewById(R.id.webview_terms);
        m_pdfviewTerms = (PDFView) findViewById(R.id.pdfView);

        m_buttonAccept = (TextView) findViewById(R.id.button_accept);
        m_buttonDecline = (TextView) findViewById(R.id.button_decline);
    }

    private void setupViews() {
        String language = getResources().getConfiguration().locale.getLanguage();

        if (!OnboardTermsActivity.SELECTED_LANGUAGE_CODE.isEmpty()) {
            language = OnboardTermsActivity.SELECTED_LANGUAGE_CODE;
        }

        // For example, language "de" gives "de_login_terms.pdf".
        String filePath = language + "_login_terms.pdf";

        try {
            // Lists the root of the assets folder; a missing localized file falls back to the
            // English PDF, but if listing throws, the language-based name is kept unchecked.
            if (!Arrays.asList(getResources().getAssets().list("")).contains(filePath)) {
                filePath = "en" + "_login_terms.pdf";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        m_pdfviewTerms.fromAsset(filePath).load();

        // Fonts
        m_buttonAccept.setTypeface(BeemFont.INSTANCE.helveticaNeueLightTypeface());
        m_buttonDecline.setTypeface(BeemFont.INSTANCE.helveticaNeueLightTypeface());

        if (m_readOnly) {
            // We are showing details to a user in read-only mode so hide the decline button.
            m_buttonAccept.setText(R.string.close);
            m_buttonDecline.setVisibility(View.GONE);
        }
    }

    private void setReadOnly(boolean readOnly) {
        m_readOnly = readOnly;
    }

    /**
     * Acceptance is stored before moving on and finishing. In read-only mode the same button,
     * labelled Close, only closes the screen.
     */
    public void onTapAccept(View v) {
        if (m_readOnly) {
            finish();
            return;
        }
        AppSettings.setAcceptedTerms(true);
        Launcher.getInstance().gotoNextActivity(this);
        finish();
    }

    public void onTapDecline(View v) {
        // The screen is not finished here; what happens next is left to LogoutTask.
        new LogoutTask(this).execute();
    }
}
