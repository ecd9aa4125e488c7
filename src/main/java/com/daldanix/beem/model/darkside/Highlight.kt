/*
 * Builds a highlight from a decoded dictionary. The id, title, details, timestamp and content
 * array are read with the Required helpers, and the config with an Optional one. Each content
 * entry becomes a HighlightSlide.
 */
package com.daldanix.beem.model.darkside

import com.daldanix.base.BaseDataObject

import org.codehaus.jackson.annotate.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class Highlight : BaseDataObject() {
    var highlight_id = 0
    var title: String? = null
    var updated_at: Long = 0
    var config: HighlightConfig? = null
    var content: ArrayList<HighlightSlide>? = null
    var details: String? = null

    override fun initWithDict(data: Map<String, *>) {
        this.highlight_id = RequiredNumber(data, "highlight_id").toInt()
        this.title = RequiredString(data, "title")
        this.details = RequiredString(data, "details")
        this.updated_at = RequiredNumber(data, "updated_at").toLong()
        // A fresh HighlightConfig is passed as the fallback for a missing config.
        this.config = OptionalObject(data, "config", HighlightConfig())
        // The list is replaced rather than appended to, so a second initWithDict call drops
        // earlier slides; an entry that is not a map fails the cast.
        content = ArrayList<HighlightSlide>()
        for (entry in RequiredArray(data, "content")) {
            val slide = HighlightSlide()
            slide.initWithDict(entry as Map<String, Any>)
            content?.add(slide)
        }
    }
}
