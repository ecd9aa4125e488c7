/*
 * Checks what the login flow depends on: that every activity declared in the manifest can be built
 * without a resource or inflation error, and that BeemTemplate's login and article calls turn the
 * server's answers into usable objects. Each test starts from the static state that
 * LoginJobTest.resetStatics leaves. The article tests first call loginAs so that AppSettings holds
 * the ids the client sends. fetchArticle then turns BeemTemplate's callback-style ReturnBlock into
 * a plain return value by polling with waitFor. ANNA, idle, started and waitFor are shared helpers
 * from LoginJobTest.
 */
package com.daldanix;

import static com.daldanix.LoginJobTest.ANNA;
import static com.daldanix.LoginJobTest.idle;
import static com.daldanix.LoginJobTest.started;
import static com.daldanix.LoginJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.InflateException;
import android.widget.EditText;
import com.daldanix.base.ReturnBlock;
import com.daldanix.beem.R;
import com.daldanix.beem.connection.BeemTemplate;
import com.daldanix.beem.model.LoginRequestParam;
import com.daldanix.beem.model.RequestResult;
import com.daldanix.beem.model.RequestResultCodeEnum;
import com.daldanix.beem.model.darkside.ArticleContent;
import com.daldanix.beem.model.darkside.Comment;
import com.daldanix.beem.model.darkside.LoginData;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.channels.ChannelManager;
import com.daldanix.core.MainActivity;
import com.daldanix.login.PPGLoginActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The groundwork the login job rests on: every screen inflates (issue 3) and the server client's rules (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class LoginJobGroundworkTest extends StandInServerTest {

    /**
     * Runs before every test so that cached login data, channels and static counters left by an
     * earlier test in the same JVM do not carry over.
     */
    @Before
    public void resetApp() throws Exception {
        LoginJobTest.resetStatics();
    }

    @Test
    public void everyActivityInTheManifestInflates() throws Exception {
        // logged in through the app's own e-mail login, so LoginData exists
        LoginJobTest.setStage(3);
        PPGLoginActivity login = Robolectric.buildActivity(PPGLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.field_email)).setText(ANNA);
        login.findViewById(R.id.button_go).performClick();
        // Blocks until the login screen asks for MainActivity, so the login has finished before
        // the walk begins; screens that read LoginData would otherwise fail for reasons that have
        // nothing to do with inflation.
        started(login, MainActivity.class);

        // A small real JPEG, 60 by 40 pixels, in the app's files directory gives the compose,
        // media and crop screens a file they can open.
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "square_temp.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Handed to every screen that loads an address, so each has a page to load.
        String page = "http://127.0.0.1:8790/cognito/callback";

        List<String> inflationErrors = new ArrayList<>();
        // Reads the activity list from the installed package, so a screen added to the manifest is
        // covered without editing this test.
        ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
            .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo info : activities) {
            Class<? extends Activity> cls = Class.forName(info.name).asSubclass(Activity.class);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
            // Screens that read extras get them here, keyed by simple class name; every other
            // screen gets a bare intent, so a renamed screen silently falls to the default case.
            switch (cls.getSimpleName()) {
                case "ArticleActivity": intent.putExtra("ArticleId", "1004"); break;
                case "UserProfileActivity": intent.putExtra("USER_ID", "102"); break;
                case "HotloginActivity":
                    intent.putStringArrayListExtra("prompts", new ArrayList<>(Arrays.asList("Team name")));
                    intent.putExtra("promptId", "p-7730");
                    break;
                case "ArticleRelatedLinkViewActivity": case "PPGWebView": intent.putExtra("Url", page); break;
                case "WebDocumentActivity": intent.putExtra("documentUrl", page); break;
                case "OnboardTermsActivity": intent.putExtra("read_only", true); break;
                case "ComposePostActivity": intent.putExtra("file", picture.getPath()); break;
                case "ImageActivity": case "VideoActivity": intent.putExtra("mediaPath", picture.getPath()); break;
                case "CropImageActivity":
                    intent.putExtra("CROP_IMAGE_EXTRA_SOURCE", Uri.fromFile(picture));
                    intent.putExtra("CROP_IMAGE_EXTRA_ASPECT_X", 1);
                    intent.putExtra("CROP_IMAGE_EXTRA_ASPECT_Y", 1);
                    break;
                default:
            }
            try {
                // setup runs create, start and resume; idle then runs work posted to the main
                // looper, so layouts inflated after resume are checked too.
                Robolectric.buildActivity(cls, intent).setup();
                idle();
            } catch (Throwable t) {
                // Walks the cause chain because an inflation error usually arrives wrapped in
                // another exception thrown from onCreate; a screen is recorded at most once, for
                // its first matching cause.
                for (Throwable c = t; c != null; c = c.getCause()) {
                    if (c instanceof Resources.NotFoundException || c instanceof InflateException) {
                        inflationErrors.add(cls.getSimpleName() + ": " + c);
                        break;
                    }
                }
                // Every failure is printed, but only resource-not-found and inflation errors are
                // collected; a screen that fails for another reason, such as a missing extra, does
                // not fail the test.
                System.out.println("[walk] " + cls.getSimpleName() + " failed: " + t);
            }
        }
        // The message lists every failing screen, so one run reports all of them.
        assertTrue(inflationErrors.toString(), inflationErrors.isEmpty());
    }

    @Test
    public void loginFillsLoginDataAndChannelTree() {
        // Synchronous login; besides the result, it fills ChannelManager as a side effect, which
        // the last three assertions check.
        RequestResult<LoginData> result = new BeemTemplate().login(new LoginRequestParam(ANNA, "device-1", null));
        assertEquals(RequestResultCodeEnum.Ok, result.getResultCode());
        assertEquals(101L, result.getResult().getUser_id().longValue());
        assertEquals(1L, result.getResult().getCompany_id().longValue());
        assertFalse(ChannelManager.getInstance().getRootChannels().isEmpty());
        assertFalse(ChannelManager.getInstance().getPostChannels().isEmpty());
        assertFalse(ChannelManager.getInstance().getChannelSets().isEmpty());
    }

    @Test
    public void serverErrorReachesFailure() throws Exception {
        // Without loginAs, AppSettings holds no user, company or session id for the article
        // request.
        loginAs(ANNA);
        // The test expects an id the server does not know to end in failure(Error) with a message,
        // not in success.
        Object[] got = {fetchArticle("999999")};
        assertTrue(String.valueOf(got[0]), got[0] instanceof Error);
        assertNotNull(((Error) got[0]).getMessage());
    }

    /** The article as BeemTemplate hands it to its ReturnBlock: an ArticleContent on success, an Error on failure. */
    private static Object fetchArticle(String articleId) throws Exception {
        // A one-element array lets the anonymous callbacks store whichever result arrives; if
        // neither callback runs, waitFor fails after about 200 rounds of 50 ms.
        Object[] got = new Object[1];
        // articleWithCommentsIsParsed expects at most 20 root comments, which matches the 20
        // passed here.
        new BeemTemplate().getArticle(articleId, null, null, 20, new ReturnBlock() {
            @Override
            public void success(Object response) {
                got[0] = response;
            }

            @Override
            public void failure(Error error) {
                got[0] = error;
            }
        });
        waitFor(() -> got[0] != null);
        return got[0];
    }

    @Test
    public void articleWithCommentsIsParsed() throws Exception {
        loginAs(ANNA);
        Object[] got = {fetchArticle("1004")};
        ArticleContent article = (ArticleContent) got[0];
        assertEquals("Town hall with the leadership team", article.getHeading());
        assertFalse(article.getRootComments().isEmpty());
        // All comments include replies, so that list is at least as long as the root list, and
        // comment_count may exceed what was fetched.
        assertTrue(article.getRootComments().size() <= 20);
        Comment first = article.getRootComments().get(0);
        assertTrue(first.getComment_id() > 0);
        assertNotNull(first.getComment());
        assertTrue(article.getAllComments().size() >= article.getRootComments().size());
        assertTrue(article.getComment_count() >= article.getRootComments().size());
    }

    /** What LoginTask keeps of a login: the ids the server client sends with each call. */
    private static void loginAs(String email) {
        // Only the ids and the session reach AppSettings; the e-mail is not stored, so a test that
        // reads AppSettings.getUserEmail needs a login through a screen.
        LoginData data = new BeemTemplate().login(new LoginRequestParam(email, "device-1", null)).getResult();
        AppSettings.setUserId(data.getUser_id());
        AppSettings.setCompanyId(data.getCompany_id());
        AppSettings.setSessionId(data.getSession_id());
    }
}
