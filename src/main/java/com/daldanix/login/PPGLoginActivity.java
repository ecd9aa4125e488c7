/*
 * Signs the user in through a hosted login page shown in a WebView, then hands off to LoginTask
 * and the shared Launcher. On creation, when CognitoSessionManager already holds an access token,
 * a blocker covers the screen while the token is validated, and a valid token goes straight to
 * LoginTask. Tapping the login button clears cookies, opens the login URL and watches each page
 * start for a redirect carrying an authorization code. That code is exchanged for tokens, and the
 * email is read from the ID token before LoginTask runs. onTaskOk then opens either a web view
 * carrying both tokens or the next activity.
 */
package com.daldanix.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.daldanix.PPGWebView;
import com.daldanix.base.ReturnBlock;
import com.daldanix.beem.R;
import com.daldanix.beem.asynch.tasks.LoginTask;
import com.daldanix.beem.commons.AppLogger;
import com.daldanix.beem.model.darkside.LoginData;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.core.MainActivity;
import com.daldanix.login.abstracts.AbstractLogin;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class PPGLoginActivity extends AbstractLogin {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ppg_login_activity);

        findViewById(R.id.login_button).setOnClickListener(this::onTapLogin);
        findViewById(R.id.login_terms).setOnClickListener(this::onTapTerms);
        findViewById(R.id.button_go).setOnClickListener(this::onTapLogin_Email);

        findViewById(R.id.verify_button_close).setOnClickListener(this::onTapVerifyClose);
        findViewById(R.id.verify_button).setOnClickListener(this::onTapVerify);

        findViewById(R.id.login_fields).setOnClickListener(this::onHideLoginField);

        View button = findViewById(R.id.login_button);
        // Validation runs only when retrieveAwsSsoAccessToken returns a value; otherwise the
        // screen waits for a tap on the login button.
        if(CognitoSessionManager.getInstance().retrieveAwsSsoAccessToken() != null) {
            showBlocker();

            CognitoSessionManager.getInstance().validateAccessToken(this, new ReturnBlock() {
                @Override
                public void success(Object object) {
                    if(object != null) {
                        AppLogger.log_d("PPG Token", "Token Valid For : " + object.toString());
                        LoginTask.Execute(PPGLoginActivity.this);

                        // Hides the login button so no second web sign-in can be started from it
                        // while LoginTask runs.
                        button.setVisibility(View.GONE);
                    } else {
                        AppLogger.log_d("PPG Token", "Token Invalid!");
                        // A null result is treated like an error, reusing failure to drop the
                        // blocker so the login button can be used.
                        failure(null);
                    }
                }

                @Override
                public void failure(Error error) {
                    hideBlocker();
                }
            });
        }
    }

    public void onTapLogin(View view) {
        // Removing and flushing all cookies means the hosted page cannot reuse an earlier session
        // from this WebView's cookie store.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();

        WebView login_webview = findViewById(R.id.ppg_login_webview);
        login_webview.setWebViewClient(new WebViewClient());
        login_webview.clearHistory();

        WebSettings webSettings = login_webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        // Keeps the tapped view, which is the login button, so the callbacks below can hide it and
        // later restore it.
        final View button = view;
        login_webview.setWebViewClient(new WebViewClient() {
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);

                AppLogger.log_d("WebViewClient", "onLoadResource : " + url);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                AppLogger.log_d("WebViewClient", "onPageStarted : " + url);

                // Any URL containing code= is taken as the redirect back from sign-in, and
                // checking at page start catches it as soon as that load begins.
                if(url.contains("code=")) {
                    login_webview.setVisibility(View.GONE);
                    button.setVisibility(View.GONE);

                    // The code may arrive in the fragment; turning # into ? lets getQueryParameter
                    // read it, so cb#code=abc becomes cb?code=abc and yields abc.
                    url = url.replace("#", "?");
                    Uri uri = Uri.parse(url);
                    String code = uri.getQueryParameter("code");

                    CognitoSessionManager.getInstance().fetchTokens(PPGLoginActivity.this,
                            code, new ReturnBlock() {
                        @Override
                        public void success(Object object) {
                            if(object != null) {
                                try {
                                    String id_token = CognitoSessionManager.getInstance().retrieveAwsSsoIdToken();
                                    // The ID token is handled as a JWT: of its three dot-separated
                                    // parts, for example h.p.s, the middle part p is the URL-safe
                                    // Base64 JSON payload.
                                    String[] split_string = id_token.split("\\.");
                                    String base64EncodedBody = split_string[1];
                                    byte[] bytes = Base64.decode(base64EncodedBody, Base64.URL_SAFE);
                                    String id_token_json = new String(bytes, StandardCharsets.UTF_8);

                                    AppLogger.log_d("WebViewClient", "id_token_json = " + id_token_json);

                                    JSONObject json = new JSONObject(id_token_json);
                                    // The email is taken from userId in the first entry of the
                                    // identities array; a missing array, empty array or missing
                                    // field throws and lands in the catch.
                                    JSONArray identities = json.getJSONArray("identities");
                                    JSONObject identity = identities.getJSONObject(0);
                                    String email = identity.getString("userId");

                                    AppSettings.setUserEmail(email);

                                    LoginTask.Execute(PPGLoginActivity.this);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    // A parse error or a null result from fetchTokens goes to
                                    // failure, which hides the WebView and shows the login button
                                    // again for a retry.
                                    failure(null);
                                }
                            } else {
                                failure(null);
                            }
                        }

                        @Override
                        public void failure(Error error) {
                            login_webview.setVisibility(View.GONE);
                            button.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                AppLogger.log_d("WebViewClient", "onPageFinished : " + url);
            }
        });

        // The WebView is made visible before loading so the login page appears as it arrives.
        login_webview.setVisibility(View.VISIBLE);

        // Builds the login URL from string resources: base URL plus login path, followed by
        // redirect URI, response type and client ID as query parameters.
        String url = getString(R.string.cognito_base_url) + getString(R.string.cognito_login_path);
        url += "?redirect_uri=" + getString(R.string.cognito_redirect_url);
        url += "&response_type=" + getString(R.string.cognito_response_type);
        url += "&client_id=" + getString(R.string.cognito_client_id);
        url += "&response_type=" + getString(R.string.cognito_response_type);
        login_webview.loadUrl(url);
    }

    private void showLoginField() {
        findViewById(R.id.login_fields).setVisibility(View.VISIBLE);
    }

    public void onHideLoginField(View view) {
        findViewById(R.id.login_fields).setVisibility(View.GONE);
    }


    //region AbstractLogin Override
    @Override
    public void onTaskOk(Object object) {
        // Replaces the base handling without calling super, so a pending account gets no verify
        // dialog here; only web mode or an authorised, non-pending account moves on, and any other
        // result just leaves this screen with the blocker hidden.
        if(object instanceof LoginData) {
            hideBlocker();

            LoginData loginData = (LoginData) object;
            // web_mode is a nullable Boolean, so it is null-checked before being unboxed; a
            // web_mode_url is also required.
            if(loginData.web_mode != null && loginData.web_mode && loginData.web_mode_url != null) {
                String id_token = CognitoSessionManager.getInstance().retrieveAwsSsoIdToken();
                String access_token = CognitoSessionManager.getInstance().retrieveAwsSsoAccessToken();

                String url = String.format("%s?access_token=%s&id_token=%s", loginData.web_mode_url,
                        access_token, id_token);

                Intent intent = new Intent(this, PPGWebView.class);
                intent.putExtra("Url", url);
                startActivityForResult(intent, MainActivity.WEBVIEW_CLOSED);
                // Finishing here removes the login screen, so leaving PPGWebView does not land
                // back on it.
                finish();
            } else if (loginData.accountType != LoginData.AccountType.AccountType_Pending &&
                    loginData.getUser_auth()) {
                Launcher.getInstance().gotoNextActivity(this);
            }
        }
    }
    //endregion
}
