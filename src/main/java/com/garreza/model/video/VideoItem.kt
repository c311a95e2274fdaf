/*
 * Serializable result entry pairing a VideoId with its Snippet metadata.
 */
package com.garreza.model.video

import java.io.Serializable

class VideoItem(
        val id: VideoId,
        val snippet: Snippet
):Serializable {
}
