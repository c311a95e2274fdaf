/*
 * Serializable top-level result: a region code plus its list of VideoItem entries.
 */
package com.garreza.model.video

import java.io.Serializable

class Video(
        val regionCode: String,
        val items: List<VideoItem>) : Serializable {
}
