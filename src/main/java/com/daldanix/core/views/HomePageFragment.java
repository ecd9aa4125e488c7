/*
 * Shows a paged list of articles for one channel or for a search term, with an optional horizontal
 * channel bar above it. Arguments decide whether the bar exists, and setCurrentCategory and
 * setSearchTerm must be called before onCreateView for the first load to use them. loadArticles
 * asks BeemTemplate for a 20-article page at getArticlesOffset, and its callback fills or extends
 * the article adapter after dropping articles from hidden channels. A refresh or a new channel
 * resets the offset to 0, and reaching the end of the list adds 20. The static GOTO_CHANNEL and
 * ChannelManager.CHANNEL_LIST_DIRTY let other screens request changes that take effect on the next
 * resume.
 */
package com.daldanix.core.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daldanix.base.ReturnBlock;
import com.daldanix.beem.ArticleActivity;
import com.daldanix.beem.PromotionActivity;
import com.daldanix.beem.R;
import com.daldanix.beem.adapter.EditChannelsAdapter;
import com.daldanix.beem.base.AbstractActivity;
import com.daldanix.beem.commons.AppCache;
import com.daldanix.beem.connection.BeemTemplate;
import com.daldanix.beem.model.darkside.Article;
import com.daldanix.beem.model.darkside.LoginData;
import com.daldanix.beem.model.darkside.TopArticle;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.beem.utils.AppImageFetcher;
import com.daldanix.channels.Channel;
import com.daldanix.channels.ChannelManager;
import com.daldanix.core.pages.PageFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as delegate for both list adapters and the channel editor, and as the pull-to-refresh
 * listener, so selections, votes, end-of-list events and refreshes all come back to this fragment.
 */
public class HomePageFragment extends PageFragment implements HomePageChannelAdapter.Delegate, HomePageArticleAdapter.Delegate, SwipeRefreshLayout.OnRefreshListener, EditChannelsAdapter.Delegate
{

    ScrollView channel_sets_scroller;
    LinearLayout channel_sets;
    /**
     * These views back a panel for choosing extra channels; onCreateView hides the panel and its
     * button.
     */
    View blackout = null;
    RecyclerView extra_channel_rows = null;
    ExtraChannelRowsAdapter extra_channel_rows_adapter = null;
    View extra_channels_button = null;
    View channel_selection_fragment = null;

    RecyclerView articleRecyclerView;
    RecyclerView.LayoutManager articleRecylerViewLayoutManager;
    HomePageArticleAdapter articleRecyclerViewAdapter;
    public EditChannelsAdapter editChannelsAdapter;

    RecyclerView channelRecyclerView;
    RecyclerView.LayoutManager channelRecylerViewLayoutManager;
    HomePageChannelAdapter channelRecyclerViewAdapter;
    // channel id to select on the next resume
    public static String GOTO_CHANNEL;

    /**
     * Channel whose articles are loaded; it is set only when a load succeeds, so refreshes and
     * further pages reuse the last channel that loaded.
     */
    Channel currentCategory;
    // the tab-bar channel this page shows; null on Home and in search results
    Channel pageChannel;
    /**
     * Whether the extra-channels panel is open; updateChannelTree applies it to the views.
     */
    private boolean showExtraChannels = false;
    RecyclerView channels_recyclerview;
    SwipeRefreshLayout swipeRefreshLayout;
    ImageView extras_icon;
    /**
     * Offset of the next page requested from the server, moved in steps of 20.
     */
    int getArticlesOffset;
    /**
     * Set once a page comes back with fewer than 20 articles; it stops onReachedEnd from asking
     * for more.
     */
    boolean allArticlesAreLoaded;
    TextView refreshMessageLabel;
    RelativeLayout channels_list_header_bar;
    /**
     * Set from the arguments in setArguments; when false, no channel bar adapter is created.
     */
    boolean showChannelBar;

    /**
     * When term is non-null the page shows search results, and filter and search_channels go to
     * the search request.
     */
    String term;
    String filter;
    String search_channels;

    @Override
    public void onResume()
    {
        super.onResume();

        // The flag is cleared only when this page has a bar adapter to refresh, so a page without
        // a channel bar leaves it set for another page.
        if (ChannelManager.CHANNEL_LIST_DIRTY)
        {
            if (channelRecyclerViewAdapter != null)
            {
                ChannelManager.CHANNEL_LIST_DIRTY = false;
                channelRecyclerViewAdapter.refresh();
            }
        }
        // GOTO_CHANNEL is consumed only by a page with a channel bar; selecting goes through the
        // bar adapter, which exists only then.
        if (showChannelBar)
        {
            if (GOTO_CHANNEL != null)
            {
                selectCategory(GOTO_CHANNEL);
                GOTO_CHANNEL = null;
            }
        }
    }


    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // The article adapter's receivers are registered in onCreateView, so they are released
        // here with the view.
        unregisterReceivers();
    }

    public void registerReceivers()
    {
        if (articleRecyclerViewAdapter != null)
        {
            articleRecyclerViewAdapter.registerReceivers();
        }
    }

    public void unregisterReceivers()
    {
        if (articleRecyclerViewAdapter != null)
        {
            articleRecyclerViewAdapter.unregisterReceivers();
        }
    }

    public void setCurrentCategory(Channel current)
    {
        currentCategory = current;
        // The same channel is both loaded first and passed to the channel bar adapter as the
        // page's own channel.
        pageChannel = current;
    }

    public void selectCategory(String category_id)
    {
        channelRecyclerViewAdapter.selectCategory(category_id);
    }

    public void setSearchTerm(String term, String filter, String search_channels)
    {
        this.term = term;
        this.filter = filter;
        this.search_channels = search_channels;
    }

    @Override
    public void setArguments(Bundle args)
    {
        super.setArguments(args);
        // Null arguments show the bar, but arguments without the SHOW_CHANNELS_BAR key hide it,
        // since the default is false.
        if (args != null)
        {
            showChannelBar = args.getBoolean("SHOW_CHANNELS_BAR", false);
        }
        else
        {
            showChannelBar = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            // The id was saved as an int and is turned back into a string for the lookup, for
            // example 42 becomes "42". If no channel was saved, getInt yields 0 and "0" is looked
            // up.
            int ch_id = savedInstanceState.getInt("channel");
            String channelId = "" + ch_id;
            currentCategory = ChannelManager.getInstance().getChannel(channelId);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (currentCategory != null)
        {
            // Only the id is saved; onCreate looks the channel up again through ChannelManager.
            savedInstanceState.putInt("channel", currentCategory.getCategoryId().intValue());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View viewRoot = inflater.inflate(R.layout.home_page_fragment, container, false);

        refreshMessageLabel = (TextView) viewRoot.findViewById(R.id.refreshMessageLabel);
        channels_list_header_bar = (RelativeLayout) viewRoot.findViewById(R.id.channels_list_header_bar);
        if (showChannelBar)
        {
            // The channel bar scrolls horizontally and gets pageChannel so the adapter knows which
            // channel this page belongs to.
            channelRecyclerView = viewRoot.findViewById(com.daldanix.beem.ppg.R.id.channelList);
            channelRecylerViewLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            channelRecyclerView.setLayoutManager(channelRecylerViewLayoutManager);
            channelRecyclerViewAdapter = new HomePageChannelAdapter(getContext(), this, pageChannel);
            channelRecyclerView.setAdapter(channelRecyclerViewAdapter);
            surfaceChannelsBar();
        }
        else
        {
            hideChannelsBar();
        }

        articleRecyclerView = viewRoot.findViewById(R.id.articeList);
        articleRecylerViewLayoutManager = new LinearLayoutManager(getContext());
        articleRecyclerView.setLayoutManager(articleRecylerViewLayoutManager);
        articleRecyclerViewAdapter = new HomePageArticleAdapter(getContext(), this, getFragmentManager());
        articleRecyclerView.setAdapter(articleRecyclerViewAdapter);
        // A fast vertical fling hides or shows the channel bar. Returning false leaves the
        // RecyclerView to perform the fling as usual.
        articleRecyclerView.setOnFlingListener(new RecyclerView.OnFlingListener()
        {
            @Override
            public boolean onFling(int velocityX, int velocityY)
            {
                if (showChannelBar)
                {
                    // Flings at 1800 or below, in either direction, leave the bar as it is. A
                    // positive velocity hides the bar, for example 2500, and a negative one shows
                    // it, for example -2500.
                    if (Math.abs(velocityY) > 1800)
                    {
                        if (velocityY > 0)
                        {
                            hideChannelsBar();
                        }
                        else if (velocityY < 0)
                        {
                            surfaceChannelsBar();
                        }
                    }
                }
                return false;
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) viewRoot.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // A restored channel, or a tab-bar channel's own page, loads straight away. Otherwise the
        // first item in the bar is selected, or the search runs when a term is set.
        if (currentCategory != null)
        {
            loadArticles(currentCategory, true);
        }
        else
        {
            loadFirstArticles();
        }

        // The article adapter now exists, so its receivers can be registered.
        registerReceivers();

        // FIND CHANNEL SELECTION VIEWS //
        channel_selection_fragment = viewRoot.findViewById(R.id.channel_selection_fragment);
        channels_recyclerview = channel_selection_fragment.findViewById(R.id.channels_recyclerview);
        // The adapter is taken from the list inside the inflated selection layout, so it must
        // already be attached there when this runs.
        editChannelsAdapter = (EditChannelsAdapter) channels_recyclerview.getAdapter();
        editChannelsAdapter.setDelegate(this);
        extra_channels_button = viewRoot.findViewById(R.id.extra_channels_button);

        // DISABLE THE EXTRA CHANNELS SELECTOR //
        channel_selection_fragment.setVisibility(View.GONE);
        extra_channels_button.setVisibility(View.GONE);

        return viewRoot;
    }

    @Override
    public void gotoChannel(Channel selected)
    {
        // Position -1 takes the branch of onItemSelected that routes the choice to the tab bar or
        // the channel bar instead of loading articles here.
        onItemSelected(selected, -1);
        showExtraChannels = false;
        updateChannelTree();
    }

    private void createChannelTree(View viewRoot)
    {

// GET THE EXTRAS ICON //
        extras_icon = viewRoot.findViewById(com.daldanix.beem.ppg.R.id.extras_icon);
        // extras_icon is assigned only here, and updateChannelTree tints it.
        AppImageFetcher.getInstance().loadIcon("https://assets.example/dashboard/icons.png", extras_icon, 100);

        updateChannelTree();

        // HANDLE THE BUTTON PRESS //
        extra_channels_button.setOnClickListener(view -> {
            // Each press flips the panel between open and closed.
            showExtraChannels = !showExtraChannels;
            updateChannelTree();
        });
    }

    private void updateChannelTree()
    {
        if (showExtraChannels)
        {
            extra_channels_button.setSelected(true);
            channel_selection_fragment.setVisibility(View.VISIBLE);
            // The open state is shown by the selected button and the icon tinted with the
            // positive-sentiment colour; closing clears the tint.
            extras_icon.setColorFilter(AppSettings.getSentimentPositiveColor(), PorterDuff.Mode.SRC_IN);
        }
        else
        {
            extra_channels_button.setSelected(false);
            channel_selection_fragment.setVisibility(View.GONE);
            extras_icon.clearColorFilter();
        }
    }

    public void surfaceChannelsBar()
    {
        // The bar is shown only on pages that have one, while hideChannelsBar hides it
        // unconditionally, which also covers pages created without a bar.
        if (showChannelBar)
        {
            if (channels_list_header_bar != null)
            {
                channels_list_header_bar.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideChannelsBar()
    {
        if (channels_list_header_bar != null)
        {
            channels_list_header_bar.setVisibility(View.GONE);
        }
    }

    //  SWIPE REFRESH LAYOUT callback. //
    @Override
    public void onRefresh()
    {
        // Refresh can also be triggered from onAttach, and the guard skips it while the fragment
        // is not added.
        if (!isAdded())
        {
            return;
        }
        if (channelRecyclerViewAdapter != null)
        {
            // Each startLoad is matched by finishLoad in both the success and failure callbacks of
            // loadArticles.
            channelRecyclerViewAdapter.startLoad();
        }
        // A refresh reloads from the top, replacing the pages loaded so far.
        getArticlesOffset = 0;
        allArticlesAreLoaded = false;
        loadArticles(currentCategory, false);
    }

    public void scrollToTopOfArticles()
    {
        if (articleRecyclerView == null)
        {
            return;
        }
        // Scrolling goes through the layout manager to jump to the first row without animation.
        articleRecyclerView.getLayoutManager().scrollToPosition(0);
    }

    private void loadFirstArticles()
    {
        if (showChannelBar)
        {
            // With a bar, the first item is selected through the channel adapter. With a search
            // term, loading starts directly, with no channel.
            channelRecyclerViewAdapter.selectItem(0);
        }
        if (term != null)
        {
            loadArticles(null, true);
        }
    }

    public void loadArticles(Channel channel, boolean clear)
    {
        // With neither a channel nor a search term, no request is made and the list is left as it
        // is.
        if (channel == null && term == null)
        {
            return;
        }

        if (clear)
        {
            // Clearing before the request removes the previous channel's rows while the new ones
            // load.
            articleRecyclerViewAdapter.setArticles(null);
        }

        ReturnBlock loadBlock = new ReturnBlock()
        {
            @Override
            public void success(Object articles)
            {
                // The answer may arrive after the fragment was removed, and then nothing is
                // touched.
                if (!isAdded())
                {
                    return;
                }
                if (channel != null)
                {
                    currentCategory = channel;
                    ChannelManager.getInstance().setCurrent(channel);
                }

                // A Boolean result returns before the list, the spinner or the label are updated.
                if (articles instanceof Boolean)
                {
                    return;
                }
                List<Article> list = (List<Article>) articles;
                // The check uses the unfiltered size, so hiding channels does not end paging
                // early. For example, a page at offset 40 that returns 7 articles marks the list
                // complete.
                if (list.size() < 20)
                {
                    allArticlesAreLoaded = true;
                }

                ArrayList<Article> filteredList = getFilteredArticlesByChannelSubscription(list);
                // Later pages are appended and the first page replaces the list, since refresh and
                // channel selection reset the offset to 0.
                if (getArticlesOffset > 0)
                {
                    articleRecyclerViewAdapter.addArticles(filteredList);
                }
                else
                {
                    articleRecyclerViewAdapter.setArticles(filteredList);
                }

                swipeRefreshLayout.setRefreshing(false);

                if (channelRecyclerViewAdapter != null)
                {
                    channelRecyclerViewAdapter.finishLoad();
                }

                // LOADING MESSAGES //
                if (refreshMessageLabel != null)
                {
                    // The label shows "no results" when the adapter's list is empty after the
                    // update, even if the server returned articles that were all hidden.
                    if (articleRecyclerViewAdapter.articlesList == null || articleRecyclerViewAdapter.articlesList.size() <= 0)
                    {
                        refreshMessageLabel.setText(getResources().getText(R.string.no_results_found));
                        refreshMessageLabel.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        refreshMessageLabel.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void failure(Error error)
            {
                if (!isAdded())
                {
                    return;
                }
                swipeRefreshLayout.setRefreshing(false);
                if (channelRecyclerViewAdapter != null)
                {
                    channelRecyclerViewAdapter.finishLoad();
                }
                if (refreshMessageLabel != null)
                {
                    refreshMessageLabel.setText(getResources().getText(R.string.no_results_found));
                    refreshMessageLabel.setVisibility(View.VISIBLE);
                }
            }
        };

        if (refreshMessageLabel != null)
        {
            // The loading text stays until the success or failure callback replaces or hides it.
            refreshMessageLabel.setText(getResources().getText(R.string.info_loading_article));
            refreshMessageLabel.setVisibility(View.VISIBLE);
        }

        BeemTemplate beemConnection = new BeemTemplate();
        // A search term takes priority, and the channel is used only when there is no term.
        if (term != null)
        {
            beemConnection.searchArticles(term, filter, search_channels, getArticlesOffset, loadBlock);
        }
        else
        {
            beemConnection.getArticles(channel.getCategoryId().toString(), getArticlesOffset, loadBlock);
        }
    }

    @Override
    public void onItemSelected(Channel category, int position)
    {
        // A channel with a web URL opens in whatever app handles ACTION_VIEW, and no articles are
        // loaded.
        if (category.getWebUrl() != null)
        {
            // NEED TO OPEN THE URL //
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(category.getWebUrl()));
            startActivity(intent);
        }
        else
        {
            // Position -1 means the channel was chosen outside the bar, through gotoChannel.
            if (position == -1)
            {
                // SEND A MESSAGE - DETERMINE IF THE CHANNEL IS IN THE TABBAR //
                if (category.getInTabBar())
                {
                    // Channels in the tab bar are handed to the tab switcher by a local broadcast
                    // carrying the channel id as a string.
                    Intent intent = new Intent("SELECT_TAB");
                    intent.putExtra("channel", category.getCategoryId().toString());
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    showExtraChannels = false;
                }
                else
                {
                    // THE CHANNEL WASNT IN THE TABBAR//
                    channelRecyclerViewAdapter.selectCategory(category.getCategoryId().toString());
                }
            }
            else
            {
                // The event records the channel being opened; currentCategory is still the one
                // being left.
                if (category != null)
                {
                    Bundle params = new Bundle();
                    params.putLong("channel_id", category.getCategoryId().longValue());
                    BeemTemplate.getInstance().record_event("channel_opened", params);
                }

                // A new channel starts paging from scratch: offset 0, the old list cleared, and
                // the view scrolled to the top.
                allArticlesAreLoaded = false;
                getArticlesOffset = 0;
                loadArticles(category, true);
                scrollToTopOfArticles();
            }
        }
    }

    @Override
    public void onItemSelected(Article article, int position, ImageView image)
    {
        // A top article opens the promotion screen only when the cached login data carries a
        // promotion, and otherwise the tap does nothing.
        if (article instanceof TopArticle)
        {
            LoginData data = AppCache.getInstance().getLoginData();
            if (data != null && data.promotion != null)
            {
                Intent intent = new Intent(this.getContext(), PromotionActivity.class);
                startActivity(intent);
            }
        }
        else
        {
            // The request code ARTICLE_CLOSED returns the result to the hosting activity, which must
            // be an AbstractActivity.
            Intent intent = new Intent(this.getContext(), ArticleActivity.class);

            // The article id, title and image links travel as extras to the article screen.
            intent.putExtra("ArticleId", article.getArticle_id());
            intent.putExtra("ArticleTitle", article.getHeading());
            intent.putExtra("ArticleAvatar", article.getPic_url());
            intent.putExtra("ArticleHeader", article.getThumbImageLink());

            ((AbstractActivity) getContext()).startActivityForResult(intent, ArticleActivity.ARTICLE_CLOSED);
        }
    }

    @Override
    public void onItemVoted(Article article, int position)
    {
        BeemTemplate beemConnection = new BeemTemplate();
        ReturnBlock blk = new ReturnBlock()
        {
            @Override
            public void success(Object result)
            {
                // On success the rating shown already matches the server, so only the row is
                // redrawn.
                articleRecyclerViewAdapter.notifyItemChanged(position);
            }

            @Override
            public void failure(Error error)
            {
                // The server did not record the vote, so the local toggle is undone.
                article.setHas_voted(!article.getHas_voted());
                // Undoing follows the restored vote state. For example, a rating of 10 without a
                // vote becomes 11 with a vote, and on failure the vote flag flips back to false
                // and -1 restores 10.
                article.setSentiment_rating(article.getSentiment_rating().intValue() + (article.getHas_voted() ? 1 : -1));
                articleRecyclerViewAdapter.notifyItemChanged(position);
            }
        };
        // The vote is toggled locally before the request, moving the rating by exactly 1 either
        // way. The row is redrawn when the answer comes; a failed request undoes the change.
        if (article.getHas_voted())
        {
            article.setHas_voted(false);
            article.setSentiment_rating(article.getSentiment_rating().intValue() - 1);
            beemConnection.addSentimentArticle(article.getArticle_id(), -1.0f, blk);
        }
        else
        {
            article.setHas_voted(true);
            article.setSentiment_rating(article.getSentiment_rating().intValue() + 1);
            beemConnection.addSentimentArticle(article.getArticle_id(), 1.0f, blk);
        }
    }

    @Override
    public void onReachedEnd()
    {
        // Once a short page has come back, scrolling to the end requests nothing more.
        if (allArticlesAreLoaded)
        {
            return;
        }
        // For example, after the first page the offset goes from 0 to 20. The next page then loads
        // without clearing and is appended.
        getArticlesOffset += 20;
        if (channelRecyclerViewAdapter != null)
        {
            channelRecyclerViewAdapter.startLoad();
        }
        loadArticles(currentCategory, false);
    }

    /**
     * Builds a new list in the server's order, keeping each article whose channel id is not among
     * ChannelManager's hidden ids. Empty input gives an empty list.
     */
    private ArrayList<Article> getFilteredArticlesByChannelSubscription(List<Article> list)
    {
        ChannelManager channelManager = ChannelManager.getInstance();
        ArrayList<Article> filteredList = new ArrayList<>();
        ArrayList<String> hiddenChannels = channelManager.getHiddenChannelIds();
        for (Article article : list)
        {
            if (!hiddenChannels.contains(article.getChannel_id()))
            {
                filteredList.add(article);
            }
        }
        return filteredList;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Refreshes as soon as the fragment attaches. If neither a channel nor a term is set yet,
        // loadArticles returns without a request.
        this.onRefresh();
    }

}
