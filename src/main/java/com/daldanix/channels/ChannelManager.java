package com.daldanix.channels;

import com.daldanix.beem.settings.AppSettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds the channel lists built from one login response. The tree, edit, post and set lists are
 * always rebuilt together, so callers should fetch them again after a rebuild.
 */
public class ChannelManager {
    public static boolean CHANNEL_LIST_DIRTY = false;

    private Channel mCurrent;

    private ArrayList<Channel> mChannelTree;
    private ArrayList<Channel> mChannelEditList = new ArrayList<>();
    private ArrayList<Channel> mChannelPostList;
    private ArrayList<Channel.Row> mChannelSets;

    // keep this so that createChannelsFromLoginData can be called again by reset
    private Map mData;

    // singleton

    private static ChannelManager sSoleInstance;

    /**
     * Created lazily on the first call and shared for the life of the process.
     */
    public static ChannelManager getInstance() {
        if (sSoleInstance == null) {
            sSoleInstance = new ChannelManager();
        }
        return sSoleInstance;
    }

    /**
     * Create a tree of channels from data in login response.
     */
    public void createChannelsFromLoginData(Map data) {
        // Kept so that reset() can rebuild from the same response, which re-applies the language
        // selected at that time.
        mData = data;

        String languageCode = AppSettings.getLanguageSelectedCode();

        // actual sequential channel info
        mChannelTree = new ArrayList<Channel>();
        ArrayList<Map> categories = (ArrayList<Map>) ((Map) data.get("result_login")).get("categories_array");
        for (Map d : categories) {
            Channel channel = new Channel();
            channel.fromDict(d);
            mChannelTree.add(channel);

            // only show channels that match the locale
            String lang = channel.getLanguageFilter();
            // A channel without a language filter counts as matching, so it stays visible.
            if (lang == null) {
                lang = languageCode;
            }
            // The comparison ignores case. If no language is selected, nothing is hidden. Example:
            // selected "en" and filter "de" hides the channel. The user's own hidden setting is
            // left as it is, so the channel shows again once its language is selected.
            if (languageCode != null && !languageCode.equalsIgnoreCase(lang)) {
                channel.hideUnstored();
            }
        }

        // edit list contains a flat list of all channels in tree,
        // sorted putting hideable channels to the top
        mChannelEditList = new ArrayList<Channel>();
        // Hideable channels come first and the rest follow. Each group keeps the order of the
        // flattened tree.
        ArrayList<Channel> tmpChannelList = new ArrayList<>();
        for (Channel topLevelLocaleChannel : mChannelTree) {
            ArrayList<Channel> topLevelFlatList = topLevelLocaleChannel.flatten();
            for (Channel flatChannel : topLevelFlatList) {
                if (flatChannel.canHide()) {
                    mChannelEditList.add(flatChannel);
                } else {
                    tmpChannelList.add(flatChannel);
                }
            }
        }
        mChannelEditList.addAll(tmpChannelList);

        // post list contains a flat list of channels that are both writeable and visible
        mChannelPostList = new ArrayList<>();
        // Built after visibility is set, so channels hidden by language never become post targets.
        for (Channel ch : mChannelEditList) {
            if (ch.getWritable() && ch.isVisible()) {
                mChannelPostList.add(ch);
            }
        }

        // channel sets
        mChannelSets = new ArrayList<>();
        Map res = (Map) data.get("result_login");
        ArrayList<Map> channelSets = (ArrayList<Map>) res.get("channel_sets");
        // Channel sets are optional. When they are absent the list is empty, not null.
        if (channelSets != null) {
            for (Map d : channelSets) {
                Channel.Row row = new Channel.Row();
                // Rows resolve their channels against the edit list, so the edit list must already
                // be complete here.
                row.fromDict(d, mChannelEditList);
                mChannelSets.add(row);
            }
        }

    }

    /**
     * Rebuild the tree of channels from the last login data
     */
    public void reset() {
        // Does nothing before the first login data. A rebuild creates new Channel objects, and
        // mCurrent still refers to the earlier one.
        if (mData != null) {
            createChannelsFromLoginData(mData);
        }
    }

    /**
     * Get a list of all the root level channels
     */
    public ArrayList<Channel> getRootChannels() {
        return mChannelTree;
    }

    /**
     * Get a single deep ArrayList for channel edit screen to display
     */
    public ArrayList<Channel> getEditChannels() {
        return mChannelEditList;
    }

    /**
     * Get a single deep ArrayList of channels that can be posted to
     */
    public ArrayList<Channel> getPostChannels() {
        return mChannelPostList;
    }

    /**
     * Get a list of all the channel rows/sets
     */
    public ArrayList<Channel.Row> getChannelSets() {
        return mChannelSets;
    }

    /**
     * Get the currently selected channel
     */
    public Channel getCurrent() {
        return mCurrent;
    }

    public void setCurrent(Channel ch) {
        mCurrent = ch;
    }

    /**
     * Find a channel by Id
     */
    public Channel getChannel(String categoryId) {
        // Searches the whole flattened tree by the string form of the id. Returns null before
        // login or when nothing matches.
        if (mChannelEditList != null) {
            for (Channel channel : mChannelEditList) {
                if (channel.getCategoryId().toString().equals(categoryId)) {
                    return channel;
                }
            }
        }
        return null;
    }

    /**
     * Return the channel marked as feedback
     */
    public Channel getFeedbackChannel() {
        // Returns the first flagged channel in edit-list order.
        if (mChannelEditList != null) {
            for (Channel channel : mChannelEditList) {
                if (channel.getFeedback()) {
                    return channel;
                }
            }
        }
        return null;
    }

    /**
     * Builds a list of IDs for channels that are hidden
     */
    public ArrayList<String> getHiddenChannelIds() {
        // Never returns null. The list is empty before any login data.
        ArrayList<String> ids = new ArrayList<String>();
        if (mChannelEditList != null) {
            for (Channel channel : mChannelEditList) {
                if (!channel.isVisible()) {
                    ids.add(channel.getCategoryId().toString());
                }
            }
        }
        return ids;
    }

}
