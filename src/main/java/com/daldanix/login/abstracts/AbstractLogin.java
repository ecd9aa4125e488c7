/*
 * Shared login behaviour for the app's login screens: email sign-in, a terms link, a verify dialog
 * for pending accounts, and routing after a login result. The email path checks the address with a
 * regex, stores it in AppSettings and starts LoginTask behind a blocker. onTaskOk then shows the
 * verify dialog for a pending account and goes to the next activity for an authorised or Vanilla
 * account; any other result is logged and shown as a toast. Verify repeats the same LoginTask
 * call.
 */
package com.daldanix.login.abstracts;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.daldanix.beem.ArticleRelatedLinkViewActivity;
import com.daldanix.beem.R;
import com.daldanix.beem.asynch.tasks.LoginTask;
import com.daldanix.beem.base.AbstractActivity;
import com.daldanix.beem.commons.AppLogger;
import com.daldanix.beem.model.darkside.LoginData;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.login.Launcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract public class AbstractLogin extends AbstractActivity {

    public void onTapTerms(View view) {
        Intent intent = new Intent(AbstractLogin.this, ArticleRelatedLinkViewActivity.class);
        intent.putExtra("Url", "http://www.vendor.example/termsandconditions.html");
        startActivity(intent);
    }

    public void onTapLogin_Email(View view) {
        EditText editTextEmail = findViewByString("field_email");
        // Layouts may name the email field either field_email or editTextEmail; if both lookups
        // return null, the tap does nothing.
        if(editTextEmail == null) {
            editTextEmail = findViewByString("editTextEmail");
        }

        if(editTextEmail != null) {
            String email = editTextEmail.getText().toString();

            if (isEmailValid(email))
            {
                editTextEmail.clearFocus();

                // The keyboard is hidden only for a valid address, just before the blocker covers
                // the screen.
                InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(editTextEmail.getWindowToken(), 0);
                }

                showBlocker(R.string.loggin_in);

                // The email is stored before LoginTask starts, since the task call itself passes
                // no email.
                AppSettings.setUserEmail(email);

                LoginTask.Execute(this);
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage(R.string.onboard_info_error);
                alert.setNeutralButton(R.string.ok, null);
                alert.show();
            }
        }
    }

    @Override
    public void onTaskOk(Object object) {
        super.onTaskOk(object);

        if(object instanceof LoginData) {
            hideBlocker();

            LoginData loginData = (LoginData) object;

            if(loginData.accountType == LoginData.AccountType.AccountType_Pending) {
                // Account is de-active.
                showVerifyDialog();
            } else {
                // An authorised user or a Vanilla account proceeds; a Vanilla account goes on even
                // when getUser_auth is false.
                if (loginData.getUser_auth() || loginData.accountType == LoginData.AccountType.AccountType_Vanilla) {

                    Launcher.getInstance().gotoNextActivity(this);

                } else {

                    AppLogger.log_d("Login", "User Auth : " + loginData.getUser_auth());
                    AppLogger.log_d("Login", "Account Type : " + loginData.accountType);
                    AppLogger.log_d("Login", loginData.toString());

                    Toast.makeText(this, "We had a problem re-logging in.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    protected boolean isEmailValid(String email) {
        String expression = "^[A-Z0-9a-z.!#$%&'*+-/=?^_`{|}~]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,63}$";
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    //region VerifySection
    public void onTapVerify(View view)
    {
        // Repeats the email path's LoginTask call behind the same logging-in blocker.
        showBlocker(R.string.loggin_in);
        LoginTask.Execute(AbstractLogin.this);
    }

    public void onTapVerifyClose(View view)
    {
        hideVerifyDialog();
    }

    protected void showVerifyDialog()
    {
        EditText editTextEmail = findViewByString("field_email");
        if(editTextEmail == null) {
            editTextEmail = findViewByString("editTextEmail");
        }

        View view = findViewById(R.id.verify_dialog);
        view.setVisibility(View.VISIBLE);

        TextView labelVerify1 = view.findViewById(R.id.verify_label_1);
        // The first label shows the address typed into the email field, formatted into the
        // verify_label_1 string.
        labelVerify1.setText(String.format(getString(R.string.verify_label_1), editTextEmail.getText()));

        TextView labelVerify2 = view.findViewById(R.id.verify_label_2);
        // The second label is built from two string resources, so the inserted text can change
        // without touching code.
        labelVerify2.setText(String.format(getString(R.string.verify_label_2), getString(R.string.verify_label_2_insert)));
    }

    protected void hideVerifyDialog()
    {
        View view = findViewById(R.id.verify_dialog);
        view.setVisibility(View.GONE);
    }
    //endregion
}
