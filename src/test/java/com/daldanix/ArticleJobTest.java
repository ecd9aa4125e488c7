/*
 * Robolectric tests that log in for real, open ArticleActivity by intent against StubServer, and
 * drive its article view, comment tray, likes, feed deletion and translation through clicks. They
 * assert on rendered texts, on the HTML last loaded into the WebView, and on started intents. Each
 * test starts from login(), which clears the cached login data, runs LoginTask on a bare Host
 * activity, and waits until both the login data and the two Config asset URLs are set. The helpers
 * turn asynchronous work into polling: waitFor idles the main looper and sleeps until a condition
 * holds, and open() returns only after the WebView has been given data. Comment rows are read by
 * binding every adapter position afresh, not from the views on screen.
 */
package com.daldanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.daldanix.base.ReturnBlock;
import com.daldanix.beem.ArticleActivity;
import com.daldanix.beem.ArticleRelatedLinkViewActivity;
import com.daldanix.beem.R;
import com.daldanix.beem.asynch.tasks.LoginTask;
import com.daldanix.beem.base.AbstractActivity;
import com.daldanix.beem.commons.AppCache;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.core.json.Config;
import com.daldanix.core.views.HomePageFragment;
import com.daldanix.core.pages.PageFragment;
import com.daldanix.channels.Channel;
import com.daldanix.core.UserProfileActivity;
import com.daldanix.stubserver.StubServer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 9: ArticleActivity against the stand-in server, after the app's own LoginTask, started by intent with the extras
 * its callers pass.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleJobTest extends StandInServerTest {

    /** A bare screen of the app: hosts the app's own LoginTask and, for the feed, HomePageFragment. */
    public static class Host extends AbstractActivity implements PageFragment.ChannelRequestListener {
        @Override
        public void onChannelRequest(Channel channel) {
        }
    }

    /**
     * Created fresh by login() before each test; the feed test adds HomePageFragment to it and
     * pauses and resumes it around each article screen.
     */
    private ActivityController<Host> host;

    @Before
    public void login() throws Exception {
        // Cleared so the wait below can only pass once this LoginTask has stored new login data.
        AppCache.getInstance().setLoginData(null);
        AppSettings.setUserEmail("anna.keller@daldanix.example");
        AppSettings.setConsent(true);
        host = Robolectric.buildActivity(Host.class).setup();
        LoginTask.Execute(host.get());
        waitFor(() -> AppCache.getInstance().getLoginData() != null);
        // Nulled so the wait at the end of login() passes only after this Config load has set the
        // two URLs again.
        Config.ARTICLE_CSS_FILE = null;
        Config.ARTICLE_JS_FILE = null;
        // The callback is left empty; completion is detected by polling the static fields instead.
        new Config().load(host.get().getResources(), new ReturnBlock() {
            @Override
            public void success(Object result) {
            }
        });
        waitFor(() -> Config.ARTICLE_CSS_FILE != null && Config.ARTICLE_JS_FILE != null);
    }

    @Test
    public void opensAndReadsTheArticle() throws Exception {
        ArticleActivity article = open(feedIntent("1001", "Welcome to our new company news app"));
        List<String> texts = StartApp.texts(article.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(
                "Welcome to our new company news app", "Anna Keller", "ANNOUNCEMENTS", "Jan 4, 2021")));
        // Only the shape "<digits> VIEWS" is checked, so any view count passes.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("\\d+ VIEWS")));
        String html = html(article);
        assertTrue(html.contains(Config.ARTICLE_CSS_FILE.replace("http://", "https://")));
        assertTrue(html.contains(Config.ARTICLE_JS_FILE.replace("http://", "https://")));
        assertTrue(html.contains("Questions can be sent to the communications team at any time."));
        assertTrue(html.contains("<style> a {color:#2E86DE;}</style>")); // company 1's colour_pos
        assertTrue(html.contains("<a href='local://here?uid=102' style='text-decoration:none;'>Ben Okafor</a>"));

        click(article, R.id.button_fontsize);
        click(article, R.id.fontsize_button_5);
        // The fifth font-size option maps to a text zoom of 150.
        assertEquals(150, webView(article).getSettings().getTextZoom());

        click(article, R.id.share_button_fb);
        // getNextStartedActivity consumes the intent it returns, so each later call sees the next
        // activity started.
        Intent share = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/a/1001?via=fb"));

        // links inside the article
        WebView web = webView(article);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "local://here?uid=102");
        Intent profile = shadowOf(article).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("102", profile.getStringExtra("USER_ID"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/page");
        Intent related = shadowOf(article).getNextStartedActivity();
        assertEquals(ArticleRelatedLinkViewActivity.class.getName(), related.getComponent().getClassName());
        assertEquals("https://example.com/page", related.getStringExtra("Url"));
        ActivityController<ArticleRelatedLinkViewActivity> page = Robolectric.buildActivity(ArticleRelatedLinkViewActivity.class, related).setup();
        page.pause().resume(); // back on the page, its WebView runs again
        assertTrue(shadowOf((WebView) page.get().findViewById(R.id.articleRelatedLinkWebView)).wasOnResumeCalled());
        // the page script scrolls through its JavaScript interface, on the WebView's own thread
        ArticleActivity.CustomJavaScriptInterface script = (ArticleActivity.CustomJavaScriptInterface) shadowOf(web).getJavascriptInterface("Android");
        // The two calls run on a separate thread, and get() blocks until they finish, rethrowing
        // any failure; idle() then runs whatever they posted to the main looper.
        Executors.newSingleThreadExecutor().submit(() -> { script.scrollTo(400); script.scrollToBottom(); }).get();
        idle();
        // An aid= link loads a different article into the same activity; the back button then
        // returns to the first article without finishing the screen.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "local://here?aid=1002");
        waitFor(() -> title(article).equals("Results for the fourth quarter"));
        click(article, R.id.button_back);
        waitFor(() -> title(article).equals("Welcome to our new company news app"));
        assertFalse(article.isFinishing());
        // A tag= link finishes the activity with RESULT_OK and hands the tag back as SEARCH_TERM.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "local://here?tag=welcome");
        assertTrue(article.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(article).getResultCode());
        assertEquals("welcome", shadowOf(article).getResultIntent().getStringExtra("SEARCH_TERM"));
    }

    @Test
    public void commentsRepliesEditsDeletesAndFlags() throws Exception {
        ArticleActivity article = open(idIntent("1001"));
        // The left button opens the comment tray.
        click(article, R.id.button_layout_left);
        assertEquals(View.VISIBLE, article.findViewById(R.id.article_comments).getVisibility());
        // Each thread head is followed by its replies, in the order the tray's adapter binds them.
        assertEquals(Arrays.asList("Anna Keller will there be a training session?", "Bravo à toute l'équipe !",
                "Well done, team!", "Is this open to every site?", "Brilliant work.", "Love this.", "Love this.",
                "Thanks for sharing.", "Thanks for sharing.", "Love this."), bodies(article));
        // A row counts as linked when its body holds a ClickableSpan, as a mention does.
        assertTrue(linked(row(article, "Anna Keller will there be a training session?")));

        // "Load 2 more replies" under the first thread
        TextView more = row(article, "Thanks for sharing.").findViewById(R.id.comment_more_replies);
        assertEquals("Load 2 more replies", more.getText().toString());
        more.performClick();
        // The count goes from 10 to 12 once the two extra replies arrive.
        waitFor(() -> bodies(article).size() == 12);
        assertEquals(Arrays.asList("Love this.", "Thanks for sharing.", "Thanks for sharing.", "Love this.", "Agreed.",
                "Thanks for sharing."), bodies(article).subList(6, 12));

        // a comment
        click(article, R.id.label_add_comment);
        composer(article).setText("First!");
        post(article, "First!");
        assertEquals("First!", bodies(article).get(0));

        // a reply to the oldest thread lands after that thread's replies
        rows(article).get(7).findViewById(R.id.comment_reply).performClick();
        composer(article).setText("Count me in.");
        post(article, "Count me in.");
        assertEquals(Arrays.asList("Love this.", "Thanks for sharing.", "Thanks for sharing.", "Love this.", "Agreed.",
                "Thanks for sharing.", "Count me in."), bodies(article).subList(7, 14));

        // a reply to a reply goes to its thread and mentions the reply's author
        row(article, "Brilliant work.").findViewById(R.id.comment_reply).performClick();
        // Replying to a reply prefills the composer with that reply's author name and a trailing
        // space.
        assertEquals("Ben Okafor ", composer(article).getText().toString());
        // 10 is the position just before the trailing space of the 11-character prefill.
        composer(article).setSelection(10); // a caret just after the mention stays a caret
        assertEquals(10, composer(article).getSelectionStart());
        composer(article).getText().append("agreed");
        post(article, "Ben Okafor agreed");
        // The reply joins the thread of the row replied to, after that thread's last reply (index
        // 7), not directly under the row tapped.
        assertEquals(Arrays.asList("Is this open to every site?", "Brilliant work.", "Love this.", "Ben Okafor agreed"),
                bodies(article).subList(4, 8));
        assertTrue(linked(row(article, "Ben Okafor agreed")));

        // edit and delete one's own
        optionOf(article, "First!", "Edit");
        assertEquals("First!", composer(article).getText().toString());
        composer(article).setText("First, edited");
        post(article, "First, edited");
        assertFalse(bodies(article).contains("First!"));
        optionOf(article, "Count me in.", "Delete");
        // Deletion completes asynchronously, so the test polls until the row disappears.
        waitFor(() -> !bodies(article).contains("Count me in."));

        // flag another's
        optionOf(article, "Well done, team!", "Report");
        // The report dialog's custom view is the EditText for the reason; confirming it removes
        // the row from the tray and shows a thank-you dialog.
        AlertDialog flag = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(flag).getView()).setText("Off topic");
        flag.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !bodies(article).contains("Well done, team!"));
        assertTrue(StartApp.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
                .contains("Thank you, the comment has been reported."));

        // the server kept it all
        ArticleActivity again = open(idIntent("1001"));
        assertEquals(Arrays.asList("First, edited", "Anna Keller will there be a training session?",
                "Bravo à toute l'équipe !", "Well done, team!", "Is this open to every site?", "Brilliant work.",
                "Love this.", "Ben Okafor agreed", "Love this.", "Thanks for sharing.", "Thanks for sharing.",
                "Love this."), bodies(again));
    }

    @Test
    public void moreCommentsLoadOnceTheConnectionIsBack() throws Exception {
        // This article has more comments than the tray's first page of 20.
        ArticleActivity article = open(idIntent("1004"));
        click(article, R.id.button_layout_left);
        StubServer.stop(); // the connection drops while the tray shows the first 20
        // The "more" row is bound inside bodies(), so this call already triggers the request that
        // fails.
        assertEquals(20, bodies(article).size()); // binding the "more" row asks for the next page, which fails
        idle();
        startServer();
        // The per-test login is repeated against the restarted server before the tray is expected
        // to retry.
        login();
        // 25 is the first page of 20 plus the remaining 5.
        waitFor(() -> bodies(article).size() == 25);
    }

    @Test
    public void likesAndListsTheLikers() throws Exception {
        ArticleActivity article = open(idIntent("1001"));
        assertEquals("3", label(article, R.id.button_label_right));
        int unliked = ((TextView) article.findViewById(R.id.button_icon_right)).getCurrentTextColor();
        click(article, R.id.button_layout_right);
        assertEquals("4", label(article, R.id.button_label_right));
        assertEquals((int) AppSettings.getSentimentPositiveColor(),
                ((TextView) article.findViewById(R.id.button_icon_right)).getCurrentTextColor());
        // Makes sure the colour check above proves a change rather than a colour the icon already
        // had.
        assertNotEquals(unliked, (int) AppSettings.getSentimentPositiveColor());

        // A new screen still shows 4, so the like was stored on the server.
        ArticleActivity again = open(idIntent("1001"));
        assertEquals("4", label(again, R.id.button_label_right));
        // A long press on the like button opens the likers panel instead of toggling the like.
        again.findViewById(R.id.button_layout_right).performLongClick();
        assertEquals(View.VISIBLE, again.findViewById(R.id.likers_layout).getVisibility());
        ListView likers = again.findViewById(R.id.likers_list);
        // Gives the list a size so that its adapter can bind rows.
        layout(likers);
        likers.getAdapter().getView(0, null, likers); // the "more" row bound again before the page arrives
        // The wait accepts 4 or more. After idling, exactly 4 shows that binding the "more" row
        // twice added the page only once.
        waitFor(() -> likers.getAdapter().getCount() >= 4);
        idle();
        assertEquals(4, likers.getAdapter().getCount());
        View first = likers.getAdapter().getView(0, null, likers);
        assertEquals("Anna Keller", ((TextView) first.findViewById(R.id.likers_row_name)).getText().toString());
        first.performClick();
        Intent profile = shadowOf(again).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        // Tapping a liker opens that user's profile with their id as USER_ID.
        assertEquals("101", profile.getStringExtra("USER_ID"));
    }

    @Test
    public void deletingTheArticleRemovesItFromTheFeed() throws Exception {
        HomePageFragment feed = new HomePageFragment();
        feed.setArguments(null);
        // commitNow makes the fragment's view available immediately for the lookup below.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, feed).commitNow();
        RecyclerView list = feed.getView().findViewById(R.id.articeList);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        // Headings of articles written by the logged-in account; only these are expected to offer
        // Delete as the first option. The scan stops after the first feed cell that shows one of
        // them.
        List<String> own = Arrays.asList("New head of research appointed", "Office closures over the holidays",
                "Hackathon: 48 hours of ideas", "Welcome to our new company news app");
        int count = list.getAdapter().getItemCount();
        int position = -1;
        String heading = null;
        for (int i = 0; i < count && heading == null; i++) {
            for (String text : StartApp.texts(cell(list, i).itemView)) {
                if (own.contains(text)) {
                    heading = text;
                    position = i;
                }
            }
        }
        assertTrue("none of Anna's articles in the feed", heading != null);

        // subscribe/unsubscribe follows the server
        cell(list, position).itemView.performClick();
        // The feed starts the article for a result, and the host is paused while the article
        // screen is in front.
        Intent intent = shadowOf(host.get()).getNextStartedActivityForResult().intent;
        host.pause();
        ArticleActivity article = open(intent);
        click(article, R.id.button_more);
        CharSequence[] options = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        assertEquals("Delete", options[0].toString());
        // The label the second option should carry after it is toggled, worked out from its
        // current text.
        String toggled = options[1].toString().startsWith("Sub") ? "Unsubscribe from updates" : "Subscribe to updates";
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        click(article, R.id.button_back);
        assertTrue(article.isFinishing());
        // Resuming the host after the article finishes lets the feed apply whatever the article
        // screen reported back.
        host.resume();

        cell(list, position).itemView.performClick();
        intent = shadowOf(host.get()).getNextStartedActivityForResult().intent;
        host.pause();
        ArticleActivity again = open(intent);
        click(again, R.id.button_more);
        // A new screen for the same cell shows the toggled label, so the subscription change
        // reached the server.
        assertEquals(toggled, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1].toString());
        // Item 0 is Delete; its confirmation dialog follows, and the positive button sends the
        // deletion.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(again::isFinishing);
        host.resume();

        // The feed loses exactly one cell, and no remaining cell shows the deleted heading.
        assertEquals(count - 1, list.getAdapter().getItemCount());
        for (int i = 0; i < count - 1; i++) {
            assertFalse(StartApp.texts(cell(list, i).itemView).contains(heading));
        }
    }

    @Test
    public void translatesTheArticle() throws Exception {
        ArticleActivity article = open(idIntent("1001"));
        // The language label is shown in capitals; picking item 1 reloads both the title and the
        // HTML in German.
        assertEquals("ENGLISH", label(article, R.id.article_language));
        click(article, R.id.article_language);
        AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("English", "German", "French", "Spanish"), items(languages));
        shadowOf(languages).clickOnItem(1);
        waitFor(() -> title(article).equals("Willkommen in unserer neuen Firmen-News-App"));
        assertEquals("GERMAN", label(article, R.id.article_language));
        assertTrue(html(article).contains("Heute starten wir Beem"));
    }

    // ---- helpers ----

    /** As HomePageFragment starts it from a feed cell. */
    private static Intent feedIntent(String id, String title) {
        Intent intent = idIntent(id);
        intent.putExtra("ArticleTitle", title);
        return intent;
    }

    /** As MessagesActivity, StoryActivity and the promotions start it. */
    private static Intent idIntent(String id) {
        Intent intent = new Intent(AppSettings.ApplicationContext, ArticleActivity.class);
        intent.putExtra("ArticleId", id);
        return intent;
    }

    private static ArticleActivity open(Intent intent) throws Exception {
        ArticleActivity activity = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
        // Waits until the article HTML has been handed to loadDataWithBaseURL, so html() never
        // sees null straight after open().
        waitFor(() -> shadowOf(webView(activity)).getLastLoadDataWithBaseURL() != null);
        return activity;
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.article_webview);
    }

    private static String html(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data;
    }

    private static String title(Activity activity) {
        return label(activity, R.id.article_title);
    }

    private static String label(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        idle();
    }

    private static EditText composer(Activity activity) {
        return activity.findViewById(R.id.addcomment_field);
    }

    /**
     * Clicks Post and then waits until a row shows the expected text, whether the post was new or
     * an edit.
     */
    private static void post(ArticleActivity activity, String shown) throws InterruptedException {
        click(activity, R.id.button_post);
        waitFor(() -> bodies(activity).contains(shown));
    }

    /** Picks an option of a comment's "more" menu. */
    private static void optionOf(ArticleActivity activity, String body, String option) throws InterruptedException {
        row(activity, body).findViewById(R.id.comment_button_more).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The option is looked up by its label, so the test does not depend on the order of the
        // menu.
        shadowOf(dialog).clickOnItem(items(dialog).indexOf(option));
        idle();
    }

    private static List<String> items(AlertDialog dialog) {
        List<String> out = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) out.add(item.toString());
        return out;
    }

    /** The comment rows of the tray, as its list shows them. */
    private static List<View> rows(Activity activity) {
        // Every position is bound with a null convertView, giving fresh views. Rows of other
        // kinds, such as the "more" row, are dropped by their id, but binding them still runs
        // their side effects, like requesting the next page.
        ListView list = activity.findViewById(R.id.comments_list);
        ListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (row.getId() == R.id.article_activity_comment) rows.add(row);
        }
        return rows;
    }

    private static List<String> bodies(Activity activity) {
        List<String> out = new ArrayList<>();
        for (View row : rows(activity)) out.add(body(row).getText().toString());
        return out;
    }

    private static TextView body(View row) {
        return row.findViewById(R.id.comment_body);
    }

    private static View row(Activity activity, String text) {
        for (View row : rows(activity)) {
            if (body(row).getText().toString().equals(text)) return row;
        }
        // Failing here names the missing text, which a plain null would not.
        throw new AssertionError("no comment " + text);
    }

    private static boolean linked(View row) {
        CharSequence text = body(row).getText();
        return text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class).length > 0;
    }

    private static RecyclerView.ViewHolder cell(RecyclerView list, int position) {
        // Scrolling and then laying out makes sure a holder exists for the position;
        // findViewHolderForAdapterPosition returns null for a position that has not been laid out.
        list.scrollToPosition(position);
        layout(list);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** A layout pass, as the screen makes when the view shows. */
    private static void layout(View view) {
        // A fixed 1080 by 1920 pass with EXACTLY specs, standing for a full screen in portrait.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    private static void idle() throws InterruptedException {
        // Four rounds of idling the main looper, each followed by 50 ms of real time, so
        // background threads can post their results in between.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 seconds. The final assert evaluates the condition
        // once more, so a condition that becomes true on the last round still passes.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
