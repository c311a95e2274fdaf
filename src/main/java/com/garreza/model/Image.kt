/*
 * Fixed image widths; each size is the key that GameResumed, ItemCms and Publisher look up in
 * their images maps.
 */
package com.garreza.model

import java.io.Serializable

enum class Image(val size: Int) : Serializable {
    SIZE_320(320),
    SIZE_640(640),
    SIZE_800(800),
    SIZE_1024(1024)
}
