/*
 * The login screen. The email field's GO or Enter action and the sign-in label both call
 * onTapLogin_Email. A hotlogin code is checked with the server, and on success its prompts and ID
 * are handed to HotloginActivity. onCreate starts LoginTask automatically when an email is saved
 * and there is no SSO access token. Task results are passed to the base class first, then the
 * loading overlay is hidden. Tapping the info icon or the info panel toggles the panel's
 * visibility.
 */
package com.daldanix.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.daldanix.base.ReturnBlock;
import com.daldanix.beem.BeemApplication;
import com.daldanix.beem.R;
import com.daldanix.beem.asynch.tasks.LoginTask;
import com.daldanix.beem.commons.AppCache;
import com.daldanix.beem.model.RequestResultCodeEnum;
import com.daldanix.beem.model.darkside.LoginData;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.core.BeemFont;
import com.daldanix.login.abstracts.AbstractLogin;

import java.util.ArrayList;

public class LoginActivity extends AbstractLogin {

    EditText m_editTextEmail;
    /**
     * Found by its name string, like most views in setOnTapListeners.
     */
    EditText m_editHotloginCode;

    /**
     * Hidden again in onTaskOk and onTaskError once a login task finishes.
     */
    View m_loadingDialog;
    View m_infoDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_activity);

        findViewById(R.id.verify_button_close).setOnClickListener(this::onTapVerifyClose);
        findViewById(R.id.verify_button).setOnClickListener(this::onTapVerify);

        m_editTextEmail = findViewById(R.id.editTextEmail);
        m_editHotloginCode = findViewByString("editHotloginCode");
        m_loadingDialog = findViewById(R.id.loadingDialog);
        m_infoDialog = findViewById(R.id.infoDialog);

        //
        // Email edit text uses the Done button to initiate the LOGIN action when the user presses it.
        //
        m_editTextEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The action goes ahead only for the IME GO action or an Enter key-up. Every other
                // action is consumed with true, so an Enter key-down does nothing and the key-up
                // that follows triggers the login.
                if (actionId != EditorInfo.IME_ACTION_GO &&
                        (keyEvent == null || keyEvent.getKeyCode() != KeyEvent.KEYCODE_ENTER || keyEvent.getAction() != KeyEvent.ACTION_UP)) {
                    return true;
                }

                LoginActivity.this.onTapLogin_Email(null);
                return true;
            }
        });

        //
        // Initialize button labels and click listeners.
        //
        setOnTapListeners();

        //
        // Set login screen font icons
        //
        TextView tv = findViewById(R.id.verify_button_close);
        tv.setTypeface(BeemFont.INSTANCE.fontello());

        //
        // Auto login - only when there is no current SSO session.
        //
        if (CognitoSessionManager.getInstance().retrieveAwsSsoAccessToken() == null) {
            LoginData loginData = AppCache.getInstance().getLoginData();
            //
            // Check if we are PENDING on verification of email address
            //
            if (loginData != null && loginData.accountType == LoginData.AccountType.AccountType_Pending) {

                // Since we know the email address show the verification code dialog.
                showVerifyDialog();
            }
            //
            // Auto login if we can
            //
            if (AppSettings.getUserEmail() != null) {
                // The blocker goes up before LoginTask starts. The result arrives in onTaskOk or
                // onTaskError, which hide the loading dialog.
                this.showBlocker();
                m_editTextEmail.setText(AppSettings.getUserEmail());
                LoginTask.Execute(this);
            }
        }
    }

    @Override
    public void onResume() {
        isBackgrounded = false;
        super.onResume();

        // Runs on every resume, not only the first.
        BeemApplication.CheckForUpdate(this);
    }

    /**
     * Each view is looked up by name and wired only if it is found, so a layout without one of
     * them still works. info_text is the exception and is used without a check.
     */
    private void setOnTapListeners() {
        View labelSignIn = findViewByString("labelSignIn");
        if (labelSignIn != null) {
            labelSignIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onTapLogin_Email(labelSignIn);
                }
            });
        }

        View labelContinue = findViewByString("labelContinue");
        if (labelContinue != null) {
            labelContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onTapHotlogin(labelContinue);
                }
            });
        }

        View more_info_icon = findViewByString("more_info_icon");
        if (more_info_icon != null) {
            more_info_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onTapInfo(more_info_icon);
                }
            });
        }

        View infoDialog = findViewByString("infoDialog");
        if (infoDialog != null) {
            infoDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onTapInfo(infoDialog);
                }
            });
        }
        TextView infoText = findViewByString("info_text");
        // Makes the links in the info text respond to taps.
        infoText.setMovementMethod(LinkMovementMethod.getInstance());

        View labelTerms = findViewByString("labelTerms");
        if (labelTerms != null) {
            labelTerms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onTapTerms(labelTerms);
                }
            });
        }
    }

    /**
     * Listen for task response
     *
     * @param data
     */
    @Override
    public void onTaskOk(final Object data) {
        // The base class handles the result first, and then the overlay is hidden.
        super.onTaskOk(data);
        this.m_loadingDialog.setVisibility(View.GONE);
    }

    @Override
    public void onTaskError(final Object data, final RequestResultCodeEnum req) {
        super.onTaskError(data, req);
        this.m_loadingDialog.setVisibility(View.GONE);
    }

    // Hotlogin code continue tap
    public void onTapHotlogin(final View view) {

        // The code is sent exactly as typed, including when it is empty.
        String code = m_editHotloginCode.getText().toString();
        getBeemServerApi().checkHotloginCode(code, new ReturnBlock() {
            @Override
            public void success(Object webResponse) {
                // Webserver comes back with a boolean value if it failed
                if (webResponse instanceof Boolean) {
                    LoginActivity.this.displayAlert(R.string.hot_login_fail_alert_message, R.string.error);
                    return;
                } else {
                    ArrayList<String> prompts;
                    String id;
                    // Try correctly format result, if it does not match handle error
                    try {
                        // The expected shape is a list whose element 0 is the list of prompt
                        // strings and whose element 1 is the prompt ID. Any other shape, including
                        // a null response, throws here and is caught. The casts are unchecked, so
                        // the inner elements are not verified.
                        prompts = (ArrayList<String>)((ArrayList)webResponse).get(0);
                        id = (String)((ArrayList)webResponse).get(1);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().log("Prompts were not returned in the right format");
                        LoginActivity.this.displayAlert(R.string.hot_login_fail_alert_message, R.string.error);
                        return;
                    }
                    // Place prompts in intent and redirect user
                    Intent intent = new Intent(LoginActivity.this, HotloginActivity.class);
                    // These extra keys must match the ones HotloginActivity reads in onCreate.
                    intent.putStringArrayListExtra("prompts", prompts);
                    intent.putExtra("promptId", id);
                    LoginActivity.this.startActivity(intent);
                }
            }
        });
    }

    public void onTapSkip(final View view) {
        // Starts the login task with no input from the screen.
        LoginTask.Execute(this);
    }

    public void onTapInfo(final View view) {
        // Toggles the panel, so the same tap handler both opens and closes it.
        if (m_infoDialog.getVisibility() == View.GONE) {
            m_infoDialog.setVisibility(View.VISIBLE);
        } else {
            m_infoDialog.setVisibility(View.GONE);
        }
    }

    private void displayAlert(int messageId, int titleId) {
        // No dialog is shown once the activity is going away.
        if (isDestroyed() || isFinishing()) return;
        // Display info in a dismissable dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Set up the builder with the message and title
        builder.setMessage(messageId).setTitle(titleId).setCancelable(false).setPositiveButton(R.string.ok, null);
        // Render the alert
        AlertDialog dialog = builder.create();
        // setCancelable(false) above means only the OK button can dismiss this dialog.
        dialog.show();
    }
}
