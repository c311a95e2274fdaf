/*
 * Supported content languages; language is the key into Game's contents and summaries maps.
 */
package com.garreza.model

import java.io.Serializable

enum class ContentLanguage(val language: String) : Serializable {
    EN("en"), PT("pt")
}
