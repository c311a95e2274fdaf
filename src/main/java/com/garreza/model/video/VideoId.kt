/*
 * Serializable pair of a kind string and a video identifier.
 */
package com.garreza.model.video

import java.io.Serializable

class VideoId(
        val kind: String,
        val videoId: String) : Serializable{
}
