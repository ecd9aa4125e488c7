/*
 * Shows the user's company groups sorted into four collapsible sections and lets them ask to join
 * open groups. loadGroups clears and rebuilds the four section views, fetches the groups through
 * UserGroupsAPI, and routes each group by its hasAccess, requested, declined and revoked flags to
 * one section, building its panel with addPanel and the recursive addChannel. Section headers
 * share onClick, which flips a section body and its chevron, and the load path calls onClick
 * itself to flip empty sections. An open group's add button leads through onTapButtonAdd's
 * confirmation to sendRequest, whose success dialog calls loadGroups again to rebuild everything
 * from fresh data.
 */
package com.daldanix.core

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.daldanix.base.ReturnBlock
import com.daldanix.beem.R
import com.daldanix.beem.base.AbstractActivity
import com.daldanix.beem.commons.AppLogger
import com.daldanix.beem.connection.UserGroupsAPI
import com.daldanix.beem.utils.AppImageFetcher

/**
 * The activity registers itself as the click listener on every section header, so all header taps
 * arrive in the single onClick below.
 */
class GroupSubsActivity: AbstractActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_subs)

        // The same load runs again after a join request succeeds, which is why it lives in its own
        // method rather than inline here.
        loadGroups()
    }

    fun loadGroups() {
        // Content stays hidden behind the spinner until the success callback has filled all four
        // sections and swaps them back.
        findViewById<ScrollView>(R.id.scroll).visibility = View.GONE
        findViewById<ProgressBar>(R.id.spinner).visibility = View.VISIBLE

        // Clearing first matters on a reload from sendRequest; without it a second set of four
        // sections would be appended below the old ones.
        findViewById<LinearLayout>(R.id.lists).removeAllViews()


        var listOpen: View
        // Each section is inflated unattached and then added, giving on-screen order Open,
        // Pending, Granted, Declined/Revoked, which differs from the order the headers are
        // labelled further down.
        listOpen = layoutInflater.inflate(R.layout.group_section, findViewById<LinearLayout>(R.id.lists), false)
        listOpen.findViewById<ConstraintLayout>(R.id.section_head).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.lists).addView(listOpen)

        var listPend: View
        listPend = layoutInflater.inflate(R.layout.group_section, findViewById<LinearLayout>(R.id.lists), false)
        listPend.findViewById<ConstraintLayout>(R.id.section_head).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.lists).addView(listPend)

        var listGran: View
        listGran = layoutInflater.inflate(R.layout.group_section, findViewById<LinearLayout>(R.id.lists), false)
        listGran.findViewById<ConstraintLayout>(R.id.section_head).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.lists).addView(listGran)

        var listDecl: View
        listDecl = layoutInflater.inflate(R.layout.group_section, findViewById<LinearLayout>(R.id.lists), false)
        listDecl.findViewById<ConstraintLayout>(R.id.section_head).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.lists).addView(listDecl)

        // The four section views are captured by this callback, so groups are placed into the
        // sections built just above, even though the response arrives later.
        UserGroupsAPI.getCompanyGroups(object : ReturnBlock() {
            override fun success(response: Any) {
                try {
                    // A response without a companyGroups list, or with other types, throws here;
                    // the catch at the end only prints it, leaving the content hidden and the
                    // spinner showing.
                    val r = response as Map<*, *>
                    val companyGroups = r.get("companyGroups") as ArrayList<Map<String, Any>>
                    for (dict in companyGroups) {
                        val gr = UserGroupsAPI.CompanyGroup()
                        gr.initWithDict(dict)  // parses to the channels heirarchy
                        gr.fixChannels()

                        AppLogger.log_d(gr.toString())
                        val hasAccess = gr.hasAccess
                        val requested = gr.requested
                        val declined = gr.declined
                        val revoked = gr.revoked

                        // Declined or revoked wins over every other flag. Among the rest,
                        // hasAccess is tested before requested, so hasAccess=true with
                        // requested=true lands in Granted, and each group goes to exactly one
                        // section.
                        if (!declined && !revoked) {
                            // OPEN GROUPS: ones without access that are not requested (and not declined)
                            if (!hasAccess && !requested) {
                                // addPanel has already attached the panel to the section, so only
                                // the button still needs setting up here.
                                var panel = addPanel(gr, listOpen.findViewById<LinearLayout>(R.id.sectionLayout))
                                if (panel != null) {
                                    val b = panel.findViewById<TextView>(R.id.buttonAdd)
                                    if (b != null)
                                        b.isEnabled = true
                                }
                                if (panel != null) {
                                    val b = panel.findViewById<TextView>(R.id.buttonAdd)
                                    if (b != null)
                                        // The tag is what onTapButtonAdd later casts back to a
                                        // CompanyGroup; buttons in the other sections stay
                                        // disabled and untagged.
                                        b.tag = gr
                                }
                            } else if (hasAccess && !declined) {
                                var panel = addPanel(gr, listGran.findViewById<LinearLayout>(R.id.sectionLayout))
                                if (panel != null) {
                                    val v = panel.findViewById<TextView>(R.id.groupInfo)
                                    if (v != null)
                                        // Granted panels replace the join invitation text from
                                        // addPanel and hide the channel list, since there is
                                        // nothing left to join.
                                        v.setText("Receiving notifications and updates!")
                                    val c = panel.findViewById<ConstraintLayout>(R.id.channelList)
                                    if (c != null)
                                        c.setVisibility(View.GONE)
                                    val b = panel.findViewById<TextView>(R.id.buttonAdd)
                                    if (b != null) {
                                        b.isEnabled = false
                                        b.text = getString(R.string.icon_circle_tick)
                                    }
                                }
                            } else if (!hasAccess && requested && !declined) {
                                // Pending shows the same tick as Granted but in orange, while
                                // Declined/Revoked below uses a cross in dark red.
                                var panel = addPanel(gr, listPend.findViewById<LinearLayout>(R.id.sectionLayout))
                                if (panel != null) {
                                    val b = panel.findViewById<TextView>(R.id.buttonAdd)
                                    if (b != null) {
                                        b.isEnabled = false
                                        b.text = getString(R.string.icon_circle_tick)
                                        b.setTextColor(getColor(R.color.beem_icon_orange))
                                    }
                                }
                            }
                        } else {
                            var panel = addPanel(gr, listDecl.findViewById<LinearLayout>(R.id.sectionLayout))
                            if (panel != null) {
                                val b = panel.findViewById<TextView>(R.id.buttonAdd)
                                if (b != null) {
                                    b.isEnabled = false
                                    b.text = getString(R.string.icon_circle_cross)
                                    b.setTextColor(getColor(R.color.beem_icon_darkred))
                                }
                            }
                        }
                    }

                    // Counts are taken before any placeholder is inflated, so the empty row is
                    // never counted; three panels give "OPEN GROUPS (3)".
                    val lOpen = listOpen.findViewById<LinearLayout>(R.id.sectionLayout)
                    if (lOpen.getChildCount() > 0)
                        listOpen.findViewById<TextView>(R.id.sectionName).text = String.format("OPEN GROUPS (%s)", lOpen.getChildCount())
                    else {
                        listOpen.findViewById<TextView>(R.id.sectionName).text = "OPEN GROUPS"
                        // The placeholder is inflated straight into the section body, and onClick
                        // then flips that body's visibility, so an empty section starts in the
                        // opposite state from the one the group_section layout gives it.
                        layoutInflater.inflate(R.layout.group_section_empty, listOpen.findViewById<LinearLayout>(R.id.sectionLayout), true)
                        onClick(listOpen)
                    }
                    val lPend = listPend.findViewById<LinearLayout>(R.id.sectionLayout)
                    if (lPend.getChildCount() > 0)
                        listPend.findViewById<TextView>(R.id.sectionName).text = String.format("PENDING (%s)", lPend.getChildCount())
                    else {
                        listPend.findViewById<TextView>(R.id.sectionName).text = "PENDING"
                        layoutInflater.inflate(R.layout.group_section_empty, listPend.findViewById<LinearLayout>(R.id.sectionLayout), true)
                        onClick(listPend)
                    }
                    val lDecl = listDecl.findViewById<LinearLayout>(R.id.sectionLayout)
                    if (lDecl.getChildCount() > 0)
                        listDecl.findViewById<TextView>(R.id.sectionName).text = String.format("DECLINED/REVOKED (%s)", lDecl.getChildCount())
                    else {
                        listDecl.findViewById<TextView>(R.id.sectionName).text = "DECLINED/REVOKED"
                        layoutInflater.inflate(R.layout.group_section_empty, listDecl.findViewById<LinearLayout>(R.id.sectionLayout), true)
                        onClick(listDecl)
                    }
                    val lGran = listGran.findViewById<LinearLayout>(R.id.sectionLayout)
                    if (lGran.getChildCount() > 0)
                        listGran.findViewById<TextView>(R.id.sectionName).text = String.format("GRANTED (%s)", lGran.getChildCount())
                    else {
                        listGran.findViewById<TextView>(R.id.sectionName).text = "GRANTED"
                        layoutInflater.inflate(R.layout.group_section_empty, listGran.findViewById<LinearLayout>(R.id.sectionLayout), true)
                        onClick(listGran)
                    }

                    // The content is revealed only after every section has its panels and its
                    // label, so the user never sees a half-built list.
                    findViewById<ScrollView>(R.id.scroll).setVisibility(View.VISIBLE)
                    findViewById<ProgressBar>(R.id.spinner).setVisibility(View.GONE)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        })
    }

    /**
     * Builds one group's panel, attaches it to the given section body, and returns it so the
     * caller can adjust the panel's button and info text.
     */
    fun addPanel(group: UserGroupsAPI.CompanyGroup, list: LinearLayout): View {
        val groupName = group.groupName
        val groupDescription = group.groupDescription
        val channels = group.channels

        var view = layoutInflater.inflate(R.layout.group_list, list, false)
        list.addView(view)
        view.findViewById<TextView>(R.id.groupName).text = groupName
        view.findViewById<TextView>(R.id.groupDesc).text = groupDescription
        // With channelsNew of 0 the generic text is used; 1 gives "access to 1 new channel", and 3
        // gives "3 new channels".
        if (group.channelsNew <= 0)
            view.findViewById<TextView>(R.id.groupInfo).text = "Join this group to receive notifications and updates!"
        else
            view.findViewById<TextView>(R.id.groupInfo).text = String.format("Join this group for access to %s new channel%s, notifications and updates!", group.channelsNew, if (group.channelsNew > 1) "s" else "")
        // For example, 2 and 5 produce "2 New / 5 Total Channels".
        view.findViewById<TextView>(R.id.channelListTitle).text = String.format("%s New / %s Total Channels", group.channelsNew, group.channelsTotal)

        for (channel in channels) {
            addChannel(channel, view)
        }
        // Only an empty channels list hides the container; a group whose channels are all
        // accessible keeps it visible with no rows inside.
        if (channels.size <= 0) {  // a group without any channels gets no channel list
            view.findViewById<ConstraintLayout>(R.id.channelList).visibility = View.GONE
        }

        return view;
    }

    /**
     * Walks the channel tree depth-first and adds a row for every channel the user cannot access,
     * flattening the tree into one list in pre-order inside the panel's channelListChannels.
     */
    fun addChannel(channel: UserGroupsAPI.CompanyChannel, panel: View) {
        // list the channels the user cannot access yet
        if (!channel.accessible) {
            val channelName = channel.name
            var view = layoutInflater.inflate(R.layout.channel_row, panel.findViewById<LinearLayout>(R.id.channelListChannels), false)
            view.findViewById<TextView>(R.id.title).text = channelName
            if (channel.image != null)
                // A channel without an image gets the plain circle drawable instead of a fetched
                // picture.
                AppImageFetcher.getInstance().imageFetcher.loadImage(channel.image, view.findViewById<ImageView>(R.id.icon))
            else
                view.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.shape_circle)
            panel.findViewById<LinearLayout>(R.id.channelListChannels).addView(view)
            // The spacer is hidden only on root channels and shown on every nested one.
            if (channel.root)
                view.findViewById<View>(R.id.spacer).visibility = View.GONE
            else
                view.findViewById<View>(R.id.spacer).visibility = View.VISIBLE
        }

        // Subchannels are visited even when their parent was skipped as accessible, so an
        // inaccessible child of an accessible channel still gets a row.
        val subchannels = channel.subchannels
        if (subchannels != null)
            for (c in subchannels)
                addChannel(c, panel)
    }

    /**
     * Acts as a toggle. A visible section body is hidden and its chevron set to down; otherwise
     * the body, if found inside v, is shown and the chevron set to up. Both header taps and the
     * load path's empty-section calls come through here.
     */
    override fun onClick(v: View?) {
        if (v != null)
            if (v.findViewById<LinearLayout>(R.id.sectionLayout) != null && v.findViewById<LinearLayout>(R.id.sectionLayout)!!.getVisibility() == View.VISIBLE) {
                if (v.findViewById<LinearLayout>(R.id.sectionLayout) != null)
                    v.findViewById<LinearLayout>(R.id.sectionLayout)!!.setVisibility(View.GONE)
                v.findViewById<TextView>(R.id.sectionCollapse)!!.text = getString(R.string.icon_chevron_down)
                return
            }
        if (v != null)
            if (v.findViewById<LinearLayout>(R.id.sectionLayout) != null)
                v.findViewById<LinearLayout>(R.id.sectionLayout)!!.setVisibility(View.VISIBLE)
        if (v != null)
            if (v.findViewById<TextView>(R.id.sectionCollapse) != null)
                v.findViewById<TextView>(R.id.sectionCollapse)!!.text = getString(R.string.icon_chevron_up)
    }

    /**
     * Uses the same toggle pattern for a single panel's channel rows, driven by
     * channelListChannels and channelListCollapse instead of the section views.
     */
    fun onTapToggleChannels(v: View) {
        if (v.findViewById<LinearLayout>(R.id.channelListChannels) != null && v.findViewById<LinearLayout>(R.id.channelListChannels)!!.getVisibility() == View.VISIBLE) {
            if (v.findViewById<LinearLayout>(R.id.channelListChannels) != null)
                v.findViewById<LinearLayout>(R.id.channelListChannels)!!.setVisibility(View.GONE)
            v.findViewById<TextView>(R.id.channelListCollapse)!!.text = getString(R.string.icon_chevron_down)
            return
        }
        if (v.findViewById<LinearLayout>(R.id.channelListChannels) != null)
            v.findViewById<LinearLayout>(R.id.channelListChannels)!!.setVisibility(View.VISIBLE)
        if (v.findViewById<TextView>(R.id.channelListCollapse) != null)
            v.findViewById<TextView>(R.id.channelListCollapse)!!.text = getString(R.string.icon_chevron_up)
    }

    fun onTapButtonAdd(view: View) {
        val builder = AlertDialog.Builder(this)
        // Only Open-section buttons carry a CompanyGroup tag from loadGroups; a view without one
        // makes this cast throw.
        val group = view.tag as UserGroupsAPI.CompanyGroup

        builder.setMessage("Request access to the channel '" + group.groupName + "'?")
                // Add the buttons
                .setPositiveButton(R.string.yes) { dialog, id ->
// User clicked Yes button
                    sendRequest(group)
                    // The request goes out before the dialog closes, and sendRequest hides the
                    // content behind the spinner straight away.
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.no) { dialog, id ->
// User cancelled the dialog
                    dialog.dismiss()
                }
        // Create the AlertDialog
        builder.create().show()
    }

    /**
     * Hides the content and sends an access request for the group's id, with an empty string as
     * the second argument.
     */
    fun sendRequest(group: UserGroupsAPI.CompanyGroup) {
        findViewById<ScrollView>(R.id.scroll).setVisibility(View.GONE)
        findViewById<ProgressBar>(R.id.spinner).setVisibility(View.VISIBLE)

        val groupId = group.groupId
        UserGroupsAPI.createGroupAccessRequest(groupId, "", object : ReturnBlock() {
            override fun success(response: Any) {
                // Inside the callback object, this refers to the ReturnBlock, so the activity has
                // to be named explicitly to build the dialog.
                AlertDialog.Builder(this@GroupSubsActivity).setMessage("Request to join '" + group.groupName + "' has been sent.")
                        .setPositiveButton(R.string.ok) { dialog, id ->
                            loadGroups()
                            // Pressing OK rebuilds every section through loadGroups, so the groups
                            // are shown again from freshly fetched server data.
                            dialog.dismiss()
                        }.create().show()
            }
        })
    }

}
