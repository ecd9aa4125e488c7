/*
 * Drives start-up and login from end to end under Robolectric. Each screen is built from the
 * intent the previous one started, the main looper is run by hand, and real HTTP requests go to
 * the StubServer on port 8790. resetStatics must run before every test because AppCache,
 * ChannelManager, the Launcher stage and two static counters in AbstractActivity live on across
 * tests in one JVM. The static helpers below are shared with LoginJobGroundworkTest. Every wait
 * polls up to 200 times with a 50 ms sleep, so a screen that never moves on fails after roughly
 * ten seconds.
 */
package com.daldanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.daldanix.beem.R;
import com.daldanix.beem.commons.AppCache;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.channels.ChannelManager;
import com.daldanix.core.MainActivity;
import com.daldanix.core.ProfileActivity;
import com.daldanix.login.CognitoSessionManager;
import com.daldanix.login.ConsentGatewayActivity;
import com.daldanix.login.HotloginActivity;
import com.daldanix.login.Launcher;
import com.daldanix.login.LoginActivity;
import com.daldanix.login.PPGLoginActivity;
import com.daldanix.login.PPGSplash;
import com.daldanix.login.abstracts.AbstractLauncher;
import com.daldanix.login.abstracts.LauncherActivity;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import com.daldanix.stubserver.StubServer;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 7: start-up and login, from LauncherActivity (or the login screens by intent) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest extends StandInServerTest {

    /**
     * The account most tests log in with; the tests expect user id 101 for it.
     */
    static final String ANNA = "anna.keller@daldanix.example";

    @Before
    public void resetApp() throws Exception {
        resetStatics();
    }

    /** The app's singletons outlive a test in this JVM: start each test like a fresh process. */
    static void resetStatics() throws Exception {
        // Dropping the cached login makes every screen behave as if nobody had logged in during
        // this process.
        AppCache.getInstance().setLoginData(null);
        ChannelManager.getInstance().reset();
        setStage(0);
        // Reflection is needed because both fields are private statics; each is set back to 0, as
        // a new process would have it.
        java.lang.reflect.Field attempt = com.daldanix.beem.base.AbstractActivity.class.getDeclaredField("AUTO_RELOGIN_ATTEMPT");
        attempt.setAccessible(true);
        attempt.setInt(null, 0);
        java.lang.reflect.Field depth = com.daldanix.beem.base.AbstractActivity.class.getDeclaredField("sessionDepth");
        depth.setAccessible(true);
        depth.setInt(null, 0);
    }

    static void setStage(int stage) throws Exception {
        // Writes the private stage field of the Launcher singleton. The tests pair 1 with building
        // PPGSplash directly and 3 with building a login screen directly, skipping the earlier
        // launch steps; resetStatics puts it back to 0.
        java.lang.reflect.Field f = AbstractLauncher.class.getDeclaredField("stage");
        f.setAccessible(true);
        f.setInt(Launcher.getInstance(), stage);
    }

    @Test
    public void ssoLoginFromLaunchReachesMainActivityAndNextLaunchGoesStraightIn() throws Exception {
        // The first launch runs the whole chain LauncherActivity, PPGSplash,
        // ConsentGatewayActivity, PPGLoginActivity, with each screen built from the intent the
        // previous one started.
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Activity splash = follow(launcher, PPGSplash.class);
        ConsentGatewayActivity consent = (ConsentGatewayActivity) follow(splash, ConsentGatewayActivity.class);
        slideConsentToTheEnd(consent);
        PPGLoginActivity login = (PPGLoginActivity) follow(consent, PPGLoginActivity.class);

        // The button shows the hosted sign-in page in the WebView; instead of rendering it, the
        // test fetches the same address itself and posts the form.
        login.findViewById(R.id.login_button).performClick();
        WebView web = login.findViewById(R.id.ppg_login_webview);
        assertEquals(View.VISIBLE, web.getVisibility());
        // The redirect must carry an authorization code; the app's WebViewClient picks it up from
        // the address it starts loading.
        String redirect = signInOnHostedPage(shadowOf(web).getLastLoadedUrl(), ANNA);
        assertTrue(redirect, redirect.contains("code="));
        // the WebView would now start loading the redirect: hand it to the app's WebViewClient as Android would
        shadowOf(web).getWebViewClient().onPageStarted(web, redirect, null);

        // After the code is handled, the app stores the e-mail, the user id, the access token, the
        // channel tree and the consent flag, and each of these is checked below.
        started(login, MainActivity.class);
        assertEquals(ANNA, AppSettings.getUserEmail());
        assertEquals(101L, AppSettings.getUserId().longValue());
        assertNotNull(CognitoSessionManager.getInstance().retrieveAwsSsoAccessToken());
        assertFalse(ChannelManager.getInstance().getRootChannels().isEmpty());
        assertTrue(AppSettings.getConsent());

        // next launch: consent known, the stored token is validated and the user goes straight in
        resetStatics();
        // resetStatics clears only in-memory state; AppSettings and the stored SSO token survive,
        // which is what lets the second launch skip consent and the sign-in page.
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        splash = follow(launcher, PPGSplash.class);
        // This time the splash goes straight to PPGLoginActivity, and that screen starts
        // MainActivity without a click.
        login = (PPGLoginActivity) follow(splash, PPGLoginActivity.class);
        started(login, MainActivity.class);
        assertEquals(101L, AppCache.getInstance().getLoginData().getUser_id().longValue());
    }

    @Test
    public void rootedDeviceIsStoppedAtLaunchInAReleaseBuild() throws Exception {
        // The "test-keys" build tag is what the launcher reacts to here: it starts no screen and
        // shows the rooted_device text as the first text in its window.
        ShadowBuild.setTags("test-keys");
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertEquals(launcher.getString(R.string.rooted_device), StartApp.texts(launcher.getWindow().getDecorView()).get(0));
    }

    @Test
    public void splashShowsErrorWithServerDownAndRetryGoesOnOnceItIsUp() throws Exception {
        // The server is stopped before the splash is built, so its first request fails; stage 1
        // allows PPGSplash to be built directly.
        StubServer.stop();
        setStage(1);
        PPGSplash splash = Robolectric.buildActivity(PPGSplash.class).setup().get();
        View panel = splash.findViewById(R.id.error_dialog);
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        assertTrue(((TextView) splash.findViewById(R.id.error_label)).getText().length() > 0);

        // The server comes back on the same port and seed, so the retry's request succeeds.
        StubServer.start(8790, Paths.get("stubs/server/seed.json"));
        splash.findViewById(R.id.retry_button).performClick();
        // Retry hides the error panel at once, before any answer from the server.
        assertEquals(View.GONE, panel.getVisibility());
        started(splash, ConsentGatewayActivity.class);
    }

    @Test
    public void ssoReadsIdTokenWhosePayloadHoldsUrlSafeBase64Characters() throws Exception {
        // a name with '???' puts a '_' into the id_token's base64url payload
        restartServerWithSeedChanged("\"firstname\": \"Anna\"", "\"firstname\": \"Anna ???\"");

        ssoSession();
        // An id token is a JWT, whose middle segment is the payload. Requiring '_' or '-' there
        // shows the app decodes base64url, because plain base64 decoding would reject those
        // characters.
        String payload = CognitoSessionManager.getInstance().retrieveAwsSsoIdToken().split("\\.")[1];
        assertTrue(payload, payload.contains("_") || payload.contains("-"));
        assertEquals(ANNA, AppSettings.getUserEmail());
    }

    @Test
    public void emailLoginRefusesMalformedAddressAndLogsInWithValidOne() throws Exception {
        setStage(3);
        PPGLoginActivity login = Robolectric.buildActivity(PPGLoginActivity.class).setup().get();
        EditText field = login.findViewById(R.id.field_email);

        // The test expects this address, with no dot after the '@', to be refused with
        // onboard_info_error and to leave no e-mail stored.
        field.setText("anna.keller@daldanix");
        login.findViewById(R.id.button_go).performClick();
        idle();
        assertEquals(login.getString(R.string.onboard_info_error), dialogMessage());
        assertNull(AppSettings.getUserEmail());

        field.setText(ANNA);
        login.findViewById(R.id.button_go).performClick();
        started(login, MainActivity.class);
        assertEquals(101L, AppSettings.getUserId().longValue());
    }

    @Test
    public void pendingAccountShowsVerifyPanelAndVerifyTriesAgain() throws Exception {
        setStage(3);
        // A stored e-mail of an account that is not yet active: LoginActivity tries it by itself
        // on creation, and the verify panel shows that address without any click.
        AppSettings.setUserEmail("greta.lind@daldanix.example");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View panel = login.findViewById(R.id.verify_dialog);
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        TextView label = login.findViewById(R.id.verify_label_1);
        assertTrue(label.getText().toString(), label.getText().toString().contains("greta.lind@daldanix.example"));

        login.findViewById(R.id.verify_button_close).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        // Verify tries again, and the panel comes back; no screen is started because the account
        // is still not active.
        login.findViewById(R.id.verify_button).performClick();
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void hotLoginRefusesWrongAnswerAndLogsInWithRightOnes() throws Exception {
        setStage(3);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewByString("editHotloginCode")).setText("KIOSK-4821");
        login.findViewByString("labelContinue").performClick();
        HotloginActivity hot = (HotloginActivity) follow(login, HotloginActivity.class);

        LinearLayout fields = hot.findViewById(R.id.auth_fields_layout);
        // The hot-login code leads to two prompts, each an EditText with the prompt as its hint.
        // The first pair of answers is refused with an error dialog; changing only the second
        // answer logs in as the kiosk account.
        assertEquals(2, fields.getChildCount());
        assertEquals("Your employee number", ((EditText) fields.getChildAt(0)).getHint().toString());
        ((EditText) fields.getChildAt(0)).setText("40417");
        ((EditText) fields.getChildAt(1)).setText("Prague");
        hot.findViewById(R.id.go_button).performClick();
        // A refusal starts no screen, so the test waits for the dialog instead of calling started.
        waitFor(() -> hot.getString(R.string.hotlogin_alert_error_label).equals(dialogMessage()));
        assertNull(AppSettings.getUserEmail());

        ((EditText) fields.getChildAt(1)).setText("Brno");
        hot.findViewById(R.id.go_button).performClick();
        started(hot, MainActivity.class);
        assertEquals("kiosk.hotlogin@daldanix.example", AppSettings.getUserEmail());
        assertTrue(AppSettings.isHotlogin());
    }

    @Test
    public void hotLoginOfAnAccountNotYetActiveLeavesTheFormUsable() throws Exception {
        // The seed edit points the hot-login code whose prompt is "Night shift" at the
        // not-yet-active account from the verify-panel test instead of the kiosk account.
        restartServerWithSeedChanged("[\"Night shift\"], \"email\": \"kiosk.hotlogin", "[\"Night shift\"], \"email\": \"greta.lind");
        setStage(3);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewByString("editHotloginCode")).setText("SHIFT-7730");
        login.findViewByString("labelContinue").performClick();
        HotloginActivity hot = (HotloginActivity) follow(login, HotloginActivity.class);
        ((EditText) ((LinearLayout) hot.findViewById(R.id.auth_fields_layout)).getChildAt(0)).setText("Night shift");
        TextView go = hot.findViewById(R.id.go_button);
        go.performClick();
        // This failure shows only as a toast. The go button must be enabled again with its normal
        // label, so the user can try once more.
        waitFor(() -> "We had a problem logging in.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(go.isEnabled());
        assertEquals(hot.getString(R.string.hotlogin_button_ok), go.getText().toString());
    }

    @Test
    public void logoutFromProfileMenuGoesBackToStartWithTokensGone() throws Exception {
        ssoSession();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        RecyclerView buttons = profile.findViewById(R.id.buttonsList);
        // A RecyclerView only has views for bound rows, and rowWithText searches only direct
        // children, so the list is scrolled to its last row, where the logout entry is, before
        // searching.
        buttons.scrollToPosition(buttons.getAdapter().getItemCount() - 1);
        idle();
        View logout = rowWithText(buttons, profile.getString(R.string.profile_logout));
        // On failure, the message lists every text in the list, which helps when the logout label
        // has changed.
        assertNotNull(StartApp.texts(buttons).toString(), logout);
        logout.performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(profile.getString(R.string.dialog_logout_body), shadowOf(confirm).getMessage().toString());
        // Confirming the dialog logs out: the app returns to PPGSplash with the token, the e-mail
        // and consent cleared, so the next start asks for consent again.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Activity splash = follow(profile, PPGSplash.class);
        assertNull(CognitoSessionManager.getInstance().retrieveAwsSsoAccessToken());
        assertNull(AppSettings.getUserEmail());
        assertFalse(AppSettings.getConsent());
        // the next start asks for consent and login again
        Activity consent = follow(splash, ConsentGatewayActivity.class);
        assertNotNull(consent);
    }

    @Test
    public void returnFromBackgroundLogsInAgain() throws Exception {
        ssoSession();
        ActivityController<ProfileActivity> main = Robolectric.buildActivity(ProfileActivity.class).setup();
        idle();
        // Pausing and stopping sends the screen to the background; clearing LoginData then mimics
        // losing the in-memory session, and coming back to the foreground must log in again and
        // refill it with user 101.
        main.pause().stop();
        AppCache.getInstance().setLoginData(null);
        main.start().resume();
        waitFor(() -> AppCache.getInstance().getLoginData() != null);
        assertEquals(101L, AppCache.getInstance().getLoginData().getUser_id().longValue());
    }

    // ------------------------------------------------------------------------------------------

    /** Restarts the stand-in server on a copy of the seed with one text replaced. */
    static void restartServerWithSeedChanged(String text, String replacement) throws Exception {
        // replace changes every occurrence of the text, and if the text is absent the copy is
        // unchanged, so the test's later assertions are what catch a seed that no longer matches.
        // The copy is deleted once the server has started on it.
        Path seed = Files.createTempFile("seed", ".json");
        Files.writeString(seed, Files.readString(Paths.get("stubs/server/seed.json")).replace(text, replacement));
        StubServer.stop();
        StubServer.start(8790, seed);
        Files.delete(seed);
    }

    /** A logged-in SSO session as PPGLoginActivity leaves it (tokens stored, server login done). */
    static void ssoSession() throws Exception {
        // The same SSO steps as the first test, minus launch and consent, starting from stage 3.
        setStage(3);
        PPGLoginActivity login = Robolectric.buildActivity(PPGLoginActivity.class).setup().get();
        login.findViewById(R.id.login_button).performClick();
        WebView web = login.findViewById(R.id.ppg_login_webview);
        String redirect = signInOnHostedPage(shadowOf(web).getLastLoadedUrl(), ANNA);
        shadowOf(web).getWebViewClient().onPageStarted(web, redirect, null);
        started(login, MainActivity.class);
    }

    /** Fills the stand-in's hosted login page as a user would and returns where its form redirects. */
    static String signInOnHostedPage(String pageUrl, String email) throws Exception {
        String page = read(new URL(pageUrl).openStream());
        // The pattern expects the form tag exactly as written here, with the same attribute order
        // and double quotes; any other markup fails the assertion below with the page as its
        // message.
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(page);
        assertTrue(page, action.find());
        StringBuilder form = new StringBuilder("email=" + URLEncoder.encode(email, "UTF-8"));
        // Every hidden input is copied into the form. Only "&amp;" is turned back into "&" before
        // URL encoding, so a value "a&amp;b" is posted as "a%26b".
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\">").matcher(page);
        while (hidden.find()) {
            form.append('&').append(hidden.group(1)).append('=')
                .append(URLEncoder.encode(hidden.group(2).replace("&amp;", "&"), "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(action.group(1)).openConnection();
        // Redirects are not followed, so the 302's Location, which carries the code, is returned
        // to the caller instead of fetched.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    /** Both thumb gestures a user makes: a tap (state 1), then a drag to the far end (state 2). */
    static void slideConsentToTheEnd(ConsentGatewayActivity consent) throws Exception {
        // idle lets the screen finish laying out before the first touch. Each gesture is followed
        // by 600 ms of main-looper time, so delayed work posted by the gesture runs. An x of 10000
        // lies beyond any thumb width, so the drag reaches the far end.
        View thumb = consent.findViewById(R.id.cgswitch_thumb);
        idle();
        touch(thumb, MotionEvent.ACTION_DOWN, 0);
        touch(thumb, MotionEvent.ACTION_UP, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        touch(thumb, MotionEvent.ACTION_DOWN, 0);
        touch(thumb, MotionEvent.ACTION_MOVE, 10000);
        touch(thumb, MotionEvent.ACTION_UP, 10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and y is fixed at 10 with no meta state; recycle
        // returns the event to the pool once dispatch has finished.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, 10, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    static View rowWithText(ViewGroup group, String text) {
        // Only direct children are checked; the first whose texts include the exact string is
        // returned, and null when none does.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (StartApp.texts(child).contains(text)) return child;
        }
        return null;
    }

    static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null rather than failing when there is no dialog or it was dismissed, so waitFor
        // can poll it before a dialog appears; dialogs other than the two AlertDialog kinds also
        // give null.
        if (d == null || !d.isShowing()) return null;
        if (d instanceof AlertDialog) {
            CharSequence m = shadowOf((AlertDialog) d).getMessage();
            return m == null ? null : m.toString();
        }
        if (d instanceof androidx.appcompat.app.AlertDialog) {
            // The AppCompat dialog is read through its message TextView instead of a shadow.
            TextView tv = d.findViewById(android.R.id.message);
            return tv == null ? null : tv.getText().toString();
        }
        return null;
    }

    /** Waits (running the main looper) until the activity asks for the next screen, checks it and creates it. */
    static Activity follow(Activity from, Class<? extends Activity> expected) throws Exception {
        // Building from the started intent keeps its extras, so the new screen sees what the
        // previous one sent.
        Activity a = Robolectric.buildActivity(expected, started(from, expected)).setup().get();
        idle();
        return a;
    }

    /** Waits (running the main looper) until the activity asks for the next screen and checks which. */
    static Intent started(Activity from, Class<? extends Activity> expected) throws Exception {
        Intent next = null;
        // Checks the activity first, then the application, which catches starts made through the
        // application context. Robolectric's getNextStartedActivity removes the intent it returns,
        // so each start can be consumed only once.
        for (int i = 0; i < 200 && next == null; i++) {
            idle();
            next = shadowOf(from).getNextStartedActivity();
            if (next == null) next = shadowOf(from.getApplication()).getNextStartedActivity();
            if (next == null) Thread.sleep(50);
        }
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // The condition is tested before each round and once more at the end; if it already holds,
        // the method returns without running the looper.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void idle() {
        // Runs only tasks that are already due; the clock does not move, so delayed tasks wait for
        // idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String read(InputStream in) throws Exception {
        // Closes the stream it is given and decodes the bytes as UTF-8.
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            i.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
