/*
 * Serializable metadata for one video result: publish date, title, description, thumbnails and
 * channel.
 */
package com.garreza.model.video

import java.io.Serializable
import java.util.Date

class Snippet(
        val publishedAt: Date,
        val title: String,
        val description: String,
        val thumbnails: Thumbnail,
        val channelTitle: String,
        val channelId: String) : Serializable{
}
