/*
 * Developer record; getImage returns the string stored under the given Image's size, or null.
 */
package com.garreza.model

import java.io.Serializable

class Dev(var _id: String = "",
          var devLabel: String = "",
          var images: Map<Int, String>? = null) : Serializable {
    fun getImage(image: Image): String? {
        return images?.get(image.size)
    }
}
