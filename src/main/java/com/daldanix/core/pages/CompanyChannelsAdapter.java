/*
 * Lists the root channels from ChannelManager in a RecyclerView. Visible channels get a row
 * showing their category name and hidden ones get a blank cell. A tap on any row passes the
 * channel at that position to the Delegate; this includes blank cells, because BlankViewHolder
 * inherits the click wiring.
 */
package com.daldanix.core.pages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daldanix.beem.R;
import com.daldanix.channels.Channel;
import com.daldanix.channels.ChannelManager;

import java.util.ArrayList;

/**
 * The adapter for the company channels listing.
 */
class CompanyChannelsAdapter extends RecyclerView.Adapter<CompanyChannelsAdapter.ViewHolder> {

    /**
     * Fetched once when the adapter is created; getItemCount treats null as an empty list.
     */
    private ArrayList<Channel> channels = ChannelManager.getInstance().getRootChannels();
    private Delegate delegate;

	public interface Delegate{
        void onSelect(Channel channel);
    }

    // Constructor
    CompanyChannelsAdapter(Delegate adapterDelegate){
        delegate = adapterDelegate;
    }


    /**
     * Type 1 is a normal row and type 2 a blank cell for a channel whose isVisible() is false.
     */
    @Override
    public int getItemViewType(int position) {

        Channel currentChannel = channels.get(position);
        // Hidden channels get the blank cell type

        if (currentChannel.isVisible()) {

            return 1;

        } else {

            return 2;

        }

    }

    /**
     * Specifying the layout to inflate into RecyclerView
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Any view type other than 1 gets the blank layout.
        if (viewType == 1) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.company_channels_items, parent, false);
            return new ViewHolder(view);

        } else {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.blank_channel_cell, parent, false);
            return new BlankViewHolder(view);

        }
    }

    /**
     * Populate Details Into View
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Blank cells have no text view to fill, so binding stops here.
        if (holder instanceof BlankViewHolder) {
            return;
        }

        ((TextView) holder.itemView.findViewById(R.id.tv_category_name)).setText(channels.get(position).getCategoryName());
    }

    private void onSelect(int index) {
        delegate.onSelect(channels.get(index));
    }

    /**
     * This will return the length of the list
     */
    @Override
    public int getItemCount() {
        return channels == null ? 0 : channels.size();
    }


    /**
     * Holds a channel row and forwards clicks to the delegate
     */
 class ViewHolder extends RecyclerView.ViewHolder {


        ViewHolder(View view) {
            super(view);
            passClicksToDelegate();

        }

        private void passClicksToDelegate(){
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // NO_POSITION means the item was removed or a layout update is pending, so the
                    // tap is ignored rather than indexing the list with -1.
                    if(getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    onSelect(getAdapterPosition());
                }
            });
        }
    }

    class BlankViewHolder extends ViewHolder {

        BlankViewHolder(View view) {
            super(view);
        }

    }
}
