/*
 * Serializable publisher record with id, label and a size-keyed image map read through getImage.
 */
package com.garreza.model

import java.io.Serializable

class Publisher(

    var _id: String = "",
    var pubLabel: String = "",
    var images: Map<Int, String>? = null

) : Serializable {

    fun getImage(image: Image) = images?.get(image.size)
}
