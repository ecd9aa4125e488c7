/*
 * Adapter for a channel list whose top level comes from topChannels: ChannelManager's roots, or
 * pageChannel's subchannels. selectItem is the one state machine. A leaf moves the highlight and
 * informs Delegate, a parent replaces values with a back entry plus its subchannels, and the back
 * entry restores the top level. selectCategory drives that same path from a category id, refresh
 * reloads the top level while keeping the selected channel, and hidden or tab-bar channels take a
 * position but bind as blank cells.
 */
package com.daldanix.core.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daldanix.beem.R;
import com.daldanix.beem.utils.AppImageFetcher;
import com.daldanix.channels.Channel;
import com.daldanix.channels.ChannelManager;

import java.util.ArrayList;

/**
 * Channel strip showing the root channels (on a tab-bar channel's page, that channel's
 * subchannels), or one parent's subchannels headed by a back entry.
 * selectedIndex tracks the highlighted leaf, and -1 means none.
 */
public class HomePageChannelAdapter extends RecyclerView.Adapter<HomePageChannelAdapter.ViewHolder> {

    protected Context context;
    protected ArrayList<Channel> values;

    private Delegate delegate;
    /**
     * onClick ignores taps whenever this is 0 or more; it starts at -1.
     */
    private int loading_position = -1;
    /**
     * Starts at 0, so row 0 is highlighted before any selection is made.
     */
    private int selectedIndex = 0;
    private Channel pageChannel;

    /**
     * Leaves context and values null; getItemCount then reports 0.
     */
    HomePageChannelAdapter() {}

    HomePageChannelAdapter(Context context, Delegate delegate, Channel pageChannel) {
        super();
        this.context = context;
        this.delegate = delegate;
        this.pageChannel = pageChannel;
        this.values = topChannels();
    }

    private ArrayList<Channel> topChannels() {
        return pageChannel == null ? ChannelManager.getInstance().getRootChannels() : pageChannel.getSubchannels();
    }

    void refresh() {
        // The selected channel keeps its highlight where it is in the new list; a subchannel is
        // not in it, so nothing is selected then.
        Channel selected = getSelected();
        this.values = topChannels();
        // indexOf matches by equals. A selected channel that moved, e.g. from 3 to 1, keeps its
        // highlight at 1, and a null selection gives -1 unless the list holds a null.
        selectedIndex = values == null ? -1 : values.indexOf(selected);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position)
    {
        Channel channel = values.get(position);
        // Hidden or tab-bar channels get type 2 and thus a blank cell, but they still count in
        // positions.
        if (!channel.isVisible()||channel.getInTabBar()) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public HomePageChannelAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
        if (itemType==1) {
            View v = LayoutInflater.from(context).inflate(R.layout.main_channel_cell, parent, false);
            return new HomePageChannelAdapter.ViewHolder(v);
        } else {
            View v = LayoutInflater.from(context).inflate(R.layout.blank_channel_cell, parent, false);
            return new HomePageChannelAdapter.BlankViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(HomePageChannelAdapter.ViewHolder holder, int position) {
        // Blank cells bind nothing, so their views keep whatever the blank layout sets.
        if (holder instanceof HomePageChannelAdapter.BlankViewHolder) {
            return;
        }
        Channel channel = values.get(position);

        if (channel == null) return;

        if (holder.title != null) {
            holder.title.setText(values.get(position).getCategoryName());
            holder.title.setTextColor(context.getResources().getColor(R.color.grey_32));
        }
        if (holder.icon != null) {
            String iconUrl = channel.getImageUrl();

            // A channel with no image URL, or with category id "1", gets a fixed home icon URL.
            if (iconUrl == null || (channel.getCategoryId()!=null&&channel.getCategoryId().equals("1")))
                iconUrl = "https://icons.example/app_icons/T1707_Home.png";

            // Parents get the multi-channel border and leaves get the plain channel shape, so the
            // icon's background marks whether a tap will open a sublist.
            if ((channel.getSubchannels() != null) && (channel.getSubchannels().size() > 0)) {
                Drawable background = context.getResources().getDrawable(R.drawable.bg_multi_channels_border);
                holder.icon.setBackground(background);
            } else { // leaf
                Drawable background = context.getResources().getDrawable(R.drawable.shape_channel);
                holder.icon.setBackground(background);
            }
            AppImageFetcher.getInstance().loadIcon(iconUrl, holder.icon, 100);
        }

        if (holder.itemView != null)
            holder.itemView.setSelected(selectedIndex == position);

        if (holder.spinner != null)
            holder.spinner.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return values == null ? 0 : values.size();
    }

    /**
     * Returns false only for the back entry; every other case returns true, including an
     * out-of-range position that changes nothing. selectCategory relies on that false to search
     * again.
     */
    boolean selectItem(int position) {

        if (position < 0 || values == null || position >= values.size()) return true;

        Channel value = values.get(position);

        if (value.isBack()) {
            this.values = topChannels();
            selectedIndex = -1;
            notifyDataSetChanged();
            return false;
        }

        ArrayList<Channel> subchannels = value.getSubchannels();
        // In a sublist, subchannel k sits at position k+1 because the back entry takes position 0.
        if ((subchannels != null) && (subchannels.size()>0)) {
            values = new ArrayList<Channel>();
            Channel backButtonChannel = makeBackButtonChannel();
            values.add(backButtonChannel);
            values.addAll(subchannels);
            selectedIndex = -1;
            notifyDataSetChanged();
            return true;

        } else { // leaf
            // Only the old and new rows redraw. The delegate gets the channel at the new position.
            int oldIndex = selectedIndex;
            selectedIndex = position;
            notifyItemChanged(oldIndex);
            notifyItemChanged(selectedIndex);

            delegate.onItemSelected(values.get(selectedIndex), selectedIndex);
            return true;
        }
    }

    /**
     * Position counts every row, tab-bar rows included, so it equals the adapter index. A
     * subchannel match opens its parent and recurses on the new list, where it is found at k+1.
     * With no match, selectItem(0) runs: if row 0 is the back entry, false comes back, the top
     * list is restored and the search repeats there; at top level it selects or opens row 0 and
     * stops.
     */
    void selectCategory(final String categoryId) {

        int position = 0;

        for (Channel channel : values) {
            if (channel.getInTabBar()) {
                ++position;
                continue;
            }
            if (channel.getCategoryId().toString().equalsIgnoreCase(categoryId)) {
                selectItem(position);
                return;
            } else {
                ArrayList<Channel> subchannels = channel.getSubchannels();
                if (subchannels != null) {
                    for (Channel subchannel : subchannels) {
                        if (subchannel.getCategoryId().toString().equalsIgnoreCase(categoryId)) {
                            // open the parent channel, then select inside its subchannels
                            selectItem(position);
                            selectCategory(categoryId);
                            return;
                        }
                    }
                }
            }
            ++position;
        }
        if (!selectItem(0)) {
            selectCategory(categoryId);
        }
    }

    void startLoad() {
    }
    void finishLoad() {
    }

    /**
     * -1 gives null. Inside a sublist, index 0 is the back entry, which selectItem never leaves
     * selected.
     */
    public Channel getSelected() {
        // -1 gives null. Inside a subchannel list, index 0 is the back entry, which is never
        // selected: choosing it sets -1.
        if (selectedIndex >= 0 && selectedIndex < getItemCount()) {
            return this.values.get(selectedIndex);
        } else {
            return null;
        }
    }

    /**
     * selectItem treats any channel whose isBack is true as the back entry.
     */
    public Channel makeBackButtonChannel() {
        Channel channel = new Channel();
        channel.setupAsBackButton(context);
        return channel;
    }

    public interface Delegate {
        void onItemSelected(Channel channel, int position);
    }

    /**
     * Serves both cell layouts, so title, icon and spinner may be null and bind code checks each.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView title;
        public ImageView icon;
        public ProgressBar spinner;

        ViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            title = itemView.findViewById(R.id.titleLabel);
            icon = itemView.findViewById(R.id.iconImage);
            spinner = itemView.findViewById(com.daldanix.beem.ppg.R.id.spinner);
        }

        @Override
        public void onClick(View view) {
            // No tap is handled while loading_position is 0 or more.
            if (loading_position >= 0) return;
            if (getAdapterPosition()==RecyclerView.NO_POSITION) return;

            HomePageChannelAdapter.this.selectItem(getAdapterPosition());
        }
    }

    /**
     * Only marks blank cells so onBindViewHolder can skip them. It inherits the row click
     * listener, so tapping a blank row still goes through selectItem.
     */
    public class BlankViewHolder extends HomePageChannelAdapter.ViewHolder {
        BlankViewHolder(View itemView) {
            super(itemView);
        }
    }
}
