/*
 * Runs the logged-in app end to end under Robolectric against the StubServer data. Each test logs
 * in through the login screen, starts MainActivity from the intent that login emits, and waits for
 * the home feed. It then exercises feed paging and refresh, a network switch, upvotes, tab
 * swiping, search and the promotion pop-ups. The helpers share one polling pattern: run the main
 * looper, test a condition, sleep, and repeat, so that background requests can reach the views.
 * The tests rely on the server's fixed data, such as 21 first-page cells and the tab names, and on
 * the AppCache and AppSettings singletons that each login resets first.
 */
package com.daldanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.daldanix.beem.PromotionActivity;
import com.daldanix.beem.PromotionsActivity;
import com.daldanix.beem.R;
import com.daldanix.core.pages.SearchPageFragment;
import com.daldanix.core.views.HomePageFragment;
import com.google.android.material.tabs.TabLayout;
import java.util.ArrayList;
import java.util.List;
import com.daldanix.beem.asynch.tasks.LoginTask;
import com.daldanix.beem.commons.AppCache;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.core.MainActivity;
import com.daldanix.core.json.Config;
import com.daldanix.base.ReturnBlock;
import com.daldanix.beem.connection.BeemTemplate;
import com.daldanix.stubserver.StubServer;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import org.json.JSONObject;
import com.daldanix.login.Launcher;
import com.daldanix.login.PPGLoginActivity;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 8: the main screen, the home feed, search and promotions, through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainJobTest extends StandInServerTest {

    static final String ANNA = "anna.keller@daldanix.example";

    /** Logs in as the login screen does after Cognito (LoginTask with the stored e-mail) and starts MainActivity as Launcher does. */
    static MainActivity loginAndStartMain(String email) throws Exception {
        // Clearing the cached login data means the login task starts with no session left over
        // from an earlier test.
        AppCache.getInstance().setLoginData(null);
        // LoginTask reads the address to log in with from the settings, so it has to be stored
        // before the task runs.
        AppSettings.setUserEmail(email);
        // Marks the tutorial as seen in the "Beem" preferences so the login flow treats that step
        // as done. commit() writes at once, so the value is present before the login activity
        // reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("Beem", Context.MODE_PRIVATE).edit()
                .putBoolean("SEEN_TUTORIAL", true).commit();
        PPGLoginActivity login = Robolectric.buildActivity(PPGLoginActivity.class).setup().get();
        // the launcher is at the login stage (3) when the login screen logs in
        Launcher.getInstance().reset(login);
        // Drains the start intents that the setup and reset queued on the activity and on the
        // application. After this, the next getNextStartedActivity returns only what the login
        // itself starts.
        shadowOf(login).getNextStartedActivity();
        shadowOf(login.getApplication()).getNextStartedActivity();
        // Spins until Launcher reports the login screen as its next stage. The loop has no timeout
        // and does not idle the looper.
        while (Launcher.getInstance().getNextActivity() != PPGLoginActivity.class) { }
        LoginTask.Execute(login);
        // A one-element array lets the lambda store the intent it found, because captured locals
        // must be effectively final.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // Building MainActivity from the login's own intent hands it the same extras that the
        // login screen set.
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
    }

    /**
     * Same polling with an empty state message on timeout.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, () -> "");
    }

    /**
     * Each round runs what is due on the main looper and then tests the condition. With 200 rounds
     * and 50 ms sleeps, it gives up after about 10 s of sleeping and fails with the text that
     * state supplies, to show what the screen held.
     */
    static void waitFor(BooleanSupplier condition, java.util.function.Supplier<String> state) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            // Idling first lets callbacks posted by background requests update the views before
            // the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out; " + state.get());
    }

    /** The fragment shown in a page of the main pager, or in the search results, found by its view. */
    static <T extends Fragment> T fragment(MainActivity main, Class<T> cls, int index) {
        // Matches are kept in the order of the fragment manager's list, so the index refers to
        // that order.
        List<T> found = new ArrayList<>();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) found.add(cls.cast(f));
        }
        // A negative index counts from the end. With three matches, -1 gives found.size() - 1 = 2,
        // the last one. Fewer matches than asked for throw IndexOutOfBoundsException.
        return found.get(index < 0 ? found.size() + index : index);
    }

    static RecyclerView articles(Fragment page) {
        // Needs the fragment's view to exist already. The list id is used as declared in the
        // resources.
        return page.getView().findViewById(R.id.articeList);
    }

    static String texts(View view) {
        // Joins every text that StartApp.texts collects with " | ", so an assertion can search one
        // string.
        return String.join(" | ", StartApp.texts(view));
    }

    static MainActivity mainWithFeed() throws Exception {
        MainActivity main = loginAndStartMain(ANNA);
        RecyclerView[] feed = new RecyclerView[1];
        // The fragment count is checked first because fragment() would throw on an empty list
        // while MainActivity is still adding its pages. The feed counts as loaded once the adapter
        // holds any cell.
        waitFor(() -> main.getSupportFragmentManager().getFragments().size() > 0
                && (feed[0] = articles(fragment(main, HomePageFragment.class, 0))).getAdapter().getItemCount() > 0);
        return main;
    }

    @Test
    public void feedPagesAndRefreshes() throws Exception {
        MainActivity main = mainWithFeed();
        HomePageFragment home = fragment(main, HomePageFragment.class, 0);
        RecyclerView feed = articles(home);
        // the promotion banner and 20 articles of "All News"
        assertEquals(21, feed.getAdapter().getItemCount());
        // The message argument prints all feed texts if the banner text is missing.
        assertTrue(texts(feed), texts(feed).contains("The new Beem is here"));

        // Scrolling to the last cell, index 20 of 21, asks the feed for its next page, so the
        // count rises above 21.
        feed.scrollToPosition(20);
        waitFor(() -> feed.getAdapter().getItemCount() > 21);
        int paged = feed.getAdapter().getItemCount();

        // a pull-to-refresh starts at the top; at the bottom the rebound last row would page on
        feed.scrollToPosition(0);
        // Lets the scroll to the top settle before the refresh is started.
        shadowOf(Looper.getMainLooper()).idle();
        // Calls the refresh listener directly, as a pull gesture would.
        home.onRefresh();
        // A refresh replaces the paged list with the first page again, so the count drops back to
        // 21.
        waitFor(() -> feed.getAdapter().getItemCount() == 21);
        assertTrue(paged > 21);
        assertTrue(texts(feed), texts(feed).contains("The new Beem is here"));

        // a pull-to-refresh whose request fails stops its spinner
        SwipeRefreshLayout pull = home.getView().findViewById(R.id.swipeRefreshLayout);
        // With the server stopped, the refresh request fails.
        StubServer.stop();
        // The spinner is switched on by hand because onRefresh is called without a gesture. The
        // wait then shows that the failure path turns it off.
        pull.setRefreshing(true);
        home.onRefresh();
        waitFor(() -> !pull.isRefreshing());
    }

    @Test
    public void aNetworkSwitchRebuildsTheTabPages() throws Exception {
        MainActivity main = mainWithFeed();
        ViewPager pager = main.findViewById(R.id.pager);
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        boolean[] switched = {false};
        // Asks the server to switch the user to network 2. The flag records that the callback's
        // success ran.
        BeemTemplate.getInstance().switchNetwork(2L, new ReturnBlock() {
            @Override
            public void success(Object result) {
                switched[0] = true;
            }
        });
        waitFor(() -> switched[0]);
        // The tab pages are rebuilt only when a login runs after the switch.
        LoginTask.Execute(main); // the login a return to the app runs
        waitFor(() -> tabs.getTabCount() == 3); // Home, Demos, Search
        // the second page now shows Demos, not the Sites page of the other network
        HomePageFragment demos = (HomePageFragment) pager.getAdapter().instantiateItem(pager, 1);
        // On timeout, the state supplier prints the texts the page did show.
        waitFor(() -> texts(articles(demos)).contains("Demo: sensor board live data"), () -> texts(articles(demos)));
    }

    @Test
    public void mapLocationsKeepTheirAccents() throws Exception {
        // the map tab (off in this build) loads its markers with Config.DownloadJson
        String url = RuntimeEnvironment.getApplication().getString(R.string.assets_live_url) + "map_locations.json";
        JSONObject[] got = new JSONObject[1];
        new Config.DownloadJson(new Config.DownloadJsonDelegate() {
            @Override
            protected void onFinish(JSONObject result) {
                got[0] = result;
            }
        }).execute(url);
        waitFor(() -> got[0] != null);
        assertTrue(got[0].toString(), got[0].getJSONArray("Items").toString().contains("\"City\":\"D\u00fcsseldorf\""));
    }

    @Test
    public void upvoteChangesTheCountOnTheServer() throws Exception {
        MainActivity main = mainWithFeed();
        HomePageFragment home = fragment(main, HomePageFragment.class, 0);
        RecyclerView feed = articles(home);
        // Position 1 is the first article, since position 0 holds the promotion banner.
        int before = likes(feed);
        feed.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.upvote).performClick();
        // likes returns -1 while the counter is hidden during the vote, so the wait requires a
        // visible count that differs from the starting one.
        waitFor(() -> likes(feed) >= 0 && likes(feed) != before);
        int after = likes(feed);
        // The absolute difference accepts either a vote added or a vote removed. For example, 5
        // becoming 6 or 4 both give 1.
        assertEquals(1, Math.abs(after - before));

        // a refresh reads the count back from the server
        home.onRefresh();
        // Waiting for 21 cells means the refreshed first page has replaced the old one. The idle
        // then binds the rows before the count is read.
        waitFor(() -> feed.getAdapter().getItemCount() == 21);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(after, likes(feed));
    }

    /** The like count the second cell shows (the first is the promotion banner); -1 while the vote is under way. */
    static int likes(RecyclerView feed) {
        shadowOf(Looper.getMainLooper()).idle();
        TextView likes = feed.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_like);
        // A hidden counter returns -1, and an empty text counts as 0. Otherwise the trimmed text
        // is parsed as a number.
        if (likes.getVisibility() != View.VISIBLE) return -1;
        String t = likes.getText().toString().trim();
        return t.isEmpty() ? 0 : Integer.parseInt(t);
    }

    @Test
    public void swipingSelectsTheTabAndBackReturnsHome() throws Exception {
        MainActivity main = mainWithFeed();
        ViewPager pager = main.findViewById(R.id.pager);
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // Home, the tab-bar channels Sites and Videos, Search
        assertEquals(4, tabs.getTabCount());

        // Only the pager is moved, so the tab selection shown next must follow the page.
        pager.setCurrentItem(1); // where a swipe to the left ends
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tabs.getSelectedTabPosition());

        // the Sites page lists its own subchannels and shows its own articles
        HomePageFragment sites = fragment(main, HomePageFragment.class, 1);
        RecyclerView strip = sites.getView().findViewById(R.id.channelList);
        waitFor(() -> articles(sites).getAdapter().getItemCount() > 0);
        // The channel strip must name both subchannels of Sites and not the home feed's "All
        // News".
        assertTrue(texts(strip), texts(strip).contains("Berlin") && texts(strip).contains("Lyon"));
        assertTrue(texts(strip), !texts(strip).contains("All News"));
        // Only the rows currently laid out as children are checked. Each must belong to one of the
        // two subchannels.
        for (int i = 0; i < articles(sites).getChildCount(); i++) {
            String channel = ((TextView) articles(sites).getChildAt(i).findViewById(R.id.channel_title)).getText().toString();
            assertTrue(channel, channel.equals("Berlin") || channel.equals("Lyon"));
        }

        // Back pressed on a tab other than the first returns both the tabs and the pager to
        // position 0.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, tabs.getSelectedTabPosition());
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void searchesByTextAndByHashtag() throws Exception {
        MainActivity main = mainWithFeed();
        ViewPager pager = main.findViewById(R.id.pager);
        // Search is the last page of the pager.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        SearchPageFragment search = fragment(main, SearchPageFragment.class, 0);
        EditText field = search.getView().findViewById(R.id.edittext_search);

        field.setText("sustainability");
        // Sends the keyboard's search action, which the field's editor listener handles as a
        // submitted query.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> results(main).contains("Our new sustainability goals"), () -> results(main));

        field.setText("#welcome");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> results(main).contains("Welcome to our new company news app"), () -> results(main));
        // The hashtag search must replace the earlier results, not add to them.
        assertTrue(results(main), !results(main).contains("sustainability"));
    }

    /** The texts of every cell of the search results, scrolling through them. */
    static String results(MainActivity main) {
        // The search results are shown in the last HomePageFragment in the manager's list, hence
        // index -1.
        HomePageFragment page = fragment(main, HomePageFragment.class, -1);
        // Returns an empty string while the results page has no view yet, so the wait keeps
        // polling.
        if (page.getView() == null) return "";
        RecyclerView list = articles(page);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // RecyclerView binds only rows near the visible area, so each position is scrolled to
            // and idled before its holder is read. A position that still has no holder is skipped.
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder cell = list.findViewHolderForAdapterPosition(i);
            if (cell != null) out.append(texts(cell.itemView)).append(" || ");
        }
        return out.toString();
    }

    @Test
    public void promotionsMarkedReadAreSeenAtTheNextLogin() throws Exception {
        MainActivity main = loginAndStartMain(ANNA);
        // At login, unseen promotions make MainActivity start PromotionsActivity first.
        Intent shown = shadowOf(main).getNextStartedActivity();
        assertEquals(PromotionsActivity.class.getName(), shown.getComponent().getClassName());
        PromotionsActivity promotions = Robolectric.buildActivity(PromotionsActivity.class, shown).setup().get();
        WebView page = promotions.findViewById(R.id.promo_webview);
        // the page's "mark as read and close" link, once for each unseen promotion
        while (!promotions.isFinishing()) {
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "beem://popover?mark_as_read=1&close=1");
        }
        // an article link in the promotion page opens the article
        PromotionActivity promotion = Robolectric.buildActivity(PromotionActivity.class).setup().get();
        WebView promo = promotion.findViewById(R.id.promo_webview);
        shadowOf(promo).getWebViewClient().shouldOverrideUrlLoading(promo, "beem://article?article_id=1001");
        // The article link starts an activity carrying that article's id as the "ArticleId" extra.
        assertEquals("1001", shadowOf(promotion.getApplication()).getNextStartedActivity().getStringExtra("ArticleId"));
        Thread.sleep(1000);

        // The second login reloads the login data, which must now report every promotion as seen.
        main = loginAndStartMain(ANNA);
        assertTrue(!AppCache.getInstance().getLoginData().hasAnUnseenPromotion());
        Intent next = shadowOf(main).getNextStartedActivity();
        // A null intent means nothing was started, which also passes.
        assertTrue(next == null || !next.getComponent().getClassName().contains("Promotion"));
    }
}
