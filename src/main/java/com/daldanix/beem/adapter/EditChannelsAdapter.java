/*
 * Lists the channel sets from ChannelManager for editing. Each set becomes a title row followed by
 * its channels and their subchannels, all in one flat list, with channels kept only when their
 * language filter matches the selected app language. A channel row has a switch that writes
 * visibility to the channel and its twins. A tap on the row either collapses or expands its
 * subchannels or, for a channel without a subchannel list, goes to the Delegate. Collapsed
 * children keep their places in the list but are bound as a blank cell type, so a toggle needs
 * only notifyDataSetChanged.
 */
package com.daldanix.beem.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.daldanix.beem.R;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.beem.utils.AppImageFetcher;
import com.daldanix.channels.Channel;
import com.daldanix.channels.ChannelManager;

import java.util.ArrayList;

public class EditChannelsAdapter extends RecyclerView.Adapter<EditChannelsAdapter.ViewHolder> {

    /**
     * Receives taps on channel rows whose channel has no subchannel list.
     */
    public interface Delegate {
        void gotoChannel(Channel channel);
    }


    private Delegate delegate;

    private void gotoChannel(Channel channel) {
        // With no delegate set, taps on those rows do nothing.
        if (delegate != null) delegate.gotoChannel(channel);
    }


    /**
     * A row holds either set (a title row, filled in the constructor) or channel (filled by
     * addCRow), never both; getItemViewType relies on this.
     */
    class ChannelEditRow {
        Channel.Row set;
        Channel channel;
    }

    private Context context;
    private ArrayList<ChannelEditRow> channelEditRows;

    public EditChannelsAdapter(Context context) {

        this.context = context;

        ArrayList<Channel.Row> sets = ChannelManager.getInstance().getChannelSets();
        channelEditRows = new ArrayList<>();

        if (sets != null) {
            // populate channels
            for (Channel.Row set : sets) {

                // channel set
                ChannelEditRow row = new ChannelEditRow();
                row.set = set;
                channelEditRows.add(row);

                // channels

                for (Channel channel : set.getChannels()) {

                    // A channel that already has a parent is listed as the result of copyToRoot
                    // instead of itself, while its subchannels below are still read from the
                    // original channel.
                    if (channel.getParent() != null) {

                        Channel c = channel.copyToRoot();
                        addCRow(c);

                    } else {
                        addCRow(channel);
                    }

                    // children
                    if (channel.getSubchannels() != null) {
                        // Each subchannel passes addCRow's language check on its own, so a child
                        // can be listed even when its parent was left out.
                        for (Channel sub : channel.getSubchannels()) {
                            addCRow(sub);
                        }
                    }
                }


            }

        }


    }

    private void addCRow(Channel channel) {

        // A channel without a language filter takes the current language and so always passes.
        // With no language selected (null), every channel passes; otherwise the match ignores
        // case, so a filter of "EN" matches a selected "en".
        String currentLanguage = AppSettings.getLanguageSelectedCode();
        String languageFilter = channel.getLanguageFilter();


        if (languageFilter == null) languageFilter = currentLanguage;

        if (currentLanguage != null) {
            if (currentLanguage.equalsIgnoreCase(languageFilter)) {
            } else {
                return;
            }
        }

        ChannelEditRow row = new ChannelEditRow();
        row.channel = channel;
        channelEditRows.add(row);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public int getItemViewType(int position) {

        ChannelEditRow row = channelEditRows.get(position);
        // The types are 3 for a set title, 2 for a channel whose parent is collapsed (drawn as a
        // blank cell) and 1 for every other channel.
        if (row.set != null) return 3;

        Channel parent = row.channel.getParent();

        if (parent != null && parent.getCollapsed()) return 2;

        return 1;

    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Each view type gets its own layout and holder class, and onBindViewHolder tells the rows
        // apart by holder class, not by type number.
        if (viewType == 3) {

            View itemView = LayoutInflater.from(context).inflate(R.layout.list_edit_channels_title, parent, false);

            return new TitleViewHolder(itemView);

        } else if (viewType == 2) {

            View itemView = LayoutInflater.from(context).inflate(R.layout.blank_channel_cell, parent, false);
            return new BlankViewHolder(itemView);

        } else {

            View itemView = LayoutInflater.from(context).inflate(R.layout.list_edit_channels_item, parent, false);
            return new ViewHolder(itemView);
        }


    }

    /**
     * The constructor looks up every field by id on whatever layout it is given, and
     * TitleViewHolder and BlankViewHolder reuse it; findViewById returns null for ids a layout
     * lacks, so these fields are used only on type 1 rows.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        View item_sub_channel_spacer;
        View item_bottom_border;
        ImageView item_icon_view;
        TextView item_title_view;
        SwitchCompat item_checked_view;
        TextView item_section_header;
        View item_views_container;
        ImageView item_collapse_arrow;

        ViewHolder(View v) {
            super(v);
            item_sub_channel_spacer = v.findViewById(R.id.item_sub_channel_spacer);
            item_bottom_border = v.findViewById(R.id.item_bottom_border);
            item_icon_view = (ImageView) v.findViewById(R.id.item_icon_view);
            item_title_view = (TextView) v.findViewById(R.id.item_title_view);
            item_checked_view = (SwitchCompat) v.findViewById(R.id.item_checked_view);
            item_section_header = v.findViewById(R.id.item_section_header);
            item_views_container = v.findViewById(R.id.item_views_container);
            item_collapse_arrow = v.findViewById(R.id.item_collapse_arrow);
        }
    }

    public class TitleViewHolder extends ViewHolder {

        TextView title;

        TitleViewHolder(View v) {
            super(v);

            title = v.findViewById(androidx.media.R.id.title);
        }
    }

    public class BlankViewHolder extends ViewHolder {
        BlankViewHolder(View v) {
            super(v);

        }
    }


    @Override
    public int getItemCount() {
        return channelEditRows.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // Blank rows stand for children of a collapsed parent, so nothing is bound on them.
        if (holder instanceof BlankViewHolder)
            return;

        ChannelEditRow row = channelEditRows.get(position);

        if (holder instanceof TitleViewHolder) {
            TitleViewHolder tvh = (TitleViewHolder) holder;

            Channel.Row set = row.set;

            tvh.title.setText(set.getTitle());

        } else {


            final Channel channel = row.channel;

            holder.item_title_view.setText(channel.getCategoryName());
            // The icon is loaded only when the layout has an icon view.
            if (holder.item_icon_view != null) {
                AppImageFetcher.getInstance().loadIcon(channel.getImageUrl(), holder.item_icon_view, 100);
            }

            // The switch shows on only when the channel and its parent (if any) are both visible,
            // so hiding a parent shows all its children off even though their own flags are
            // unchanged.
            holder.item_checked_view.setChecked(channel.isVisible() && (channel.getParent() == null || channel.getParent().isVisible()));

            // Channels that cannot be hidden are dimmed to 60% opacity and their switch is
            // disabled.
            if (channel.canHide()) {
                holder.item_views_container.setAlpha(1.0f);
                holder.item_checked_view.setEnabled(true);
            } else {
                holder.item_views_container.setAlpha(0.6f);
                holder.item_checked_view.setEnabled(false);
            }

            // The spacer indents the rows of channels that have a parent.
            if (channel.getParent() == null) {
                holder.item_sub_channel_spacer.setVisibility(View.GONE);
            } else {
                holder.item_sub_channel_spacer.setVisibility(View.VISIBLE);
            }


            holder.item_section_header.setVisibility(View.GONE);

            // A non-null subchannel list, even an empty one, makes the row a collapsible parent:
            // the arrow shows expand while collapsed and collapse while open. After a toggle,
            // notifyDataSetChanged makes the types be computed again, so the children switch
            // between type 1 and blank type 2.
            if (channel.getSubchannels() != null) {
                holder.item_collapse_arrow.setVisibility(View.VISIBLE);
                if (channel.getCollapsed()) {
                    holder.item_collapse_arrow.setImageResource(R.drawable.ui_icon_expand);
                } else {
                    holder.item_collapse_arrow.setImageResource(R.drawable.ui_icon_collapse);
                }
                holder.itemView.setOnClickListener((View view) -> {
                    channel.toggleCollapse();
                    notifyDataSetChanged();
                });

            } else {
                holder.item_collapse_arrow.setVisibility(View.GONE);
                holder.itemView.setOnClickListener((View v) -> {
                    gotoChannel(channel);
                });
            }

            // Listeners are set again on every bind because holders are reused for other channels.
            // The switch's new state goes to the channel and to every twin, then the whole list is
            // refreshed so the children's switches reflect the parent's new visibility.
            holder.item_checked_view.setOnClickListener((View view) -> {
                SwitchCompat cb = (SwitchCompat) view;
                channel.setVisible(cb.isChecked());

                if (channel.getTwins() != null) {
                    for (Channel twin : channel.getTwins()) {
                        twin.setVisible(cb.isChecked());
                    }
                }

                notifyDataSetChanged();
            });


        }

    }


}
