/*
 * Fetches the company's groups and sends group access requests through the shared server template,
 * and parses the returned data into groups and channels. CompanyGroup.initWithDict builds a
 * CompanyChannel for each entry of its channels data, and a channel of type 2 builds its
 * subchannels in turn. fixChannels must be called on the group afterwards to drop top-level
 * channels that also appear as another channel's subchannel.
 */
package com.daldanix.beem.connection

import com.daldanix.base.BaseDataObject
import com.daldanix.base.ReturnBlock
import com.daldanix.beem.commons.AppLogger
import org.codehaus.jackson.annotate.JsonIgnoreProperties
import org.springframework.http.HttpMethod

object UserGroupsAPI : BeemTemplate() {
    /**
     * Fetches all Company Groups
     *
     * @param block       ReturnBlock
     */

    fun getCompanyGroups(block: ReturnBlock) {
        val params = this.baseParams()

        // Asks for each group's channels as well; the identity transform hands the response data
        // to block unchanged.
        params.put("withChannels", true)

        performCall("get_company_groups", params, HttpMethod.GET, block) { dataParam -> dataParam }
    }

    /**
     * Creates an Access Request for a given group
     *
     * @param groupId
     * @param reason
     * @param block
     */

    fun createGroupAccessRequest(groupId:Number, reason: String?, block: ReturnBlock) {
        val params = this.baseParams()

        params.put("group_id", groupId)
        // The reason is sent only when one is given.
        reason?.let { params.put("reason", reason) }

        performCall("create_group_access_request", params, HttpMethod.GET, block) { dataParam -> dataParam }
    }

    /**
     * CompanyChannel
     *
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class CompanyChannel : BaseDataObject() {
        var id:Number = 1
        var name:String = "[blank]"
        var type:Number = 1
        var accessible: Boolean = true
        var image:String? = null
        var core:Boolean = false
        var root:Boolean = false

        var parent:CompanyChannel? = null

        var subchannels:ArrayList<CompanyChannel>? = null

        var info:String = "[blank]"

        /**
         * Fills the fields from data, keeping the current values for keys that are missing. It
         * returns whether the channel belongs in its group's top-level list: true when it is
         * accessible and a root, when it has no parent, or when its parent is not accessible.
         */
        fun initWithDict2(data:Map<String, Any>, parent:CompanyChannel? = null) : Boolean {
            this.id = this.OptionalNumber(data, "id", this.id)
            this.name = this.OptionalString(data, "name", this.name)
            this.type = this.OptionalNumber(data, "type", this.type)
            this.accessible = this.OptionalBool(data, "accessible", this.accessible)
            this.image = this.OptionalString(data, "image", this.image)
            this.core = this.OptionalBool(data, "core", this.core)
            this.root = this.OptionalBool(data, "root", this.root)

            // Summary text of the parsed fields. For example, id 5, name Sales, type 1, core false
            // and root true give "5 Sales 1 false true".
            this.info = "%s %s %s %s %s".format(this.id, this.name, this.type, this.core, this.root)
            this.parent = parent

            // Only channels of type 2 read subchannels, and the list stays null when the data has
            // none.
            if (this.type == 2) {
                val subchannelsData = this.OptionalArray(data, "subchannels", subchannels)
                if (subchannelsData.size > 0) {
                    this.subchannels = ArrayList<CompanyChannel>()
                    subchannelsData.forEach {
                        val subchannel = CompanyChannel()
                        // Subchannels are built without a parent, so each one gets a null parent.
                        subchannel.initWithDict2(it as Map<String, Any>)
                        this.subchannels?.add(subchannel)
                    }
                }
            }

            return (this.accessible && this.root) || parent == null || !parent.accessible
        }

        fun fixSubChannels(group:CompanyGroup) {
            // Removes from the group's top-level list every channel whose id matches one of this
            // channel's subchannels.
            if (this.subchannels == null) return;

            this.subchannels?.forEach {
                group.removeFromRoot(it)
            }
        }
    }

    /**
     * CompanyGroup
     *
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class CompanyGroup : BaseDataObject() {
        var hasAccess:Boolean = false
        var requested:Boolean = false
        var granted:Boolean = false
        var declined:Boolean = false
        var revoked:Boolean = false
        var groupId:Number = 0
        var groupName:String = "[blank]"
        var groupDescription:String = "[blank]"

        var channels:ArrayList<CompanyChannel>  = ArrayList<CompanyChannel>()

        var channelsNew:Int = 0
        var channelsTotal:Int = 0

        override fun initWithDict(data:Map<String, Any>) {
            AppLogger.log_d(data.toString())

            this.hasAccess = this.OptionalBool(data, "hasAccess", this.hasAccess)
            this.requested = this.OptionalBool(data, "requested", this.requested)
            this.granted = this.OptionalBool(data, "granted", this.granted)
            this.declined = this.OptionalBool(data, "declined", this.declined)
            this.revoked = this.OptionalBool(data, "revoked", this.revoked)

            this.groupId = this.OptionalNumber(data, "groupId", this.groupId)
            this.groupName = this.OptionalString(data, "groupName", this.groupName)
            this.groupDescription = this.OptionalString(data, "description", this.groupDescription)

            val channelsData = this.OptionalArray(data, "channels", this.channels)
            if (channelsData.size > 0) {
                channelsData.forEach {
                    val channel = CompanyChannel()
                    // initWithDict2 is called without a parent here, so it returns true and each
                    // parsed channel is added.
                    if (channel.initWithDict2(it as Map<String, Any>)) {
                        this.channels.add(channel)
                    }

                    // Counts inaccessible channels, whether or not they were added.
                    if (!channel.accessible) {
                        this.channelsNew++
                    }
                }


                // This is the size of the raw data and is set only when it has entries; otherwise
                // it stays 0.
                this.channelsTotal = channelsData.size
            }
        }

        /**
         * Must run after initWithDict has filled channels.
         */
        fun fixChannels() {
            // Iterate over a copy, since removeFromRoot modifies channels
            ArrayList(this.channels).forEach {
                it.fixSubChannels(this)
            }
        }

        /**
         * Removes only the first channel whose id equals that of channelToRemove, and nothing when
         * no id matches.
         */
        fun removeFromRoot(channelToRemove:CompanyChannel) {
            this.channels.forEach {
                if (it.id == channelToRemove.id) {
                    this.channels.remove(it)
                    // Returns from removeFromRoot straight after the removal, so forEach does not
                    // go on over the changed list.
                    return
                }
            }
        }
    }
}
