/*
 * Covers messages, push notifications, stories, in-app web pages and the consent screen. Each test
 * signs in on the hosted login page through the login screen and opens MainActivity from the
 * intent that login starts. Child screens are reached by clicking a view and then building the
 * activity from the intent the click queued. State shared across these steps lives in static
 * singletons: the AppCache login data and the last-seen highlight time, which are reset before
 * every test, plus the HighlightsManager highlights and the CognitoSessionManager tokens. The idle
 * and waitUntil helpers move the main looper, and advance the clock one frame when Choreographer
 * frames are paused.
 */
package com.daldanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.daldanix.beem.ArticleActivity;
import com.daldanix.beem.ArticleRelatedLinkViewActivity;
import com.daldanix.beem.R;
import com.daldanix.beem.commons.AppCache;
import com.daldanix.beem.model.darkside.HighlightSlide;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.core.MainActivity;
import com.daldanix.core.views.WebDocumentActivity;
import com.daldanix.login.ConsentGatewayActivity;
import com.daldanix.login.CognitoSessionManager;
import com.daldanix.login.PPGLoginActivity;
import com.daldanix.login.PPGSplash;
import com.daldanix.login.abstracts.LauncherActivity;
import com.daldanix.notifications.MessagesActivity;
import com.daldanix.notifications.MyFirebaseMessagingService;
import com.daldanix.story.HighlightsManager;
import com.daldanix.story.StoryActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** Issue 12: messages, push notifications, stories and the in-app web pages, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MessagesStoryWebJobTest extends StandInServerTest {

    /**
     * Runs before each test, so cached login data and the last-seen highlight time from an earlier
     * test do not carry over.
     */
    @Before
    public void reset() {
        AppCache.getInstance().setLoginData(null);
        AppSettings.setLastSeenHighlightTime(0);
    }

    @Test
    public void messagesReadUnreadDeleteAndReadAllReachTheServerAndTheBadge() throws Exception {
        ActivityController<MainActivity> main = loggedIn("anna.keller@daldanix.example");
        TextView badge = main.get().findViewById(R.id.numberOfUnreadNotif);
        // The badge starts at the user's four unread messages from the server's data.
        assertEquals("4", badge.getText().toString());

        // Pausing MainActivity models leaving it for the messages screen. Its resume later is what
        // refreshes the badge.
        main.pause();
        MessagesActivity messages = openMessages(main);
        RecyclerView list = messages.findViewById(R.id.messages_list);
        // newest first
        assertEquals("The Berlin office is closed on Friday because of a power cut.", rowText(list, 0));
        assertEquals("4", ((TextView) messages.findViewById(R.id.message_badge)).getText().toString());

        // tap the unread like message (article 1002): read, and its article opens
        row(list, 2).findViewById(R.id.linearLayout).performClick();
        // The badge dropping from 4 to 3 shows the message was marked read.
        waitUntil(() -> "3".equals(((TextView) messages.findViewById(R.id.message_badge)).getText().toString()));
        Intent article = shadowOf(messages).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("1002", article.getStringExtra("ArticleId"));
        // mark the read spring-party message unread, delete the newest (unread) one
        row(list, 1).findViewById(R.id.mark_button).performClick();
        waitUntil(() -> "4".equals(((TextView) messages.findViewById(R.id.message_badge)).getText().toString()));
        row(list, 0).findViewById(R.id.delete_button).performClick();
        waitUntil(() -> "3".equals(((TextView) messages.findViewById(R.id.message_badge)).getText().toString()));
        main.resume();
        // MainActivity's badge picks up the new count only after the resume.
        assertEquals("3", badge.getText().toString());

        // the next load shows the server's state: five messages, the spring party unread, the like read
        main.pause();
        MessagesActivity reloaded = openMessages(main);
        RecyclerView list2 = reloaded.findViewById(R.id.messages_list);
        // The reload comes from the server, so the deletion and both mark changes must have
        // reached it.
        assertEquals(5, list2.getAdapter().getItemCount());
        assertEquals("Tickets for the spring party are now available.", rowText(list2, 0));
        // The button names the action it would take, so "Mark as read" appears on an unread
        // message.
        assertEquals("Mark as read", ((TextView) row(list2, 0).findViewById(R.id.mark_button)).getText().toString());
        assertEquals("Mark as unread", ((TextView) row(list2, 1).findViewById(R.id.mark_button)).getText().toString());

        // read all, after its confirmation
        reloaded.findViewById(R.id.messages_read_all).performClick();
        // The read-all button opens a confirmation first. The latest dialog is that confirmation,
        // and its positive button sends the request.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The badge is hidden rather than showing 0 once nothing is unread.
        waitUntil(() -> reloaded.findViewById(R.id.message_badge).getVisibility() == View.GONE);
        main.resume();
        assertEquals(View.GONE, badge.getVisibility());
        main.pause();
        RecyclerView list3 = openMessages(main).findViewById(R.id.messages_list);
        // After read all, each of the five rows offers only "Mark as unread".
        for (int i = 0; i < 5; i++) {
            assertEquals("Mark as unread", ((TextView) row(list3, i).findViewById(R.id.mark_button)).getText().toString());
        }
    }

    @Test
    public void pushAddsTheMessageAndItsNotificationOpensThatArticle() throws Exception {
        ActivityController<MainActivity> main = loggedIn("anna.keller@daldanix.example");
        TextView badge = main.get().findViewById(R.id.numberOfUnreadNotif);
        // setupService creates the service and runs its onCreate, as the system would before
        // delivering a message.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

        // Arguments are the text, the article id, the message id and the notification id, which
        // become the "msg", "ai", "mi" and "ni" data keys.
        service.onMessageReceived(push("Town hall recap is online", "1004", "9901", "71"));
        service.onMessageReceived(push("Hackathon winners announced", "1011", "9902", "72"));
        idle();
        // Four unread plus the two pushes gives 6.
        assertEquals("6", badge.getText().toString());
        assertEquals(8, AppCache.getInstance().getLoginData().getMessages().length);

        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are looked up by the "ni" value of each push, 71 and 72.
        Notification first = shadowOf(nm).getNotification(71);
        Notification second = shadowOf(nm).getNotification(72);
        assertEquals("Town hall recap is online", shadowOf(first).getContentText().toString());
        // getSavedIntent gives the intent that the notification's PendingIntent will start when
        // tapped.
        Intent opensFirst = shadowOf(first.contentIntent).getSavedIntent();
        Intent opensSecond = shadowOf(second.contentIntent).getSavedIntent();
        assertEquals(ArticleActivity.class.getName(), opensFirst.getComponent().getClassName());
        assertEquals("1004", opensFirst.getStringExtra("ArticleId"));
        assertEquals("1011", opensSecond.getStringExtra("ArticleId"));
        // a later message with the same ni replaces that notification, and a tap opens its own article
        service.onMessageReceived(push("Hackathon photos added", "1030", "9904", "72"));
        assertEquals("1030", shadowOf(shadowOf(nm).getNotification(72).contentIntent).getSavedIntent().getStringExtra("ArticleId"));

        // an open messages list takes the pushed message
        main.pause();
        MessagesActivity messages = openMessages(main);
        // The push arrives while MessagesActivity is on screen.
        service.onMessageReceived(push("Berlin moves up", "1030", "9903", "73"));
        RecyclerView list = messages.findViewById(R.id.messages_list);
        // Matching the cached count and showing the new text proves that the open list reloaded
        // from the cache.
        waitUntil(() -> list.getAdapter().getItemCount() == AppCache.getInstance().getLoginData().getMessages().length
            && texts(list).contains("Berlin moves up"));
    }

    @Test
    public void storyIsLikedOnTheServerAndMarkedSeen() throws Exception {
        // opened with no highlight fetched yet and none in the login data, the story just closes
        java.lang.reflect.Field fetched = HighlightsManager.class.getDeclaredField("highlights");
        fetched.setAccessible(true);
        fetched.set(null, null);
        assertTrue(Robolectric.buildActivity(StoryActivity.class).setup().get().isFinishing());

        ActivityController<MainActivity> main = loggedIn("anna.keller@daldanix.example");
        View spinner = main.get().findViewById(R.id.iconHighlightsOn);
        // The highlights button animates while a highlight is pending.
        waitUntil(() -> spinner.getAnimation() != null);
        assertEquals(1, HighlightsManager.INSTANCE.hasPendingHighlight());
        // a slide of another type (a video) after the first: the carousel shows the image slides
        HighlightSlide video = new HighlightSlide();
        video.setType(2);
        HighlightsManager.INSTANCE.getStaleHighlights()[0].getContent().add(1, video);
        // from here frames (and so the slide timer's clock) move only when the test moves the clock
        ShadowChoreographer.setPaused(true);

        main.pause();
        main.get().findViewById(R.id.iconHighlights).performClick();
        // The story is built from the intent that the highlights click queued on MainActivity.
        ActivityController<StoryActivity> story = Robolectric.buildActivity(StoryActivity.class, next(main.get())).setup();
        StoryActivity s = story.get();
        assertEquals("This week", ((TextView) s.findViewById(R.id.story_title)).getText().toString());
        assertEquals(2, ((LinearLayout) s.findViewById(R.id.page_pips)).getChildCount());
        assertEquals("Town hall recap", slideText(s));
        assertEquals("2", ((TextView) s.findViewById(R.id.story_slide_label_likes)).getText().toString());

        // slides advance by the configured 5 s, and next/prev move by hand (each slide shows its own likes)
        TextView likes = s.findViewById(R.id.story_slide_label_likes);
        story.pause().resume(); // the timer stops on a pause and runs again on the resume
        // Advancing the paused clock by the 5 s slide time moves the carousel from the first slide
        // (2 likes) to the next (0 likes). Next then reaches a slide with 1 like, and two prevs go
        // back to the first slide with 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("0", likes.getText().toString());
        s.findViewById(R.id.story_tap_next).performClick();
        assertEquals("1", likes.getText().toString());
        s.findViewById(R.id.story_tap_prev).performClick();
        s.findViewById(R.id.story_tap_prev).performClick();
        assertEquals("2", likes.getText().toString());

        // The count changes from 2 to 3 only once the like request has been answered.
        s.findViewById(R.id.story_slide_button_like).performClick();
        waitUntil(() -> "3".equals(((TextView) s.findViewById(R.id.story_slide_label_likes)).getText().toString()));

        // closed: its timer stops, so no story opens by itself later
        s.findViewById(R.id.story_button_close).performClick();
        assertTrue(s.isFinishing());
        // The lifecycle is driven to destroy, and 60 s are then idled. Any timer left running
        // would have started another story in that time.
        story.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Drains every intent the story started, and none may be another StoryActivity.
        for (Intent started; (started = shadowOf(s).getNextStartedActivity()) != null; ) {
            assertFalse(StoryActivity.class.getName().equals(started.getComponent().getClassName()));
        }

        // seen: the button stops spinning; the like came back from the server
        main.resume();
        waitUntil(() -> spinner.getAnimation() == null);
        // After the story is seen, the pending state reads 2 instead of the earlier 1.
        assertEquals(2, HighlightsManager.INSTANCE.hasPendingHighlight());
        main.pause();
        // Built without an intent, the story reads the highlights the manager fetched again, so it
        // shows the server's count of 3.
        StoryActivity again = Robolectric.buildActivity(StoryActivity.class).setup().get();
        assertEquals("3", ((TextView) again.findViewById(R.id.story_slide_label_likes)).getText().toString());
    }

    @Test
    public void webPagesOpenAfterLoginAndForAWebTabAndReturnAChannelThatMainOpens() throws Exception {
        // web mode: the login screen hands over to the user's web page, with the tokens in its URL
        PPGLoginActivity login = signIn("hana.sato@daldanix.example");
        // For a user in web mode, the login screen finishes and starts PPGWebView instead of
        // MainActivity.
        Intent portal = LoginJobTest.started(login, PPGWebView.class);
        assertTrue(login.isFinishing());
        assertEquals(withTokens("http://127.0.0.1:8790/web/portal"), portal.getStringExtra("Url"));
        // The web screen must load exactly the URL, including the tokens, that it was given in
        // "Url".
        assertEquals(portal.getStringExtra("Url"), shadowOf(webView(Robolectric.buildActivity(PPGWebView.class, portal).setup().get())).getLastLoadedUrl());

        ActivityController<MainActivity> main = loggedIn("olga.weiss@daldanix.example");
        // MainActivity starts the welcome page for a result, so the intent is read from the
        // for-result queue.
        Intent web = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(PPGWebView.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8790/web/welcome", web.getStringExtra("Url"));

        PPGWebView page = Robolectric.buildActivity(PPGWebView.class, web).setup().get();
        WebView view = webView(page);
        assertEquals("http://127.0.0.1:8790/web/welcome", shadowOf(view).getLastLoadedUrl());
        // the page asks for the Demos channel: it comes back to MainActivity, which selects its tab
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "local://here?cid=230"));
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals("230", shadowOf(page).getResultIntent().getStringExtra("channel_id"));
        // Delivers the page's result to MainActivity as the system would when the page closes.
        shadowOf(main.get()).receiveResult(web, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        idle();
        TabLayout tabs = main.get().findViewById(R.id.tab_layout);
        // The tab's custom view holds its label under the title id taken from androidx.media's R.
        TextView selected = tabs.getTabAt(tabs.getSelectedTabPosition()).getCustomView().findViewById(androidx.media.R.id.title);
        assertEquals("Demos", selected.getText().toString());
        // Demos has a web_url: its tab opens that page, with the tokens in its URL
        Intent demos = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(withTokens("http://127.0.0.1:8790/web/demos"), demos.getStringExtra("Url"));

        // the page asks for an article: MainActivity opens it
        PPGWebView again = Robolectric.buildActivity(PPGWebView.class, demos).setup().get();
        WebView view2 = webView(again);
        // An aid link returns the article id the same way. MainActivity then starts
        // ArticleActivity with it as "ArticleId".
        shadowOf(view2).getWebViewClient().shouldOverrideUrlLoading(view2, "local://here?aid=1049");
        shadowOf(main.get()).receiveResult(demos, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
        Intent article = next(main.get());
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("1049", article.getStringExtra("ArticleId"));
    }

    @Test
    public void consentScreenShowsThePolicyThroughTheDocumentViewerAndItsLinkInApp() throws Exception {
        LoginJobTest.resetStatics();
        // follow steps through the screens the launcher starts until it reaches the given activity
        // class.
        Activity splash = LoginJobTest.follow(Robolectric.buildActivity(LauncherActivity.class).setup().get(), PPGSplash.class);
        ConsentGatewayActivity consent = (ConsentGatewayActivity) LoginJobTest.follow(splash, ConsentGatewayActivity.class);
        String policy = "https://docs.app-host.example/docs/en/Data_Usage_Policy.pdf";

        consent.findViewById(R.id.cgateway_button_policy).performClick();
        WebDocumentActivity document = (WebDocumentActivity) LoginJobTest.follow(consent, WebDocumentActivity.class);
        // The PDF's URL is URL-encoded and embedded as a parameter of a document viewer URL, which
        // the WebDocumentActivity web view loads.
        assertEquals("https://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(policy),
            shadowOf((WebView) document.findViewById(R.id.webView)).getLastLoadedUrl());

        // the policy link in the list of personal data opens in the app's own link screen
        ViewGroup items = consent.findViewById(R.id.cgateway_stack_pii);
        TextView item = null;
        // Walks the children in order until one ends with the policy sentence. The loop has no
        // other bound.
        for (int i = 0; item == null; i++) {
            View v = items.getChildAt(i);
            if (v instanceof TextView && ((TextView) v).getText().toString().endsWith("in the data usage policy.")) item = (TextView) v;
        }
        Spanned text = (Spanned) item.getText();
        // Calls the first clickable span of that text directly, as a tap on the link would.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(item);
        ArticleRelatedLinkViewActivity link = (ArticleRelatedLinkViewActivity) LoginJobTest.follow(consent, ArticleRelatedLinkViewActivity.class);
        assertEquals(policy, shadowOf((WebView) link.findViewById(R.id.articleRelatedLinkWebView)).getLastLoadedUrl());
        // The back button of the link screen finishes it.
        link.findViewById(R.id.goBackButtonImageView).performClick();
        assertTrue(link.isFinishing());
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** Signs in from the login screen on the stand-in's hosted login page, as a user does; returns the login screen. */
    private static PPGLoginActivity signIn(String email) throws Exception {
        LoginJobTest.resetStatics();
        // Puts the launcher at stage 3 before the login screen starts.
        LoginJobTest.setStage(3);
        // Clearing stored tokens means the sign-in has to go through the hosted page instead of
        // reusing a session.
        CognitoSessionManager.getInstance().clearAwsSsoTokens();
        RuntimeEnvironment.getApplication().getSharedPreferences("Beem", Context.MODE_PRIVATE).edit()
            .putBoolean("SEEN_TUTORIAL", true).commit();
        PPGLoginActivity login = Robolectric.buildActivity(PPGLoginActivity.class).setup().get();
        login.findViewById(R.id.login_button).performClick();
        WebView web = login.findViewById(R.id.ppg_login_webview);
        // Returns the redirect URL that the hosted page gives after signing in.
        String redirect = LoginJobTest.signInOnHostedPage(shadowOf(web).getLastLoadedUrl(), email);
        // Passing the redirect to onPageStarted mirrors the web view navigating there. This is
        // where the login screen reads the result and moves on.
        shadowOf(web).getWebViewClient().onPageStarted(web, redirect, null);
        return login;
    }

    /** Signs in and opens MainActivity as the login screen asks. */
    private static ActivityController<MainActivity> loggedIn(String email) throws Exception {
        PPGLoginActivity login = signIn(email);
        ActivityController<MainActivity> main =
            Robolectric.buildActivity(MainActivity.class, LoginJobTest.started(login, MainActivity.class)).setup();
        // Idles once so that work posted while MainActivity was created has run before the test
        // starts.
        idle();
        return main;
    }

    /**
     * Builds the URL the app should open, with the stored access and ID tokens appended as query
     * parameters. It asserts a token exists, so a missing sign-in fails here.
     */
    private static String withTokens(String url) {
        CognitoSessionManager tokens = CognitoSessionManager.getInstance();
        assertNotNull(tokens.retrieveAwsSsoAccessToken());
        return url + "?access_token=" + tokens.retrieveAwsSsoAccessToken() + "&id_token=" + tokens.retrieveAwsSsoIdToken();
    }

    private static WebView webView(PPGWebView page) {
        // The web view has no id and is the first child of the activity's content root.
        return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static MessagesActivity openMessages(ActivityController<MainActivity> main) throws Exception {
        main.get().findViewById(R.id.icon_messages).performClick();
        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class, next(main.get())).setup().get();
        RecyclerView list = messages.findViewById(R.id.messages_list);
        // Waits until the list has rows and the first one has a bound holder, so rows can be read
        // at once.
        waitUntil(() -> list.getAdapter().getItemCount() > 0 && list.findViewHolderForAdapterPosition(0) != null);
        return messages;
    }

    private static Intent next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private static RemoteMessage push(String msg, String ai, String mi, String ni) {
        // The sender string only labels the message, and the test reads only the data pairs.
        return new RemoteMessage.Builder("beem@fcm.googleapis.com")
            .addData("msg", msg).addData("ai", ai).addData("mi", mi).addData("ni", ni).build();
    }

    private static View row(RecyclerView list, int position) {
        // Measures and lays out the list in a 480 by 4000 pixel box. Without a window there is no
        // layout pass, so this makes enough rows bind for findViewHolderForAdapterPosition to
        // return a holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.message_text)).getText().toString();
    }

    private static String texts(RecyclerView list) {
        StringBuilder out = new StringBuilder();
        // Reads every row in adapter order through rowText, joined with " | ".
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) out.append(rowText(list, i)).append(" | ");
        return out.toString();
    }

    private static String slideText(StoryActivity story) {
        TextSwitcher switcher = story.findViewById(R.id.story_slide_text);
        // The switcher shows one of its two text views at a time, and getCurrentView gives the one
        // on screen.
        return ((TextView) switcher.getCurrentView()).getText().toString().trim();
    }

    /** Runs what is due on the main looper; with paused frames, moves the clock one frame so the next one draws. */
    private static void idle() {
        if (ShadowChoreographer.isPaused()) {
            // 16 ms is about one frame at 60 frames per second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        } else {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void waitUntil(BooleanSupplier condition) throws Exception {
        // 1200 rounds with 50 ms sleeps give up after about 60 s. The final assertion checks the
        // condition once more after the last sleep.
        for (int i = 0; i < 1200; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
