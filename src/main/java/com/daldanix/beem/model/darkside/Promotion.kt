/*
 * Serializable data holder for a promotion with no parsing of its own; Jackson skips unknown JSON
 * fields.
 */
package com.daldanix.beem.model.darkside

import org.codehaus.jackson.annotate.JsonIgnoreProperties
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
class Promotion : Serializable {
    var id: Int = 0
    var expiry_timestamp: Long = 0
    var page_html: String? = null
    var popover: Boolean = false
    var seen: Boolean = false
}
