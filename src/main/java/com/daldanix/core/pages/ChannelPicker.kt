/*
 * Shows a channel list from the channel manager's edit channels as checkable rows and keeps the
 * checked set inside its adapter. The fragment's view starts hidden, and tapping the blackout view
 * hides it again and calls the close delegate. Each row's checkbox reports to the adapter through
 * Delegate. Checking a channel adds every channel from its flatten() result, and unchecking
 * removes those plus its direct parent, then redraws all rows. getChannelCSV and getChannels read
 * that set, so they need onCreateView to have run first, since channel_list is lateinit.
 */
package com.daldanix.core.pages

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.daldanix.beem.R
import com.daldanix.beem.utils.AppImageFetcher
import com.daldanix.channels.Channel
import com.daldanix.channels.ChannelManager

class ChannelPicker : Fragment() {
    lateinit var channel_list: RecyclerView
    var closeDelegate: CloseDelegate? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.activity_channel_picker, container, false)

        val layoutManager = LinearLayoutManager(context)
        channel_list = view.findViewById(R.id.channel_list)
        channel_list.layoutManager = layoutManager
        view.visibility = View.GONE

        val blackout = view.findViewById<View>(R.id.channel_picker_blackout)

        blackout.setOnClickListener {
            view.visibility = View.GONE
            closeDelegate?.onClosePicker()
        }

        // The adapter is created on each onCreateView, so a recreated view starts with an empty
        // checked set.
        channel_list.adapter = ChannelAdapter(ChannelManager.getInstance().editChannels)

        return view
    }

    fun getChannelCSV(): String {
        // Throws if called before onCreateView has assigned channel_list.
        return (channel_list.adapter as ChannelAdapter).getChannelCSV()
    }

    fun getChannels(): ArrayList<Channel> {
        return (channel_list.adapter as ChannelAdapter).getChannels()
    }

    fun setDelegate(delegate: CloseDelegate) {
        closeDelegate = delegate
    }

    private class ViewHolder(private val view: View, private val delegate: Delegate) : RecyclerView.ViewHolder(view), CompoundButton.OnCheckedChangeListener {
        private lateinit var channel: Channel
        init {
            // The listener is attached before any channel is bound; it only fires once bind has
            // assigned channel.
            view.findViewById<CheckBox>(R.id.checkbox).setOnCheckedChangeListener(this)
        }

        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            if (isChecked) delegate.onChannelChecked(channel)
            else delegate.onChannelUnchecked(channel)
        }

        fun bind(channel: Channel, checked: Boolean) {
            // The channel is assigned before isChecked is set on the next lines, because setting
            // isChecked can fire onCheckedChanged, which reads channel.
            this.channel = channel
            view.findViewById<TextView>(R.id.title).text = channel.categoryName
            view.findViewById<CheckBox>(R.id.checkbox).isChecked = checked

            // The spacer is visible only for rows whose channel has a parent.
            if (channel.parent == null) view.findViewById<View>(R.id.spacer).visibility = View.GONE
            else view.findViewById<View>(R.id.spacer).visibility = View.VISIBLE

             // Channels without an image URL get the circle drawable, which also replaces any icon
             // left from a recycled row.
             if (channel.imageUrl == null) view.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.shape_circle)
            else AppImageFetcher.getInstance().loadIcon(channel.imageUrl, view.findViewById(R.id.icon), 100)

        }
    }

    private class ChannelAdapter(
        private val channels: ArrayList<Channel>
        ) : RecyclerView.Adapter<ViewHolder>(), Delegate {
        /**
         * Set for the length of a bind so the checkbox callbacks caused by bind() do not change
         * checkedChannels.
         */
        private var onBind: Boolean = false
        private val checkedChannels = ArrayList<Channel>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.channel_picker_row, parent, false)

            return ViewHolder(view, this)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            onBind = true            //get the channel of the correct position
            val channel = channels[position]

            //bind the correct values to the current holder
            holder.bind(channel, checkedChannels.contains(channel))

            //unset onBind before exiting
            onBind = false
        }

        override fun getItemCount(): Int {
            return channels.size
        }

        //delegate functionalities
        override fun onChannelChecked(channel: Channel) {

            //update none if call is originating from internal onBind
            if (onBind) return

            var change = false
            //check all children and add them if they are not already there
            for (child in channel.flatten()) {
                // The contains check keeps each channel in the list once when overlapping channels
                // are checked.
                if (!checkedChannels.contains(child)) {
                    checkedChannels.add(child)
                    change = true
                }
            }

            //update what is shown if any changes have be done
            if (change) update()
        }

        override fun onChannelUnchecked(channel: Channel) {

            //update none if call is originating from internal onBind
            if (onBind) return

            var change = false
            //remove all children and itself if present
            for (child in channel.flatten()) {
                // A loop rather than a single remove, since ArrayList.remove drops only the first
                // matching entry.
                while (checkedChannels.contains(child)) {
                    checkedChannels.remove(child)
                    change = true
                }
            }

            //remove the parent as not all of its children are checked anymore
            if (channel.parent != null) {
                // Only the direct parent is removed; channels further up are left as they are.
                val parent = channel.parent
                while (checkedChannels.contains(parent)) {
                    checkedChannels.remove(parent)
                    change = true
                }
            }

            //update what is shown if any changes have be done
            if (change) update()
        }

        private fun update() {
            if (onBind) return
            // Rebinds every row so checkboxes of related channels show the new state.
            notifyDataSetChanged()
        }

        fun getChannelCSV(): String {
            // Joins category ids with the default ", " separator, so checked ids 3 and 7 give "3,
            // 7".
            return checkedChannels.joinToString(transform = { "${it.categoryId}" })
        }

        fun getChannels(): ArrayList<Channel> {
            // Returns the adapter's own list, so changes made by the caller alter what the picker
            // treats as checked.
            return checkedChannels
        }

    }

    interface Delegate {
        fun onChannelChecked(channel: Channel)
        fun onChannelUnchecked(channel: Channel)
    }

    interface CloseDelegate {
        fun onClosePicker()
    }

    companion object {
        const val RETURN_CHANNELS_CSV = 4201
    }
}
