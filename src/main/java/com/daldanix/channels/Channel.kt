/*
 * Models a channel as a node in a tree built from a decoded dictionary, with subchannels linked
 * back to their parent, and also serves as a chip labelled with the parent path. Visibility is
 * stored per company and channel id in the Beem shared preferences. It is read lazily while the
 * dirty flag is set and written back when it changes, which also marks the channel manager's list
 * dirty. copyToRoot makes a parentless twin linked both ways, flatten lists the tree, and Row
 * picks channels by id.
 */
package com.daldanix.channels

import android.content.Context

import com.plumillonforge.android.chipview.Chip
import com.daldanix.base.BaseDataObject
import com.daldanix.beem.R
import com.daldanix.beem.settings.AppSettings

class Channel : BaseDataObject(), Chip {
    var categoryId: Number = 0
    var categoryName: String = ""
    var imageUrl: String? = null
    var searchEnabled: Boolean = false
    var languageFilter: String? = null
    var webUrl: String? = null
    var writable: Boolean = false
    var core: Boolean = false
    var moderated: Boolean = false
    var feedback: Boolean = false

    var inTabBar: Boolean = false

    var collapsed = true
    var isBack: Boolean = false
    private var visible: Boolean = true

    /**
     * Starts true so the first isVisible call reads preferences. Copies made by copyToRoot keep it
     * true, so the visibility copied into them is replaced on their first read.
     */
    private var dirty = true

    var tags: ArrayList<String>? = null
    var parent: Channel? = null
    var subchannels: ArrayList<Channel>? = null

    var twins: ArrayList<Channel>? = null

    // Visibility is cached and reloaded from preferences while dirty
    fun isVisible(): Boolean {
        if (dirty) {
            val settings = AppSettings.ApplicationContext.getSharedPreferences("Beem", Context.MODE_PRIVATE)
            // A channel with no stored value counts as visible.
            visible = settings.getBoolean(
                "HiddenChannel:" + AppSettings.getCompanyId() + ":" + categoryId, true);
            dirty = false;
        }
        return visible;
    }

    fun setVisible(visible: Boolean) {
        // Goes through isVisible so the stored value is loaded before comparing. An unchanged
        // value writes nothing.
        if (isVisible() != visible) {
            this.visible = visible
            ChannelManager.CHANNEL_LIST_DIRTY = true;
            val settings = AppSettings.ApplicationContext.getSharedPreferences("Beem", Context.MODE_PRIVATE)
            // commit writes synchronously on the calling thread.
            settings.edit().putBoolean(
                "HiddenChannel:" + AppSettings.getCompanyId() + ":" + categoryId, visible).commit();
        }
    }

    // Hides the channel in this list only, storing nothing, so a later rebuild decides again
    fun hideUnstored() {
        visible = false
        dirty = false
    }

    // Channel
    fun fromDict(data: Map<*, *>) {
        categoryId = RequiredNumber(data, "category_id")
        categoryName = RequiredString(data, "category_name")
        imageUrl = RequiredString(data, "image_url")
        searchEnabled = RequiredBool(data, "search_enabled")
        writable = RequiredBool(data, "beem_it_enabled")
        core = RequiredBool(data, "core")
        inTabBar = RequiredBool(data, "in_tab_bar")
        languageFilter = OptionalString(data, "language_filter", null)
        webUrl = OptionalString(data, "web_url", null)
        feedback = OptionalBool(data, "feedback", false);
        moderated = OptionalBool(data, "moderated", false)

        // Without a tags array, one tag is picked at random. The roll is 0 to 99, and modulo 3
        // gives Core for 34 of the 100 values and Group or Other for 33 each.
        tags = OptionalArray(data, "tags", null) as ArrayList<String>?
        if (tags == null) {
            val tags_list: ArrayList<String> = ArrayList();
            val rand = (Math.random() * 100).toInt() % 3;
            if (rand == 0) {
                tags_list.add("Core");
            } else if (rand == 1) {
                tags_list.add("Group");
            } else if (rand == 2) {
                tags_list.add("Other");
            }
            tags = tags_list;
        }

        val subcategories = OptionalArray(data, "subcategories", null)
        // An absent or empty subcategories array leaves subchannels unset. Each child is parsed
        // recursively and gets this channel as its parent.
        if (subcategories != null && subcategories.size > 0) {
            subchannels = ArrayList()
            for (subchannel in subcategories) {
                val channel = Channel()
                channel.fromDict(subchannel as Map<*, *>)
                channel.parent = this
                subchannels!!.add(channel)
            }
        }
    }

    fun copyToRoot(): Channel {
        val copy = Channel();
        // Only these display fields are copied. Parent and subchannels are not, so the copy is a
        // root with no children.
        copy.visible = visible;
        copy.inTabBar = inTabBar;
        copy.categoryId = categoryId;
        copy.categoryName = categoryName;
        copy.collapsed = collapsed
        copy.core = core;
        copy.imageUrl = imageUrl;
        copy.languageFilter = languageFilter;
        if (copy.twins == null) {
            copy.twins = ArrayList();
        }
        copy.twins!!.add(this);
        if (twins == null) {
            twins = ArrayList();
        }
        twins!!.add(copy);
        return copy;
    }

    /**
     * Walks depth first, each parent before its children. A root with children A and B, where A
     * has child A1, gives root, A, A1, B.
     */
    fun flatten(): ArrayList<Channel> {
        val result: ArrayList<Channel> = ArrayList<Channel>();
        result.add(this);

        if (subchannels != null) {
            for (item in subchannels!!) {
                result.addAll(item.flatten());
            }
        }

        return result;
    }

    fun toggleCollapse() {
        collapsed = !collapsed;
    }

    fun canHide(): Boolean {
        // Core and tab bar channels, and ids of 1 or less, can never be hidden.
        return !core && !inTabBar && categoryId.toInt() > 1;
    }

    // Chip
    override fun getText(): String {
        if (parent != null) {
            // A child named Local under News shows as News/Local.
            return parent!!.categoryName +"/" + categoryName;
        } else {
            return categoryName;
        }
    }

    class Row : BaseDataObject() {
        var title: String? = null
        var channels: ArrayList<Channel> = ArrayList<Channel>();
        // Channel.Row
        fun fromDict(data: Map<String, Any>, all_channels: ArrayList<Channel>) {
            title = RequiredString(data, "title")
            val channelIdsArray = RequiredArray(data, "channel_ids")
            // Follows the order of channel_ids and takes the first channel with a matching id. Ids
            // with no match are skipped, and a repeated id adds its channel again.
            for (channelId in channelIdsArray) {
                for (channel in all_channels) {
                    if (channel.categoryId == channelId) {
                        channels.add(channel);
                        break;
                    }
                }
            }
        }
    }

    fun setupAsBackButton(context: Context) {
        imageUrl = "https://images.example/thumbnails/img_5a16fdee5a6960.27924072_100x100.jpg"
        categoryName = context.getResources().getString(R.string.back);
        // Flags this channel as the back entry, labelled with the localized back string.
        isBack = true;
    }
}
