package com.daldanix.beem;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.daldanix.beem.base.AbstractActivity;
import com.daldanix.beem.commons.AppCache;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.core.OnboardTermsActivity;
import com.daldanix.core.views.WebDocumentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Activity which displays a screen of information about the application
 * such as version and copyright.
 */
public class AboutActivity extends AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        findViewById(R.id.about_button_back).setOnClickListener(this::onTapClose);
        ((TextView) findViewById(R.id.about_button_back)).setTypeface(Typeface.createFromAsset(this.getAssets(), "fontello.ttf"));

        // have a crack at making one of the paragraphs clickable
        TextView abodyView = (TextView) findViewByString("about_body");
        // When no such view is found, the clickable link step is skipped entirely.
        if (abodyView != null) {
            String aboutBodyText = abodyView.getText().toString();
            String clickWord = this.getResources().getString(R.string.about_body_link_word);
            int start = aboutBodyText.indexOf(clickWord);
            // Only the first occurrence of the link word becomes clickable. If the word is absent,
            // the text stays plain.
            if (start >= 0) {

                SpannableString ss = new SpannableString(aboutBodyText);
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        String url = AboutActivity.this.getResources().getString(R.string.about_body_link_url);
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        AboutActivity.this.startActivity(i);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);                                 // set to false to remove underline
                        ds.setColor(AppSettings.getSentimentPositiveColor());
                    }
                };
                // The span covers [start, start + length), so "here" found at index 10 covers 10
                // to 14. EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the link.
                ss.setSpan(clickableSpan, start, start + clickWord.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                abodyView.setText(ss);
                abodyView.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
            }
        }

        // get the version and build
        String version = "?.?.?";
        // These placeholders remain when the package lookup fails.
        String build = "?";
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            version = pi.versionName;
            int versionCode = pi.versionCode;
            // Locale.US keeps the digits ASCII on any device. A versionCode of 42 gives "42 L"
            // followed by a newline and the build timestamp.
            build = String.format(Locale.US, "%d %s\n%d", versionCode, "L", BuildConfig.TIMESTAMP);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // set the footnote version etc
        TextView footnoteView = (TextView) findViewById(R.id.about_footnote);
        String footnoteText = footnoteView.getText().toString();
        // The footnote resource must hold exactly three format specifiers, in this order: version
        // string, build string and an integer. A stray % in the text throws a format exception
        // here.
        footnoteText = String.format(Locale.UK, footnoteText, version, build, 2020);
        footnoteView.setText(footnoteText);

        // try to make a Terms and Conditions button tappable
        final TextView termsLinkView = (TextView) findViewByString("navigateToTermsLink");
        if (termsLinkView != null) {
            termsLinkView.setOnClickListener(view -> {
                ArrayList<String> isoLangs = AppCache.getInstance().getLoginData().translation_languages;
                String[] isoLangCodes = new String[isoLangs.size()];
                isoLangs.toArray(isoLangCodes);
                String url = getCompanyTermsUrl(isoLangCodes);
                openTermsLinkDocument(url);
            });
        }
        final TextView termsPdfView = (TextView) findViewByString("navigateToTermsPdf");
        if (termsPdfView != null) {
            termsPdfView.setOnClickListener(view -> {

                Intent intent = new Intent(this, OnboardTermsActivity.class);
                intent.putExtra("read_only", true);
                startActivity(intent);
            });
        }
    }

    @Override
    public void onResume() {
        isBackgrounded = false;
        super.onResume();
    }

    public void onTapClose(View v) {
        finish();
    }

    /**
     * Returns the correct (localised, based on user's app language) URL for the T&Cs.
     *
     * @param isoLangCodes the ordered list of iso language codes supported by the company
     * @return the terms URL
     */
    private String getCompanyTermsUrl(String[] isoLangCodes) {

        String langCode;

        // Picks the user's language if the company lists it, then the company's first language,
        // and falls back to "en" only when the list is null or empty. For example, a French device
        // with [de, en] gets "de".
        if (isoLangCodes != null && isoLangCodes.length > 0) {
            // get user's language if the company supports it, fall back to the company's first language
            langCode = getResources().getConfiguration().locale.getLanguage();
            // The match is exact and case-sensitive against the lowercase code from
            // Locale.getLanguage(), so "EN" in the list would not match "en".
            if (!Arrays.asList(isoLangCodes).contains(langCode)) {
                langCode = isoLangCodes[0];
            }
        } else {
            langCode = "en";
        }

        return "https://api.example/docs/" + langCode + "/t_and_cs.pdf";
    }

    protected void openTermsLinkDocument(String termsUrl) {

        Intent intent = new Intent(this, WebDocumentActivity.class);
        intent.putExtra("documentUrl", termsUrl);
        startActivity(intent);
    }
}
