/*
 * Hosts the main tabbed screen: a ViewPager filled by PagerAdapter, kept in step with a TabLayout
 * whose custom tab views are built from the root channels. onCreate wires the header buttons,
 * pager and tabs, may open a web page named in the cached login data, and prepares the first-run
 * coach marks and promotions. onResume either starts a login task or refreshes the UI once when
 * the static UI_NEEDS_UPDATE flag is set, and registers two local broadcast receivers that onPause
 * unregisters. Navigation requests come from pages, broadcasts, activity results and the static
 * GOTO_CHANNEL field, and are routed through gotoChannel or gotoHashtag to a pager page. Coach
 * marks are shown one at a time, each dismissal advancing an index until the list is used up and
 * the tutorial flag is stored.
 */
package com.daldanix.core;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.swiftkey.cornedbeef.BeemBubbleCoachMark;
import com.swiftkey.cornedbeef.CoachMark;
import com.daldanix.TestScreen;
import com.daldanix.beem.ArticleActivity;
import com.daldanix.beem.BeemApplication;
import com.daldanix.beem.PromotionActivity;
import com.daldanix.beem.PromotionsActivity;
import com.daldanix.beem.R;
import com.daldanix.beem.asynch.tasks.LoginTask;
import com.daldanix.beem.base.AbstractActivity;
import com.daldanix.beem.commons.AppCache;
import com.daldanix.beem.model.darkside.Highlight;
import com.daldanix.beem.model.darkside.LoginData;
import com.daldanix.beem.model.darkside.Promotion;
import com.daldanix.beem.model.darkside.Thumbnail;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.beem.utils.AppImageFetcher;
import com.daldanix.channels.Channel;
import com.daldanix.channels.ChannelManager;
import com.daldanix.compose.ComposeMediaActivity;
import com.daldanix.core.pages.PageFragment;
import com.daldanix.core.views.PagerAdapter;
import com.daldanix.login.CognitoSessionManager;
import com.daldanix.notifications.MessagesActivity;
import com.daldanix.story.HighlightsManager;
import com.daldanix.story.StoryActivity;

import java.util.ArrayList;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * MainActivity - This is the main tabbed pager
 */
public class MainActivity extends AbstractActivity implements CoachMark.OnDismissListener, PageFragment.ChannelRequestListener {
    TextView labelUnreadNotifs;
    TextView labelCompose;
    TextView editProfileCog;
    ImageView icon_messages;
    ImageView imageProfile;
    ViewPager viewPager;
    PagerAdapter adapter;
    TabLayout tabLayout;
    /**
     * Coach marks built once in onCreate and shown in list order; the list is cleared after the
     * last one, so later showCoachMarks calls return early.
     */
    ArrayList<CoachMark> coachMarks;
    /**
     * Index of the coach mark to show next; reset to 0 in prepareCoachMarks and advanced in
     * onDismiss.
     */
    int currentCoachMarkIndex;

    /**
     * Request code for the web view activity; onActivityResult reads channel_id and article_id
     * from its result.
     */
    static public final int WEBVIEW_CLOSED = 43119;

    /**
     * Set in onCreate and consumed in onResume, so updateUIWithData runs once there while login
     * data is present; being static, it is shared by every instance of this activity.
     */
    static public boolean UI_NEEDS_UPDATE = false;
    /**
     * Static hand-off of the hashtag chosen in gotoHashtag; it is set before the pager moves to
     * the last page.
     */
    static public String SearchTerm;
    /**
     * Channel id to open on the next onResume; it is cleared after use, so it applies only once.
     */
    static public String GOTO_CHANNEL;
    
    /**
     * Recounts unread messages on each MESSAGE_RECIEVED local broadcast; it is registered only
     * between onResume and onPause.
     */
    private BroadcastReceiver m_messageReceived = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkNumberOfUnreadMessages();
            }
        };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        // Both highlights icons open the story screen; setupHighlightButton decides whether they
        // are visible.
        findViewById(R.id.iconHighlights).setOnClickListener(this::onTapHighlights);
        findViewById(R.id.iconHighlightsOn).setOnClickListener(this::onTapHighlights);

        // Tapping the unread count badge does the same as tapping the messages icon.
        findViewById(R.id.icon_messages).setOnClickListener(this::onTapMessages);
        findViewById(R.id.numberOfUnreadNotif).setOnClickListener(this::onTapMessages);
        findViewById(R.id.labelCompose).setOnClickListener(this::onTapCompose);
        findViewById(R.id.editProfileAvatar).setOnClickListener(this::onTapAvatar);
        findViewById(R.id.editProfileCog).setOnClickListener(this::onTapAvatar);
        
        // Makes the next onResume rebuild the tabs, logo and avatar from the cached login data.
        UI_NEEDS_UPDATE = true;

        labelCompose = (TextView) findViewById(R.id.labelCompose);
        icon_messages = (ImageView) findViewById(R.id.icon_messages);
        imageProfile = (ImageView) findViewById(R.id.editProfileAvatar);
        editProfileCog = (TextView) findViewById(R.id.editProfileCog);
        labelUnreadNotifs = (TextView) findViewById(R.id.numberOfUnreadNotif);
        // The icon font draws glyphs in the compose label and the settings cog TextViews.
        Typeface myFont = BeemFont.INSTANCE.fontello();
        labelCompose.setTypeface(myFont);
        editProfileCog.setTypeface(myFont);

        viewPager = (ViewPager) findViewById(R.id.pager);
        // The adapter is attached before any tabs exist; updateUITabPages later gives it channels
        // and creates one tab per page.
        adapter = new PagerAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Subclassing the TabLayout listener keeps the tab strip in step with swipes, while
        // onPageSelected adds the search-page hints.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);

                    // Each time the search page is selected, two hints are chained: the channels
                    // button first, then the search button once the first is dismissed.
                    if (position == PagerAdapter.POSITION_SEARCH) {

                        // let's show a coach mark here
                        ImageView channelsButton = (ImageView)findViewById(R.id.channels_button);
                        CoachMark coachMark = new BeemBubbleCoachMark.BubbleCoachMarkBuilder(MainActivity.this, channelsButton, getString(R.string.coach_mark_search_filter))
                                .setAnimation(3)
                                .setTimeout(0)
                                .setOnDismissListener( () -> {

                                    ImageView searchButton = (ImageView)findViewById(R.id.search_button);
                                    CoachMark searchCoachMark = new BeemBubbleCoachMark.BubbleCoachMarkBuilder(MainActivity.this, searchButton, getString(R.string.coach_mark_search_button))
                                            .setAnimation(3)
                                            .setTimeout(0)
                                            .setOnDismissListener(()->{
                                            })
                                            .build();

                                    searchCoachMark.show();

                                })
                                .build();

                            coachMark.show();

                        }
                }
            });

        // Selecting a tab moves the pager and tints the tab with the positive sentiment color;
        // when the tab carries a web link tag, it also opens that page.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                    int color = AppSettings.getSentimentPositiveColor();

                    final View root = tab.getCustomView();
                    if (root != null) {
                        TextView name = root.findViewById(androidx.media.R.id.title);
                        name.setTextColor(color);

                        Object tag = name.getTag();
                        // createTab stores the page's web URL as the title's tag, so only tabs
                        // with a link reach this branch; a null link leaves no String tag.
                        if (tag instanceof String) { // open the tab's web page
                            
                            // Builds P?access_token=A&id_token=B from tag P and the session's
                            // access and id tokens.
                            String idToken = CognitoSessionManager.getInstance().retrieveAwsSsoIdToken();
                            String url = String.format("%s?access_token=%s&id_token=%s",
                                                       tag,
                                                       CognitoSessionManager.getInstance().retrieveAwsSsoAccessToken(),
                                                       idToken);
                            // The web view activity is looked up by name at runtime; if the lookup
                            // throws, the exception is printed and the icon is still tinted below.
                            try {
                                Intent intent = new Intent(MainActivity.this, Class.forName("com.daldanix.PPGWebView"));
                                intent.putExtra("Url", url);
                                startActivityForResult(intent, WEBVIEW_CLOSED);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        ImageView icon = root.findViewById(androidx.media.R.id.icon);
                        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                    }
                }

                // Restores the grey tint on the title and icon that onTabSelected replaced.
                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    final View root = tab.getCustomView();
                    if (root != null) {
                        TextView name = root.findViewById(androidx.media.R.id.title);
                        name.setTextColor(getResources().getColor(R.color.grey_102, null));

                        ImageView icon = root.findViewById(androidx.media.R.id.icon);
                        icon.setColorFilter(getResources().getColor(R.color.grey_102, null), PorterDuff.Mode.SRC_IN);

                    }
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });

        // A URL supplied at login is opened on creation; while that URL is set, onResume also
        // skips the tutorial.
        LoginData loginData = AppCache.getInstance().getLoginData();
        String on_login_url = loginData != null ? loginData.on_login_url : null;
        if (on_login_url != null) {
            try {
                Intent intent = new Intent(this, Class.forName("com.daldanix.PPGWebView"));
                intent.putExtra("Url", on_login_url);
                startActivityForResult(intent, WEBVIEW_CLOSED);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Coach marks are only built here; onResume decides whether to show them.
        setupCoachMarks();
        setupPromotions();
    }

    /**
     * Looks up the channel by id and takes the same path as a page's own channel request.
     */
    public void gotoChannel(String channelId) {
        Channel ch = ChannelManager.getInstance().getChannel(channelId);
        onChannelRequest(ch);
    }

    /**
     * The last pager page is used as the search page, so the term is stored statically and the
     * pager jumps to index count - 1; with 5 pages that is index 4.
     */
    public void gotoHashtag(String searchTerm) {
        SearchTerm = searchTerm;
        PagerAdapter adapter = (PagerAdapter) viewPager.getAdapter();
        if (adapter != null)
            viewPager.setCurrentItem(adapter.getCount() - 1);
    }

    /**
     * Builds the custom tab view. It returns null when the icon URL or title is missing, which
     * leaves the tab without a custom view, so both tab listeners skip its tinting.
     */
    private View createTab(final String iconUrl, String title, final String link, boolean isHome) {
        if (iconUrl == null || title == null)
            return null;

        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout tab = (LinearLayout) inflater.inflate(R.layout.main_tab, null);
        ImageView icon = tab.findViewById(androidx.media.R.id.icon);
        TextView name = tab.findViewById(androidx.media.R.id.title);

        AppImageFetcher.getInstance().loadTransparentIcon(iconUrl, icon, 100);
        name.setText(title);
        // The link tag is what onTabSelected checks to decide whether to open a web page.
        name.setTag(link);
        int color = getResources().getColor(R.color.company_tint_color, null);
        // Only the home tab starts in the company tint; the others start in a fixed opaque grey
        // until a selection retints them.
        name.setTextColor(isHome ? color : 0xFF777777);
        return tab;
    }

    /**
     * Without cached login data a login task is started and onTaskOk fills the UI later; otherwise
     * the refresh runs only when UI_NEEDS_UPDATE is set.
     */
    public void onResume() {
        super.onResume();
        LoginData data = AppCache.getInstance().getLoginData();
        if (data == null)
            LoginTask.Execute(this);
        else {
            if (UI_NEEDS_UPDATE) {
                UI_NEEDS_UPDATE = false;
                updateUIWithData(data);
            }
        }

        // The tutorial shows only while it has not been seen, once login data exists, and not when
        // a login web page was opened in onCreate.
        boolean BeenHere = getPref().getBoolean("SEEN_TUTORIAL", false);
        if (!BeenHere && data != null &&
            data.on_login_url == null) // NO, we have not been here
            showCoachMarks();

        // Highlights are requested on every resume, so the highlights button reflects the latest
        // pending state.
        setupHighlights();
        // Receivers registered here are unregistered in onPause, which ties them to the visible
        // lifetime.
        LocalBroadcastManager.getInstance(this).registerReceiver(m_messageReceived, new IntentFilter("MESSAGE_RECIEVED"));
        // Counts once right away, so the badge is current even before a new broadcast arrives.
        checkNumberOfUnreadMessages();
        LocalBroadcastManager.getInstance(this).registerReceiver(m_switchTab, new IntentFilter("SELECT_TAB"));

        BeemApplication.CheckForUpdate(this);

        // The pending channel is consumed and then cleared, so a later resume does not jump again.
        if (GOTO_CHANNEL != null) {
            gotoChannel(GOTO_CHANNEL);
            GOTO_CHANNEL = null;
        }
    }

    /**
     * An article may return a search term, which opens the search page. The web view may return a
     * channel id, an article id or both, handled in that order.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ArticleActivity.ARTICLE_CLOSED && resultCode == RESULT_OK) {
            String term = data.getStringExtra("SEARCH_TERM");
            if (term != null)
                gotoHashtag(term);
        } else if (requestCode == MainActivity.WEBVIEW_CLOSED && resultCode == RESULT_OK) {
            String channelId = data.getStringExtra("channel_id");
            String articleId = data.getStringExtra("article_id");
            if (channelId != null)
                gotoChannel(channelId);
            if (articleId != null)
                startActivity(new Intent(this, ArticleActivity.class).putExtra("ArticleId", articleId));
        }
    }

    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_messageReceived);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_switchTab);
    }

    /**
     * Back first returns to the first tab. Only from the first tab does it ask to exit; Yes moves
     * the task back, removes it and ends the process.
     */
    @Override
    public void onBackPressed() {
        if (tabLayout.getSelectedTabPosition() != 0) {
            TabLayout.Tab tab = tabLayout.getTabAt(0);
            if (tab != null)
                tab.select();
        } else {
            new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.back_button_will_exit_app))
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {

                            moveTaskToBack(true);
                            finishAndRemoveTask();
                            System.exit(0);
                        }

                    }).setNegativeButton(getResources().getString(R.string.no), null).show();
        }
    }

    /**
     * Refreshes the UI from the cached login data whenever a task reports success; this is how the
     * screen fills in after onResume had to start a login.
     */
    @Override
    public void onTaskOk(Object data) {
        super.onTaskOk(data);
        LoginData d = AppCache.getInstance().getLoginData();
        if (d != null)
            updateUIWithData(d);
    }

    //
    // UI handlers
    //
    public void onTapAvatar(View v) {
        startActivity(new Intent(MainActivity.this, ProfileActivity.class));
    }

    public void onTapHighlights(View v) {
        startActivity(new Intent(MainActivity.this, StoryActivity.class));
    }

    public void onTapCompose(View v) {
        startActivity(new Intent(MainActivity.this, ComposeMediaActivity.class));
    }

    public void onTapMessages(View v) {
        startActivity(new Intent(MainActivity.this, MessagesActivity.class));
    }

    /**
     * The callback passed to the manager only logs the array size, then re-reads the pending state
     * to set up the button.
     */
    void setupHighlights() {
        Function1<Highlight[], Unit> callback = new Function1<Highlight[], Unit>(){

            @Override
            public Unit invoke(Highlight[] highlights) {

                Log.d("Tag","Highlight Size : "+highlights.length);
                setupHighlightButton();
                return null;
            }
        };
        HighlightsManager.INSTANCE.getHighlights(callback);
    }

    /**
     * A status of 0 or less hides both icons; 2 shows them with the static indicator; any other
     * positive value shows them with the spinning, tinted indicator.
     */
    void setupHighlightButton()
    {
        ImageView highlightsOnIcon = (ImageView) findViewById(R.id.iconHighlightsOn);
        ImageView highlightsIcon = (ImageView) findViewById(R.id.iconHighlights);

        int nStatus = HighlightsManager.INSTANCE.hasPendingHighlight();

        if( nStatus > 0){
            highlightsIcon.setVisibility(View.VISIBLE);
            highlightsOnIcon.setVisibility(View.VISIBLE);

            if(nStatus == 2)
                turnHighlightsOff();
            else
                turnHighlightsOn();
        }else {
            highlightsIcon.setVisibility(View.GONE);
            highlightsOnIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Starts an endless clockwise rotation and sets a fresh indicator drawable, tinted with the
     * positive color through SRC_ATOP.
     */
    void turnHighlightsOn() {
        ImageView v = (ImageView) findViewById(R.id.iconHighlightsOn);
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_clockwise);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.RESTART);

        v.startAnimation(anim);

        int positiveColor = AppSettings.getSentimentPositiveColor();
        Drawable myIcon = ContextCompat.getDrawable(this, R.drawable.ui_icon_highlights_indicator);
        PorterDuffColorFilter filter = new PorterDuffColorFilter(positiveColor, PorterDuff.Mode.SRC_ATOP);
        if (myIcon != null) {
            myIcon.setColorFilter(filter);
            v.setImageDrawable(myIcon);
        }
    }

    /**
     * Stops the rotation and resets the image; clearing it to null first drops the tinted drawable
     * that turnHighlightsOn set.
     */
    void turnHighlightsOff() {
        ImageView v = (ImageView) findViewById(R.id.iconHighlightsOn);
        v.clearAnimation();
        v.setImageDrawable(null);
        v.setImageResource(R.drawable.ui_icon_highlights_indicator);
    }

    /**
     * When the list holds an unseen promotion, the promotions screen opens with SHOW_SEEN false.
     * The single promotion field is used only when there is no list, and only for an unseen
     * popover.
     */
    void setupPromotions() {
        LoginData data = AppCache.getInstance().getLoginData();
        if (data != null) {
            if (data.hasAnUnseenPromotion()) {
                Intent intent = new Intent(MainActivity.this,
                                           PromotionsActivity.class);
                intent.putExtra("SHOW_SEEN", false);
                startActivity(intent);
            } else if (data.promotions == null) {
                Promotion promotion = data.promotion;
                if (promotion != null && promotion.getPopover() && !promotion.getSeen()) {
                    startActivity(new Intent(MainActivity.this,
                                             PromotionActivity.class));
                }
            }
        }
    }

    /**
     * Compose is shown only when at least one channel accepts posts; after that the logo, avatar
     * and tabs are rebuilt.
     */
    private void updateUIWithData(LoginData data) {
        ChannelManager cm = ChannelManager.getInstance();
        labelCompose.setVisibility(cm.getPostChannels().size() > 0 ? View.VISIBLE : View.GONE);
        updateUIBrandLogo();
        updateUIProfileImage(data);
        updateUITabPages();
    }

    /**
     * Prefers a bundled top_logo image, checking mipmap and then drawable. getIdentifier returns 0
     * when the image is missing, which falls through to the logo URL from settings.
     */
    private void updateUIBrandLogo() {
        ImageView iv = (ImageView) findViewById(R.id.logoImage);
        if (iv == null)
            return;

        iv.setVisibility(View.VISIBLE);
        int resID = getResources().getIdentifier("top_logo" , "mipmap", getPackageName());
        if (resID <= 0)
            resID = getResources().getIdentifier("top_logo", "drawable", getPackageName());
        if (resID > 0) {
            iv.setImageResource(resID);
        } else {
            String logo_image_url = AppSettings.getLogoImageUrl();
            if (logo_image_url != null) {
                AppImageFetcher.getInstance().loadIcon(logo_image_url, iv);
            }
        }
    }

    /**
     * Only the 100x100 thumbnail is used; without it the avatar keeps its current image.
     */
    private void updateUIProfileImage(LoginData data) {

        ImageView editImage = (ImageView) findViewById(R.id.editProfileAvatar);
        Map<String, Thumbnail> thumbNailMap = (data != null) ? data.getThumbnails() : null;
        if (thumbNailMap != null && thumbNailMap.containsKey("100x100")) {
            Thumbnail thumbNail100 = thumbNailMap.get("100x100");
            String url = thumbNail100.getUrl();
            AppImageFetcher.getInstance().circleImageFetcher.loadImage(url, editImage);
        }
    }

    /**
     * Tabs are removed and recreated from the adapter's pages so the strip matches the new channel
     * list; setChannels runs before getPages is read.
     */
    private void updateUITabPages() {
        ViewPager wrapper = (ViewPager) findViewById(R.id.pager);
        PagerAdapter pager = (PagerAdapter) wrapper.getAdapter();
        if (pager == null)
            return;

        ArrayList<Channel> channels = ChannelManager.getInstance().getRootChannels();
        pager.setChannels(channels);
        tabLayout.setSelectedTabIndicatorColor( AppSettings.getSentimentPositiveColor() );
        tabLayout.removeAllTabs();

        ArrayList<PagerAdapter.PageHolder> pages = pager.getPages();
        // Keeps all pages but the current one alive off screen: 6 pages give a limit of 5. An
        // empty page list gives -1, which ViewPager raises to its minimum of 1.
        wrapper.setOffscreenPageLimit(pages.size() - 1);
        for (PagerAdapter.PageHolder page : pages) {
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setCustomView(createTab(page.getTabIconUrl(), page.getTabTitle(), page.getTabWebUrl(), page.isHome));
            tabLayout.addTab(tab);
        }
    }

    @Override
    public void onChannelRequest(Channel channel) {
        // Only tab bar channels have a page; the index counts the tab bar channels up to and including the requested one
        if (!channel.getInTabBar())
            return;

        // Example: root channels A (in tab bar), B (not) and C (in tab bar); requesting C skips B
        // and gives idx 2. A channel with no match leaves idx at the number of tab bar channels.
        ArrayList<Channel> currChannels = ChannelManager.getInstance().getRootChannels();
        int idx = 0;
        for (Channel ch : currChannels) {
            if (!ch.getInTabBar())
                continue;
            idx++;
            if (channel.getCategoryId().equals(ch.getCategoryId()))
                 break;
        }
        viewPager.setCurrentItem(idx);
    }

    /*
      Coach Marks
     */

    private void setupCoachMarks() {
        // Four hints in display order: a welcome at the center anchor, then messages, compose and
        // profile. The company name replaces [company], with a fixed name used when no company is
        // set.
        TextView composeLabel = (TextView) findViewById(R.id.labelCompose);
        ImageView messagesIcon = (ImageView) findViewById(R.id.icon_messages);
        TextView profileCog = (TextView) findViewById(R.id.editProfileCog);
        View centerAnchor = findViewById(R.id.centerAnchorView);
        String company = AppSettings.getCompany() != null ? AppSettings.getCompany().getCompany_name() : "Beem";
        String firstHint = getResources().getString(R.string.coach_mark_first_hint).replace("[company]", company);
        CoachMarkedItem coachMarks[] = new CoachMarkedItem[]{new CoachMarkedItem(centerAnchor, firstHint),
                                                             new CoachMarkedItem(messagesIcon, getResources().getString(R.string.coach_mark_notification_icon)),
                                                             new CoachMarkedItem(composeLabel, getResources().getString(R.string.coach_mark_create_article_icon)),
                                                             new CoachMarkedItem(profileCog, getResources().getString(R.string.coach_mark_profile_icon))};
        prepareCoachMarks(coachMarks);
    }
    
    /**
     * Builds one bubble per item, and only the center anchor hint is drawn above its anchor. Each
     * bubble reports its dismissal to this activity so the sequence can advance.
     */
    private void prepareCoachMarks(CoachMarkedItem[] coachMarkItems) {

        coachMarks = new ArrayList<>();
        View centerAnchor = findViewById(R.id.centerAnchorView);
        for(CoachMarkedItem coachMarkItem : coachMarkItems) {
            CoachMark coachMark = new BeemBubbleCoachMark.BubbleCoachMarkBuilder(this, coachMarkItem.view, coachMarkItem.hint)
                    .setShowBelowAnchor(coachMarkItem.view != centerAnchor)
                    .setAnimation(3)
                    .setTimeout(0)
                    .setOnDismissListener(this)
                    .build();
            coachMarks.add(coachMark);
        }

        currentCoachMarkIndex = 0;

    }

    /**
     * Returns when there is nothing to show; when the index is already past the end, it only
     * stores the tutorial flag.
     */
    private void showCoachMarks() {
        if(coachMarks == null || coachMarks.size() == 0)
            return;

        if(currentCoachMarkIndex >= coachMarks.size()) {
            markCoachMarksAsSeen();
            return;
        }

        showNextCoachMark();
    }

    private void showNextCoachMark() {

        // Past the last mark the flag is stored and the list cleared, which ends the sequence.
        if(currentCoachMarkIndex >= coachMarks.size()) {
            markCoachMarksAsSeen();
            return;
        }

        final CoachMark coachMark = coachMarks.get(currentCoachMarkIndex);
        // Posting to the root view queues show() on the UI thread, so it runs after the current
        // callback returns.
        final View root = getWindow().getDecorView().getRootView();
           root.post(new Runnable() {
                   @Override
                   public void run() {
                       coachMark.show();
                   }
               });

    }

    /**
     * commit writes synchronously, so the flag is stored before this returns; clearing the list
     * makes later showCoachMarks calls return early.
     */
    private void markCoachMarksAsSeen() {
        SharedPreferences pref = getBaseContext().getSharedPreferences("Beem", Context.MODE_PRIVATE);
        pref.edit().putBoolean("SEEN_TUTORIAL", true).commit();
        coachMarks.clear();
    }

    /**
     * Each dismissal stores the flag and moves to the next mark. After the fourth dismissal the
     * index is 4, equal to the list size, so markCoachMarksAsSeen runs.
     */
    @Override
    public void onDismiss() {
        SharedPreferences pref = getBaseContext().getSharedPreferences("Beem", Context.MODE_PRIVATE);
        pref.edit().putBoolean("SEEN_TUTORIAL", true).commit();
        currentCoachMarkIndex++;
        showNextCoachMark();
    }

    private void setupTestScreen() {
        startActivity(new Intent(MainActivity.this, TestScreen.class));
    }

    /**
     * Counts messages whose read value is 0 as unread: read values 0, 5 and 0 give 2, and a count
     * of 0 hides the badge.
     */
    private void checkNumberOfUnreadMessages()
    {
        LoginData data = AppCache.getInstance().getLoginData();
        int count = 0;
        if (data != null && data.getMessages() != null)
            for (com.daldanix.beem.model.darkside.Message message : data.getMessages())
                if (message.getRead() == 0L)
                    count++;
        labelUnreadNotifs.setText("" + count);
        labelUnreadNotifs.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Pairs an anchor view with its hint text for prepareCoachMarks.
     */
    private class CoachMarkedItem {
        public View view;
        public String hint;

        CoachMarkedItem(View view, String hint) {
            this.view = view;
            this.hint = hint;
        }
    }

    /**
     * Handles SELECT_TAB broadcasts by jumping to the channel named in the channel extra; it is
     * registered from onResume to onPause.
     */
    private BroadcastReceiver m_switchTab = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String channel = intent.getStringExtra("channel");
                gotoChannel(channel);
            }
        };
}
