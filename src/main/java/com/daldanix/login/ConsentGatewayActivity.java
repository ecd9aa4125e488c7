/*
 * Shows the consent gateway screen. It lists data-use items built at startup from the raw
 * pii_items JSON, a button opens the data usage policy PDF for the device language in
 * WebDocumentActivity, and a ConsentGatewaySwitch sends its state changes through the delegate
 * callback. A description can contain one tappable phrase that opens its URL in
 * ArticleRelatedLinkViewActivity. Switch state 2 is the way forward: it hands off to Launcher for
 * the next activity and finishes this one.
 */
package com.daldanix.login;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldanix.beem.ArticleRelatedLinkViewActivity;
import com.daldanix.beem.R;
import com.daldanix.beem.base.AbstractActivity;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.core.BeemFont;
import com.daldanix.core.views.WebDocumentActivity;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsentGatewayActivity extends AbstractActivity implements ConsentGatewaySwitch.Delegate {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.consent_gateway_activity);

        View policy = findViewById(R.id.cgateway_button_policy);
        policy.setOnClickListener(this::onTapReadMore);

        View checker = findViewById(R.id.cgswitch_thumb);
        checker.setOnClickListener(this::onTapCheckerThing);

        // The JSON is read and turned into views synchronously during onCreate; a null result
        // leaves the list empty.
        String json = loadJSON();
        loadItems(json);

        ConsentGatewaySwitch consW = findViewById(R.id.cgateway_switch_consent);
        // From here on, the switch calls onChangeState on this activity whenever its state
        // changes.
        consW.setDelegate(this);
    }

    @Override
    public void onResume() {
        isBackgrounded = false;
        super.onResume();
    }

    /**
     * Links only the first occurrence of linkText; if either argument is null or the text is not
     * found, the description stays plain. For "See our policy" with linkText "policy", the span
     * covers indices 8 to 14.
     */
    private SpannableString buildDescription(String desc, String linkText, final String linkUrl) {
        SpannableString result = new SpannableString(desc);
        if (linkText != null && linkUrl != null) {
            int start = desc.indexOf(linkText);

            if (start >= 0) {
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View textView) {
                        Intent intent = new Intent(ConsentGatewayActivity.this, ArticleRelatedLinkViewActivity.class);
                        intent.putExtra("Url", linkUrl);
                        ConsentGatewayActivity.this.startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                        ds.setColor(Color.BLUE);
                    }
                };
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing over text inserted at its
                // edges.
                result.setSpan(clickableSpan, start, start + linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return result;
    }

    /**
     * Each item adds a bold title, then its description, then one view per entry in the optional
     * points array, all appended in order to the cgateway_stack_pii layout.
     */
    private void loadItems(String json) {
        if (json == null) return;
        LinearLayout itemStack = findViewById(R.id.cgateway_stack_pii);
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray items = obj.getJSONArray("pii_items");
            for (int i=0; i< items.length(); i+=1 ) {
                JSONObject item = items.getJSONObject(i);
                String title = item.getString("title");
                TextView itemTitle = new TextView(this);
                itemTitle.setText(title);
                itemTitle.setTypeface(BeemFont.INSTANCE.helveticaNeueBoldTypeface());
                itemTitle.setTextSize(18f);
                itemTitle.setTextColor(0xFF666666);
                // The first title gets no top padding and later ones get 50 pixels, which
                // separates the items.
                itemTitle.setPadding(0, i==0 ? 0 : 50,0,0);
                itemStack.addView(itemTitle);

                TextView itemDesc = new TextView(this);
                // A link is built only when both link_text and link_url are present;
                // LinkMovementMethod is needed for the ClickableSpan to receive taps.
                if (item.has("link_text") && item.has("link_url")) {
                    String desc = item.getString("description");
                    String linkText = item.getString("link_text");
                    final String linkUrl = item.getString("link_url");
                    itemDesc.setText(buildDescription(desc, linkText, linkUrl));
                    itemDesc.setMovementMethod(LinkMovementMethod.getInstance());
                }
                else {
                    String desc = item.getString("description");
                    itemDesc.setText(desc);
                }
                itemDesc.setTypeface(BeemFont.INSTANCE.helveticaNeueMediumTypeface());
                itemDesc.setTextSize(14f);
                itemDesc.setTextColor(0xFF666666);
                itemStack.addView(itemDesc);

                if (item.has("points")) {
                    JSONArray points = item.getJSONArray("points");
                    for (int pi=0; pi< points.length(); pi+=1) {
                        String point = points.getString(pi);
                        TextView itemPoint = new TextView(this);
                        itemPoint.setText(point);
                        itemPoint.setTypeface(BeemFont.INSTANCE.helveticaNeueMediumTypeface());
                        itemPoint.setTextSize(14);
                        itemPoint.setTextColor(0xFF666666);
                        itemStack.addView(itemPoint);
                    }
                }
            }
        } catch (JSONException err) {
            // A missing title or description, or malformed JSON, stops processing at that item;
            // views already added stay on screen.
            err.printStackTrace();
        }
    }

    /**
     * Reads the raw pii_items resource into a buffer sized by available() with a single read; it
     * returns null when nothing is read or on an IOException.
     */
    public String loadJSON() {
        String json = null;
        try {
            InputStream is = getResources().openRawResource(R.raw.pii_items);
            int size = is.available();
            byte[] buffer = new byte[size];
            if (is.read(buffer) > 0) {
                json = new String(buffer, "UTF-8");
            }
            is.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return json;
    }

    @Override
    public void onChangeState(int newState) {
        switch (newState) {
            case 0:
            case 1:
                AppSettings.setConsent(false);
                break;
            case 2:
                Launcher.getInstance().gotoNextActivity(this);
                finish();
                break;
        }
    }

    public void onTapReadMore(View sender) {
        final Resources res = getResources();
        // The locale's language code, such as "de", becomes the path segment before the policy
        // file name, which selects a per-language document.
        final String lang = res.getConfiguration().locale.getLanguage();
        String url = "https://docs.app-host.example/docs/"+lang+"/Data_Usage_Policy.pdf";
        Intent intent = new Intent(this, WebDocumentActivity.class);
        intent.putExtra("documentUrl", url);
        startActivity(intent);
    }

    public void onTapCheckerThing(View sender) {
    }
}
