/*
 * Serializable data pair linking one CMS game item to one video item.
 */
package com.garreza.model

import com.garreza.model.video.VideoItem
import java.io.Serializable

data class HomeVideo(var game: ItemCms, var video: VideoItem) : Serializable
