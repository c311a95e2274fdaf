/*
 * Serializable summary of a game: names, label, id, and lists of genres, platforms and game modes.
 */
package com.garreza.model

import java.io.Serializable

class GameResumed : Serializable {

    var images: Map<Int, String>? = null
    var genres: List<Genre>? = null
    var platforms: List<Platform>? = null
    var gameModes: List<GameMode>? = null
    var gameLabel: String = ""
    var name: String = ""
    var namePt: String = ""
    var gameId: String = ""

    /**
     * Reads key image.size, e.g. SIZE_640 reads 640; null if images is unset or lacks that key.
     */
    fun getImage(image: Image) = images?.get(image.size)

}
