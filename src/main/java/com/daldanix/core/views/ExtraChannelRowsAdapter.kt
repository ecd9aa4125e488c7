/*
 * Shows a vertical list of channel rows, each with a title and its own horizontal list of channel
 * cells. Each row holder owns an inner adapter, and its cells report clicks back to the outer
 * adapter, which holds one selected channel for all rows. A click stores that channel, tells the
 * delegate and calls notifyDataSetChanged on the outer list. Rebinding each row then refreshes its
 * inner adapter, so every visible cell recomputes its selected state against the stored channel.
 */
package com.daldanix.core.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.daldanix.beem.R
import com.daldanix.beem.utils.AppImageFetcher
import com.daldanix.channels.Channel

import kotlinx.android.synthetic.main.extra_channel_cell.view.extras_icon
import kotlinx.android.synthetic.main.extra_channel_cell.view.title
import kotlinx.android.synthetic.main.extra_channel_row.view.extra_channel_row
import kotlinx.android.synthetic.main.extra_channel_row.view.row_title

class ExtraChannelRowsAdapter(private val rows: ArrayList<Channel.Row>, private val context: Context, val delegate: HomePageChannelAdapter.Delegate): RecyclerView.Adapter<ExtraChannelRowsAdapter.ViewHolder>() {
    /**
     * Shared by all inner cells: a cell in any row is drawn selected when its channel equals this
     * one.
     */
    private var selectedChannel: Channel? = null

    //region View Holder
    class ViewHolder(private val view: View, private val context: Context, val parentAdapter: ExtraChannelRowsAdapter) : RecyclerView.ViewHolder(view) {
        /**
         * Created once per holder with an empty list; bind swaps in each row's channels, so a
         * recycled holder reuses this adapter.
         */
        var row_adapter = ExtraChannelRowAdapter(arrayListOf(), parentAdapter )

        init {
            view.extra_channel_row.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            view.extra_channel_row.adapter = row_adapter
        }

        fun bind(row: Channel.Row) {
            view.row_title.text = row.title
            row_adapter.channels = row.channels
            // Needed because channels is replaced directly, and the inner adapter has no other way
            // to learn that its data changed.
            row_adapter.notifyDataSetChanged()
        }
    }
    //endregion

    //region Lifecycle
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
    {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.extra_channel_row, parent, false)
        return ViewHolder(view, context, this)
    }
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val row = rows[position]
        holder.bind(row)
    }
    override fun getItemCount(): Int {
        return rows.size
    }
    //endregion

    fun setSelected(channel: Channel) {
        selectedChannel = channel
        // Rebinds every row, which rebinds every cell, so the previously selected cell clears and
        // the new one is drawn selected.
        notifyDataSetChanged()
    }

    /**
     * A null channel, which a cell has before its first bind, is ignored. The position argument is
     * not passed on; the delegate always receives -1.
     */
    fun selectItem(channel: Channel?, position: Int) {
        if(channel != null) {
            setSelected(channel)
            delegate.onItemSelected(channel, -1)
        }
    }

    //region RowAdapter
    class ExtraChannelRowAdapter(var channels: ArrayList<Channel>, val parentAdapter: ExtraChannelRowsAdapter) :
        RecyclerView.Adapter<ExtraChannelRowAdapter.ViewHolder>() {

        //region View Holder
        class ViewHolder(private val view: View, val parentAdapter: ExtraChannelRowsAdapter) :
            RecyclerView.ViewHolder(view),
            View.OnClickListener {
            var channel: Channel? = null

            init {
                view.setOnClickListener(this)

            }

            fun bind(channel: Channel) {
                this.channel = channel
                view.title.text = channel.text
                AppImageFetcher.getInstance()
                    .loadIcon(channel.imageUrl, view.extras_icon, 100)
                // Compared with equals, so an equal channel in another row also shows as selected.
                view.isSelected = channel == parentAdapter.selectedChannel
            }
            override fun onClick(view: View) {
                // A holder that was removed or is not yet laid out has no position, so the click
                // is dropped.
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return
                }
                parentAdapter.selectItem(channel, adapterPosition)
            }
        }
        //endregion
        //region Lifecycle
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.extra_channel_cell, parent, false)
            return ViewHolder(view, parentAdapter)
        }
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val channel = channels[position]
            holder.bind(channel)
        }
        override fun getItemCount(): Int {
            return channels.size
        }
        //endregion
    }
    //endregion
}
