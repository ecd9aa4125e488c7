/*
 * Holds playback settings for a highlight, read from a dictionary where every key is optional,
 * with null, 0 and false passed as the defaults.
 */
package com.daldanix.beem.model.darkside

import com.daldanix.base.BaseDataObject

import org.codehaus.jackson.annotate.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class HighlightConfig : BaseDataObject() {
    var slideTransition: String? = null
    var imageSlideDuration: Long = 0
    var startVideoOnMute: Boolean = false
    override fun initWithDict(data: Map<String, *>) {
        this.slideTransition = OptionalString(data, "slideTransition", null)
        this.imageSlideDuration = OptionalNumber(data, "imageSlideDuration", 0).toLong()
        this.startVideoOnMute = OptionalBool(data, "startVideoOnMute", false)
    }
}
