/*
 * Serializable CMS home entry for a game with a category name and numeric home id; getImage
 * resolves a URL by Image size.
 */
package com.garreza.model

import java.io.Serializable

class ItemCms : Serializable {
    var images: Map<Int, String>? = null
    var name: String = ""
    var namePt: String = ""
    var gameId: String = ""
    var gameLabel: String = ""
    var categoryName: String = ""
    var idCmsHome: Int = 0

    fun getImage(image: Image) = images?.get(image.size)

}
