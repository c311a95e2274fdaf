/*
 * Titled text section with a visibility flag.
 */
package com.garreza.model

import java.io.Serializable

class Content(var title: String = "",
              var text: String = "",
              var showContent: Boolean = false) : Serializable {
    /**
     * Strips leading newlines, then each "Referências" together with the newlines and the one line
     * after it, so "\n\nIntro\nReferências\nfoo\nbar" becomes "Intro\n\nbar".
     */
    fun getContentText(): String {
        return text.replace("^\n*".toRegex(), "").replace("Referências\n*.*".toRegex(), "")
    }
}
