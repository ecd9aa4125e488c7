/*
 * Runs an OAuth 2.0 token flow against an endpoint built from string resources and keeps the
 * access, ID and refresh tokens in a private SharedPreferences file. fetchTokens exchanges an
 * authorization code for all three tokens. validateAccessToken sends the stored access token to
 * the user-info path, and when that yields no email it hands off to refreshTokens, which gets new
 * tokens and reads the email from the ID token. Each HTTP call runs in an AsyncTask background
 * step and reports to the caller's ReturnBlock from onPostExecute. Token storage reads
 * AppSettings.ApplicationContext, so that must be set first.
 */
package com.daldanix.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.daldanix.base.ReturnBlock;
import com.daldanix.beem.R;
import com.daldanix.beem.commons.AppLogger;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.beem.utils.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class CognitoSessionManager {

    private static CognitoSessionManager sSoleInstance;

    private static final String COGNITO_SSO_PREFS = "COGNITO_SSO_PREFS";
    private static final String COGNITO_ACCESS_TOKEN = "COGNITO_ACCESS_TOKEN";
    private static final String COGNITO_ID_TOKEN = "COGNITO_ID_TOKEN";
    private static final String COGNITO_REFRESH_TOKEN = "COGNITO_REFRESH_TOKEN";

    /**
     * Created on the first call and reused afterwards; the instance has no fields of its own,
     * since the tokens live in preferences.
     */
    public static CognitoSessionManager getInstance() {
        if (sSoleInstance == null) {
            sSoleInstance = new CognitoSessionManager();
        }
        return sSoleInstance;
    }

    /**
     * Builds the HTTP Basic credential by Base64-encoding "client_id:client_secret" from resources
     * without line breaks. On any exception it logs and returns null, and the header then ends in
     * "null".
     */
    private static String BASIC_AUTH_CREDENTIALS(Context context) {
        String cred = context.getString(R.string.cognito_client_id) + ":" + context.getString(R.string.cognito_client_secret);
        try {
            return Base64.encodeToString(cred.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        } catch (Exception e) {
            AppLogger.log_e("Cognito", "BASIC_AUTH_CREDENTIALS", e);
            return null;
        }
    }

    /**
     * Writes all three tokens in one edit; commit is synchronous, and the callers run it inside
     * doInBackground.
     */
    private void storeAwsSsoTokens(String access, String id, String refresh) {
        SharedPreferences.Editor editor = AppSettings.ApplicationContext.getSharedPreferences(COGNITO_SSO_PREFS, Context.MODE_PRIVATE).edit();
        editor.putString(COGNITO_ACCESS_TOKEN, access);
        editor.putString(COGNITO_ID_TOKEN, id);
        editor.putString(COGNITO_REFRESH_TOKEN, refresh);
        editor.commit();
    }

    /**
     * Clears every key in the token file, so all three tokens are removed together.
     */
    public void clearAwsSsoTokens() {
        AppSettings.ApplicationContext.getSharedPreferences(COGNITO_SSO_PREFS, Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * This getter and the two below return null when nothing has been stored or after
     * clearAwsSsoTokens.
     */
    public String retrieveAwsSsoAccessToken() {
        return AppSettings.ApplicationContext.getSharedPreferences(COGNITO_SSO_PREFS, Context.MODE_PRIVATE).getString(COGNITO_ACCESS_TOKEN, null);
    }

    private String retrieveAwsSsoRefreshToken() {
        return AppSettings.ApplicationContext.getSharedPreferences(COGNITO_SSO_PREFS, Context.MODE_PRIVATE).getString(COGNITO_REFRESH_TOKEN, null);
    }

    public String retrieveAwsSsoIdToken() {
        return AppSettings.ApplicationContext.getSharedPreferences(COGNITO_SSO_PREFS, Context.MODE_PRIVATE).getString(COGNITO_ID_TOKEN, null);
    }

    /**
     * Exchanges an authorization code for tokens. On success the ID token goes to block.success,
     * otherwise block.failure(null) is called; a null block gets no callback.
     */
    void fetchTokens(final Context context, final String code, ReturnBlock block ) {
        AppLogger.log_d("SSO Token","fetchTokens");

        class FetchTokensTask extends AsyncTask<Void, Void, Object> {
            @Override
            protected Object doInBackground(Void... voids) {
                // The parameters come from a HashMap, so their order in the query is not fixed;
                // only grant_type is always first.
                Map<String, Object> params = new HashMap<>();
                params.put("client_id", context.getString(R.string.cognito_client_id));
                params.put("client_secret", context.getString(R.string.cognito_client_secret));
                params.put("redirect_uri", context.getString(R.string.cognito_redirect_url));
                params.put("code", code);
                String base = context.getString(R.string.cognito_base_url) + context.getString(R.string.cognito_token_path);
                StringBuilder urlParams = new StringBuilder(base + "?grant_type=authorization_code");
                // Values are URL-encoded and keys are appended as they are. An entry whose value
                // fails, such as a null code throwing on toString, is logged and left out while
                // the loop goes on.
                for (Map.Entry<String, Object> param : params.entrySet()) try {
                    urlParams.append("&").append(param.getKey()).append("=").append(URLEncoder.encode(param.getValue().toString(), "utf-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String url = urlParams.toString();
                HttpURLConnection connection = null;
                try {
                    // The query carries the client secret and the code, so only the endpoint is logged
                    AppLogger.log_d("SSO Token","fetchTokens : " + base);
                    URL getUrl = new URL(url);
                    // The form parameters travel in the query string and nothing is written to the
                    // POST body; the Basic header also authenticates the client.
                    connection = (HttpURLConnection) getUrl.openConnection();
                    connection.setRequestProperty("Authorization", "Basic " + BASIC_AUTH_CREDENTIALS(context));
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setRequestProperty("Accept", "*/*");
                    connection.setRequestMethod("POST");
                    // getResponseCode sends the request. Only 200 counts as success; any other
                    // code is logged and yields null.
                    int response = connection.getResponseCode();
                    String idToken = null;
                    if (response == 200) {
                        InputStream in = connection.getInputStream();
                        try (Scanner scanner = new Scanner(in)) {
                            // The \\A delimiter matches only at the start of input, so next()
                            // returns the whole body; an empty body throws, is caught below and
                            // yields null.
                            String raw = scanner.useDelimiter("\\A").next();
                            JSONObject resp = new JSONObject(raw);
                            // getString throws if any of the three fields is absent, and because
                            // all reads come before the store, nothing is saved in that case.
                            String id_token = resp.getString("id_token");
                            String access_token = resp.getString("access_token");
                            String refresh_token = resp.getString("refresh_token");
                            storeAwsSsoTokens(access_token, id_token, refresh_token);
                            idToken = id_token;
                        }
                    } else {
                        AppLogger.log_e("SSO Token ERROR FETCHING", "Response Code : " + response);
                        AppLogger.log_e("SSO Token ERROR FETCHING", "On URL : " + base);
                    }
                    AppLogger.log_d("SSO Token","fetchTokens : " + (idToken != null));
                    return idToken;
                } catch (Exception e) { e.printStackTrace(); }
                finally {
                    if (connection != null) connection.disconnect();
                }

                // Reached only after an exception from building the URL, connecting, reading or
                // parsing.
                return null;
            }

            @Override
            protected void onPostExecute(Object id_token) {
                super.onPostExecute(id_token);
                if (block != null) {
                    if (id_token != null) block.success(id_token);
                    else block.failure(null);
                }
            }
        }

        new FetchTokensTask().execute();
    }


    /**
     * Checks the stored access token against the user-info path and resolves to the email in the
     * response; when no email is obtained, the chain continues into refreshTokens with the same
     * block.
     */
    void validateAccessToken(final Context context, ReturnBlock block) {

        class ValidateAccessTask extends AsyncTask<Void, Void, Object> {

            @Override
            protected Object doInBackground(Void... voids) {
                String email = null;
                HttpURLConnection connection = null;

                try {
                    String base = context.getString(R.string.cognito_base_url) + context.getString(R.string.cognito_info_path);
                    // If no access token is stored this is null, and the header carries the text
                    // "null".
                    String accessToken = retrieveAwsSsoAccessToken();

                    // No request method is set, so HttpURLConnection uses its default GET.
                    URL getUrl = new URL(base);
                    connection = (HttpURLConnection) getUrl.openConnection();
                    connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                    connection.setRequestProperty("Accept", "application/json");
                    int response = connection.getResponseCode();
                    if (response == 200) {
                        InputStream in = connection.getInputStream();
                        try (Scanner scanner = new Scanner(in)) {
                            String raw = scanner.useDelimiter("\\A").next();
                            JSONObject resp = new JSONObject(raw);
                            // A 200 response without an email field throws here, which leaves
                            // email null and leads to a refresh.
                            email = resp.getString("email");
                        }
                    }
                    else {
                        AppLogger.log_e("SSO Token ERROR VALIDATING", "Response Code : " + response);
                        AppLogger.log_e("SSO Token ERROR VALIDATING", "On URL : " + base);
                    }

                    AppLogger.log_d("SSO Token","validateAccessToken : " + email);
                } catch (Exception e) { e.printStackTrace(); }
                finally {
                    if (connection != null) connection.disconnect();
                }

                return email;
            }

            @Override
            protected void onPostExecute(Object email) {
                super.onPostExecute(email);
                // Only a non-null block with an email ends here. Every other case, including a
                // null block with an email, goes on to refreshTokens, which reports to the same
                // block.
                if (block != null && email != null) block.success(email);
                else CognitoSessionManager.this.refreshTokens(context, block);
            }
        }

        new ValidateAccessTask().execute();
    }


    /**
     * Uses the stored refresh token to get new access and ID tokens, then reads the user's email
     * from the ID token and saves it to AppSettings; that email is the value passed to
     * block.success.
     */
    private void refreshTokens(final Context context, ReturnBlock block ) {
        AppLogger.log_d("SSO Token","refreshTokens");

        class RefreshTokensTask extends AsyncTask<Void, Void, Object> {
            @Override
            protected Object doInBackground(Void... voids) {

                // This may be null when nothing is stored; toString then throws in the loop below,
                // and the refresh_token parameter is left out.
                String refreshToken = CognitoSessionManager.this.retrieveAwsSsoRefreshToken();

                Map<String, Object> params = new HashMap<>();
                params.put("client_id", context.getString(R.string.cognito_client_id));
                params.put("client_secret", context.getString(R.string.cognito_client_secret));
                params.put("redirect_uri", context.getString(R.string.cognito_redirect_url));
                params.put("refresh_token", refreshToken);
                String base = context.getString(R.string.cognito_base_url) + context.getString(R.string.cognito_token_path);
                StringBuilder urlParams = new StringBuilder(base + "?grant_type=refresh_token");
                for (Map.Entry<String, Object> param : params.entrySet()) try {
                    urlParams.append("&").append(param.getKey()).append("=").append(URLEncoder.encode(param.getValue().toString(), "utf-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String url = urlParams.toString();

                String email = null;
                HttpURLConnection connection = null;

                try {
                    // The query carries the client secret and the refresh token, so only the endpoint is logged
                    AppLogger.log_d("SSO Token","refreshTokens : " + base);
                    URL getUrl = new URL(url);

                    connection = (HttpURLConnection) getUrl.openConnection();
                    connection.setRequestProperty("Authorization", "Basic " + BASIC_AUTH_CREDENTIALS(context));
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setRequestProperty("Accept", "*/*");
                    connection.setRequestMethod("POST");
                    int response = connection.getResponseCode();
                    if (response == 200) {
                        InputStream in = connection.getInputStream();
                        try (Scanner scanner = new Scanner(in)) {
                            String raw = scanner.useDelimiter("\\A").next();
                            JSONObject resp = new JSONObject(raw);
                            String id_token = resp.getString("id_token");
                            String access_token = resp.getString("access_token");
                            // The response's refresh_token is not read, so the existing refresh
                            // token is stored again with the new pair. The tokens are saved before
                            // the ID token is decoded, so a later parsing failure still leaves
                            // them stored while failure is reported.
                            storeAwsSsoTokens(access_token, id_token, refreshToken);

                            // The JWT payload is base64url encoded
                            String payload = id_token.split("\\.")[1];
                            // The payload taken above is the second of the token's dot-separated
                            // segments; a token with no dot throws at that index, and the catch
                            // below leaves email null.
                            byte[] dec = Base64.decode(payload, Base64.URL_SAFE);
                            String id_token_json = new String(dec, StandardCharsets.UTF_8);
                            AppLogger.log_d("SSO Token", "id_token_json = " + id_token_json);
                            JSONObject id_token_obj = new JSONObject(id_token_json);
                            // The email comes from userId in the first entry of the identities
                            // array. A token without that array, or with an empty one, throws here
                            // and ends in failure.
                            JSONArray identities = id_token_obj.getJSONArray("identities");
                            JSONObject identity = identities.getJSONObject(0);
                            email = identity.getString("userId");
                            AppSettings.setUserEmail(email);
                        }
                    }
                    else {
                        AppLogger.log_e("SSO Token ERROR REFRESHING", "Response Code : " + response);
                        AppLogger.log_e("SSO Token ERROR REFRESHING", "On URL : " + base);
                    }
                    AppLogger.log_d("SSO Token","refreshTokens : " + email);
                } catch (Exception e) { e.printStackTrace(); }
                finally {
                    if (connection != null) connection.disconnect();
                }

                return email;
            }

            @Override
            protected void onPostExecute(Object email) {
                // A null email, from a non-200 response or from any exception, gives
                // block.failure(null).
                super.onPostExecute(email);
                if (block != null) {
                    if (email != null) block.success(email);
                    else block.failure(null);
                }
            }
        }

        new RefreshTokensTask().execute();
    }
}
