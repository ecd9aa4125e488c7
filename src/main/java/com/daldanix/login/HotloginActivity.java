/*
 * Builds a form with one EditText per prompt string taken from the intent, then sends all the
 * entered values to the server together with the device ID and the prompt ID. On success it stores
 * the returned email and a hotlogin flag, then starts LoginTask. onTaskOk handles the task result:
 * it moves on through Launcher when the user is authorised or the account is Vanilla, and
 * otherwise re-enables the button. The go button stays disabled while a request is in flight and
 * is re-enabled on every failure path.
 */
package com.daldanix.login;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.daldanix.base.ReturnBlock;
import com.daldanix.beem.BeemApplication;
import com.daldanix.beem.R;
import com.daldanix.beem.asynch.tasks.LoginTask;
import com.daldanix.beem.base.AbstractActivity;
import com.daldanix.beem.commons.AppLogger;
import com.daldanix.beem.model.darkside.LoginData;
import com.daldanix.beem.settings.AppSettings;

import java.util.ArrayList;

/**
 * HotloginActivity
 *
 * Form to allow users to create a login via a one-time access code
 */
public class HotloginActivity extends AbstractActivity {

    // Layout values
    RelativeLayout main_view;
    TextView go_button;
    TextView back_button;
    LinearLayout m_fields;
    /**
     * Hint strings from the "prompts" extra. This is null if the extra is missing.
     */
    ArrayList m_prompts;
    /**
     * Sent back with the answers so the server can tell which set of prompts they belong to.
     */
    String m_promptId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hotlogin_activity);

        main_view = findViewById(R.id.main_view);

        // Pull prompts from intent
        m_promptId = getIntent().getStringExtra("promptId");
        m_prompts = getIntent().getStringArrayListExtra("prompts");

        // Get form elements from layout
        go_button = findViewById(R.id.go_button);
        back_button = findViewById(R.id.back_button);

        // Section of the UI into which we insert the prompt elements
        m_fields = findViewById(R.id.auth_fields_layout);

        // When the user presses proceed
        go_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disable form elements while we await the response
                go_button.setEnabled(false);
                go_button.setText(R.string.loading);

                // Get the current device ID
                String deviceId = AppSettings.getDeviceId();

                // Extract values from each form element
                ArrayList<String> values = new ArrayList<>();
                // This assumes m_fields holds only the EditTexts added by onShown, in prompt
                // order, so that values lines up index by index with the prompts.
                for (int i = 0; i < m_fields.getChildCount(); ++i) {
                    EditText editText = (EditText) m_fields.getChildAt(i);
                    values.add(editText.getText().toString());
                }

                // Make a call to the api passing the input values
                getBeemServerApi().checkHotloginAuth(values, deviceId, m_promptId, new ReturnBlock() {
                    @Override
                    public void success(Object webResponse) {
                        // Callbacks that arrive after the activity has started closing are
                        // dropped, so they do not touch views or show dialogs.
                        if (isFinishing() || isDestroyed()) return;
                        // A response that is not a String goes to failure(null), which restores
                        // the button and shows the error alert.
                        if (!(webResponse instanceof String)) {
                            failure(null);
                            return;
                        }
                        AppSettings.setUserEmail((String) webResponse);
                        AppSettings.setIsHotlogin(true);
                        // Its result comes back later through onTaskOk.
                        LoginTask.Execute(HotloginActivity.this); // Carry on with the normal login flow
                    }

                    @Override
                    public void failure(Error error) {
                        if (isFinishing() || isDestroyed()) return;
                        go_button.setEnabled(true);
                        go_button.setText(R.string.hotlogin_button_ok);
                        AlertDialog.Builder builder = new AlertDialog.Builder(HotloginActivity.this);
                        builder.setTitle(R.string.hotlogin_alert_error_title);
                        builder.setMessage(R.string.hotlogin_alert_error_label);
                        builder.setNeutralButton(R.string.ok, null);
                        builder.show();
                    }
                });
            }
        });

        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Called once here, after both listeners are set, to build the fields.
        onShown();
    }

    @Override
    public void onResume() {
        // The flag is inherited from the base activity and is cleared before super.onResume runs.
        isBackgrounded = false;
        super.onResume();
    }

    void onShown() {

        go_button.setEnabled(true);
        go_button.setText(R.string.hotlogin_button_ok);

        // Converts dp to pixels. At a density of 2.0, the 8 dp padding becomes 16 px.
        final float scale = AppSettings.ApplicationContext.getResources().getDisplayMetrics().density;

        // Clear all input elements (In case we are coming back to this screen)
        m_fields.removeAllViews();

        // Debugging
        if (BeemApplication.Live) {
            // When the prompts are null, the method returns here with the form left empty. This
            // check runs only when BeemApplication.Live is true.
            if (m_prompts == null) {
                FirebaseCrashlytics.getInstance().log("Prompts are null");
                return;
            } else {
                FirebaseCrashlytics.getInstance().log("Prompts count: " + m_prompts.size());
                for (Object p : m_prompts) {
                    FirebaseCrashlytics.getInstance().log("Prompt: " + p);
                }
            }
        }

        int text_padding = (int) (8 * scale);

        // Use the prompts to inject each input element
        for (Object label : m_prompts) {
            EditText editText = new EditText(this);
            editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Each prompt is cast to String and shown as the field's hint.
            editText.setHint((String)label);
            editText.setPadding(text_padding, text_padding, text_padding, text_padding);
            editText.setGravity(Gravity.CENTER);
            editText.setBackgroundResource(R.drawable.patch_edit_field);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            editText.setLines(1);
            editText.setSingleLine(true);

            // If we have already put fields in then include top margin
            if (m_fields.getChildCount() > 0) {
                // The first field gets no top margin, and each later field gets 16 dp of space
                // above it.
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) editText.getLayoutParams();
                param.setMargins(0, (int) (16 * scale), 0, 0);
                editText.setLayoutParams(param);
            }

            m_fields.addView(editText);
        }
    }

    @Override
    public void onTaskOk(Object data) {

        // Results that are not LoginData are ignored, and the button keeps its current state.
        if (data instanceof LoginData) {
            LoginData loginData = (LoginData) data;

            // The flow moves on only when the user is authorised or the account type is Vanilla.
            // Any other result stays on this screen.
            if (loginData.getUser_auth() || loginData.accountType == LoginData.AccountType.AccountType_Vanilla) {
                Launcher.getInstance().gotoNextActivity(this);
                finish();
            } else {
                AppLogger.log_d("Login", "User Auth : " + loginData.getUser_auth());
                AppLogger.log_d("Login", "Account Type : " + loginData.accountType);
                AppLogger.log_d("Login", loginData.toString());
                // The button is restored so the user can edit the answers and try again.
                Toast.makeText(this, "We had a problem logging in.", Toast.LENGTH_SHORT).show();
                go_button.setEnabled(true);
                go_button.setText(R.string.hotlogin_button_ok);
            }
        }

    }
}
