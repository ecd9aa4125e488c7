/*
 * Keeps highlights in a singleton cache, filled either from the login data's single highlight or
 * from a BeemTemplate request, and passes them to a callback. The synchronous lookups only read
 * that cache, so they return null or 0 until getHighlights has stored a result.
 */
package com.daldanix.story

import com.daldanix.base.ReturnBlock
import com.daldanix.beem.commons.AppCache
import com.daldanix.beem.connection.BeemTemplate
import com.daldanix.beem.model.darkside.Highlight
import com.daldanix.beem.settings.AppSettings

object HighlightsManager {
    /**
     * Null until getHighlights stores a result; each later result replaces it.
     */
    private var highlights: Array<Highlight>? = null

    fun getHighlights(completion: (Array<Highlight>) -> Unit) {
        val provisionHighlight = AppCache.getInstance().loginData?.highlight

        // A highlight from the login data takes precedence, and the BeemTemplate request is
        // skipped.
        if (provisionHighlight != null) {
            val list = arrayOf(provisionHighlight)
            highlights = list
            completion.invoke(list)
        }
        else {
            BeemTemplate.getInstance().getHighlights(object : ReturnBlock() {
                override fun success(response: Any?) {
                    // A null response leaves the cache unchanged and completion is never called.
                    response?.let {
                        (it as Array<Highlight>).let {
                            highlights = it
                            completion.invoke(it)
                        }
                    }
                }
            })
        }
    }

    fun getStaleHighlights(): Array<Highlight>? {
        return highlights
    }

    fun getStaleHighlight(id: Int): Highlight? {
        highlights?.let {
            // Linear scan that returns the first match.
            for (h in it) {
                if (h.highlight_id == id)
                    return h
            }
        }
        return null
    }

    // 0: no highlights, 1: a highlight updated since last seen, 2: all highlights seen
    fun hasPendingHighlight(): Int {
        var retVal = 0
        highlights?.let {
            if (it.size > 0) {
                retVal = 2

                for (highlight in it) {
                    // With last-seen time 100, a highlight updated at 150 gives 1; one updated
                    // exactly at 100 still counts as seen.
                    if (highlight.updated_at > AppSettings.getLastSeenHighlightTime()) {
                        retVal = 1
                        break
                    }
                }
            }
        }

        return retVal
    }
}
