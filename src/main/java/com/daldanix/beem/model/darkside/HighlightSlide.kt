/*
 * Reads one slide of a highlight from a dictionary where every field is optional, with 0, null or
 * false passed as the defaults. Numbers are narrowed to Int.
 */
package com.daldanix.beem.model.darkside

import com.daldanix.base.BaseDataObject

import org.codehaus.jackson.annotate.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class HighlightSlide : BaseDataObject() {
    var item_id = 0
    var type = 0
    var content: String? = null
    var text: String? = null
    var likes = 0
    var shares = 0
    var action_type = 0
    var action_data: String? = null
    var liked = false

    override fun initWithDict(data: Map<String, *>) {
        // toInt truncates, so a Double of 3.7 becomes 3, and a Long outside the Int range wraps.
        item_id = OptionalNumber(data, "item_id", 0).toInt()
        type = OptionalNumber(data, "type", 0).toInt()
        content = OptionalString(data, "content", null)
        text = OptionalString(data, "text", null)
        likes = OptionalNumber(data, "likes", 0).toInt()
        shares = OptionalNumber(data, "shares", 0).toInt()
        action_type = OptionalNumber(data, "action_type", 0).toInt()
        action_data = OptionalString(data, "action_data", null)
        liked = OptionalBool(data, "liked", false)
    }
}
