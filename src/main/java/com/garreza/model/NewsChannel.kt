/*
 * Serializable data record for a news channel: id, name and an optional image.
 */
package com.garreza.model

import java.io.Serializable

data class NewsChannel(
    var _id	:String,
    var name	:String,
    var image	:String?

) : Serializable
