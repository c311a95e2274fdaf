package com.garreza.model.video

import java.io.Serializable

/**
 * One thumbnail size of a video; url is the image address.
 */
data class ThumbnailItem(val url: String) : Serializable
