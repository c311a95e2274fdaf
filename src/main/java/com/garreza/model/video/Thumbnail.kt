/*
 * Serializable set of three thumbnail entries, one field per size.
 */
package com.garreza.model.video

import java.io.Serializable

class Thumbnail(val default: ThumbnailItem, val medium: ThumbnailItem, val high: ThumbnailItem) : Serializable {
}
