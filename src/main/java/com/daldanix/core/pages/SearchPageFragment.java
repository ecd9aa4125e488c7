/*
 * Runs the search page: a typed term goes through performSearch, which hides the keyboard, removes
 * the previous results fragment, logs an "article_search" event and adds a new HomePageFragment
 * holding the term, filter type and channel CSV to the results frame. Three filter toggles pick
 * the search type, with at most one selected; with none, a leading "#" or "@" decides. A child
 * ChannelPicker limits the channels: closing it reruns any non-empty search and rebuilds the
 * channel chips. A "GOTO_HASHTAG" local broadcast, or MainActivity.SearchTerm on resume, puts
 * "#tag" into the field without running a search. setPager must supply the fragment manager before
 * any search shows results.
 */
package com.daldanix.core.pages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.plumillonforge.android.chipview.ChipView;
import com.daldanix.beem.R;
import com.daldanix.beem.commons.AppLogger;
import com.daldanix.beem.connection.BeemTemplate;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.channels.Channel;
import com.daldanix.core.MainActivity;
import com.daldanix.core.views.HomePageFragment;

import java.util.List;

/**
 * Serves as the channel list's delegate, forwarding tapped channels, and as the picker's close
 * delegate, rerunning the search when the picker closes.
 */
public class SearchPageFragment
    extends PageFragment
    implements CompanyChannelsAdapter.Delegate, ChannelPicker.CloseDelegate {

    /**
     * Supplied by setPager and used only to add or remove the results fragment, so a search that
     * shows results needs it set first.
     */
    private FragmentManager fm;
    View rootView;
    private CompanyChannelsAdapter mAdapter;
    private RecyclerView company_channels_View;
    private TextView tv_company_channels, search_title;
    ChipView channelChipView;
    HorizontalScrollView channelChipScroll;
    ChannelPicker channel_picker;
    private EditText searchTermField;
    private TextView filterContent;
    private TextView filterHashtag;
    private TextView filterUser;
    /**
     * Holds the highlighted filter view or null, compared by identity with the three filter views.
     */
    private TextView selectedFilter;
    /**
     * Results fragment currently in resultsFrame, or null when no results are shown.
     */
    HomePageFragment catFrag;

    public void setPager(FragmentManager fragmentManager) {
        fm              = fragmentManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView                      = inflater.inflate(R.layout.search_page_fragment, container, false);
        search_title                  = rootView.findViewById(R.id.search_title);
        tv_company_channels           = rootView.findViewById(R.id.tv_company_channels);
        company_channels_View         = rootView.findViewById(R.id.rv_company_channels);
        searchTermField               = rootView.findViewById(R.id.edittext_search);
        TextView searchClear          = rootView.findViewById(R.id.editTextClear);

        searchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchTermField.setText(null);
                // A null term skips the search branch: any old results fragment is removed and the
                // results frame is hidden.
                performSearch(null);
            }
        });

        searchTermField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Runs on the keyboard's search action or on an Enter key release; the matching
                // key-down event does nothing.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        ( event != null &&
                            event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                            event.getAction() == KeyEvent.ACTION_UP)) {
                    performSearch(textView.getText().toString());
                }

                // Returns true for every action, so the field consumes all editor actions, not
                // only search.
                return true;
            }
        });

        tv_company_channels.setText(getResources().getText(R.string.search_explore_channels));
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        company_channels_View.setLayoutManager(layoutManager);
        mAdapter                      = new CompanyChannelsAdapter(this);
        company_channels_View.setAdapter(mAdapter);
        // The layout must declare the picker fragment under this id, because setDelegate is called
        // on it with no null check.
        channel_picker                = (ChannelPicker) getChildFragmentManager().findFragmentById(R.id.channel_picker);
        channel_picker.setDelegate(this);
        channelChipView               = rootView.findViewById(R.id.channelChipView);
        channelChipScroll             = rootView.findViewById(R.id.chip_scroll);

        // set up listeners for the filter buttons
        filterContent                 = rootView.findViewById(R.id.filterContent);
        filterContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                onTapFilterContent();
            }
        });
        filterHashtag                 = rootView.findViewById(R.id.filterHashtag);
        filterHashtag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                onTapFilterHashtag();
            }
        });
        filterUser                    = rootView.findViewById(R.id.filterUser);
        filterUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                onTapFilterUser();
            }
        });

        rootView.findViewById(R.id.channels_button).setOnClickListener(v -> channel_picker.getView().setVisibility(View.VISIBLE));

        return rootView;
    }

    @Override
    public void onClosePicker() {
        // Reruns the search only for a non-empty term, so the results follow the new channel
        // selection; an empty field leaves the results frame as it was.
        String searchTerm = searchTermField.getText().toString();
        if (searchTerm.length() > 0) {
            performSearch(searchTerm);
        }

        updateChipList();
    }

    private void onTapFilterContent () {
        setFilter(filterContent);
    }

    private void onTapFilterHashtag () {
        setFilter(filterHashtag);
    }

    private void onTapFilterUser () {
        setFilter(filterUser);
    }

    private void setFilter (TextView newFilter) {
        // Tapping the selected filter again turns it off and leaves no filter selected; tapping
        // another moves the highlight.
        if (selectedFilter == newFilter) {
            // untoggle
            selectedFilter.setBackgroundResource(R.drawable.shape_toggle_off);
            selectedFilter.setTextColor(0xFF969696);
            selectedFilter                    = null;
        } else {
            // untoggle the old selection
            if (selectedFilter != null) {
                selectedFilter.setBackgroundResource(R.drawable.shape_toggle_off);
                selectedFilter.setTextColor(0xFF969696);
            }

            // set new selection
            selectedFilter = newFilter;
            if (selectedFilter != null) {
                int strokeWidth                   = 2;
                int strokeColor                   = AppSettings.getSentimentPositiveColor();
                selectedFilter.setBackgroundResource(R.drawable.shape_toggle_on);
                ((GradientDrawable)selectedFilter.getBackground()).setStroke(strokeWidth, strokeColor);
                selectedFilter.setTextColor(strokeColor);
            }
        }

        // Applies the changed filter at once by rerunning a non-empty search.
        String searchTerm = searchTermField.getText().toString();
        if (searchTerm.length() > 0) {
            performSearch(searchTerm);
        }
    }

    /**
     * A selected toggle takes precedence over the prefix: "#news" with the user toggle gives
     * "user", with no toggle gives "hashtag", and "news" with no toggle gives "all".
     */
    private String getFilter(String searchTerm) {
        if (selectedFilter == filterContent) {
            return "content";
        }
        if (selectedFilter == filterHashtag) {
            return "hashtag";
        }
        if (selectedFilter == filterUser) {
            return "user";
        }

        if (searchTerm.startsWith("#")) {
            return "hashtag";
        }
        if (searchTerm.startsWith("@")) {
            return "user";
        }

        return "all";
    }

    private void updateChipList() {
        List channels                    = channel_picker.getChannels();
        channelChipView.setChipList(channels);
        // With no channels picked, the chip strip is hidden and the title drops the "IN".
        if (channels.size() > 0) {
            channelChipScroll.setVisibility(View.VISIBLE);
            search_title.setText("SEARCH ARTICLES IN");
        } else {
            channelChipScroll.setVisibility(View.GONE);
            search_title.setText("SEARCH ARTICLES");
        }
    }

    /**
     * Receives the "GOTO_HASHTAG" local broadcast and passes its "hashtag" extra to gotoSearch.
     */
    private BroadcastReceiver m_gotoHashtag = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String hashtag                        = intent.getStringExtra("hashtag");
            gotoSearch(hashtag);
        }
    };

    public void gotoSearch (String hashtag) {
        // Before onCreateView the field does not exist yet, so the request is dropped.
        if (searchTermField == null) {
            return;
        }
        // For "travel" the field shows "#travel"; the user still has to submit it to search.
        searchTermField.setText(String.format("#%s", hashtag));
    }

    void performSearch(String searchTerm) {
        String channel_csv                   = channel_picker.getChannelCSV();
        searchTermField.clearFocus();
        // Reads the picker's channels before it clears focus and hides the soft keyboard, because
        // results take the screen.
        InputMethodManager imm                  = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchTermField.getWindowToken(), 0);
        FrameLayout resultsFrame                      = rootView.findViewById(R.id.resultsFrame);
        if (catFrag != null) {
            // Removes the old results first, so each search leaves at most one results fragment in
            // the frame.
            fm.beginTransaction().remove(catFrag).commit();
            catFrag = null;
        }
        if (searchTerm != null && searchTerm.length() > 0) {
            String filter = getFilter(searchTerm);
            Bundle params = new Bundle();
            // filter_button is 1 when a toggle chose the filter and 0 when the filter came from
            // the prefix or defaulted to "all".
            params.putByte("filter_button", (byte) (selectedFilter == null ? 0 : 1));
            params.putString("filter_type", filter);
            params.putString("search_term", searchTerm);
            BeemTemplate.getInstance().record_event("article_search", params);
            resultsFrame.setVisibility(View.VISIBLE);
            // The prefix is stripped only after logging, so the event keeps "#travel" while the
            // results fragment gets "travel" with filter "hashtag".
            if (searchTerm.startsWith("#") || searchTerm.startsWith("@")) {
                searchTerm = searchTerm.substring(1);
            }
            catFrag                           = new HomePageFragment();
            catFrag.setSearchTerm(searchTerm, filter, channel_csv);
            // Adding to the back stack lets the back button pop the results fragment.
            fm.beginTransaction().add(R.id.resultsFrame, catFrag).addToBackStack(null).commit();
        } else {
            resultsFrame.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSelect(Channel channel) {
        // Hands the tapped channel to mChannelRequestListener, a field that this class does not
        // declare.
        mChannelRequestListener.onChannelRequest(channel);
    }

    @Override
    public void onResume() {
        super.onResume();
        // MainActivity.SearchTerm is a pending term that is used once and cleared, so the next
        // resume does not apply it again.
        if (MainActivity.SearchTerm != null) {
            gotoSearch(MainActivity.SearchTerm);
            MainActivity.SearchTerm = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void registerReceivers() {
        AppLogger.log_d("GOTO_HASHTAG", "registerReceivers");
        // Uses getContext, so the fragment must be attached; each call should be paired with
        // unregisterReceivers.
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(m_gotoHashtag,
                        new IntentFilter("GOTO_HASHTAG"));
    }

    public void unregisterReceivers() {
        AppLogger.log_d("GOTO_HASHTAG", "unregisterReceivers");
        LocalBroadcastManager.getInstance(getContext())
                .unregisterReceiver(m_gotoHashtag);
    }
}
