/*
 * Serializable data class for a news article from a channel, where the image may be null.
 */
package com.garreza.model

import java.io.Serializable
import java.util.Date

data class News(

    var _id: String,
    var title: String,
    var description: String,
    var link: String,
    var pubDate: Date,
    var channel: NewsChannel,
    var image: String?

) : Serializable {

    /**
     * Declared outside the constructor, so equals, hashCode, copy and toString ignore it.
     */
    var isBrNews: Boolean = false
}
