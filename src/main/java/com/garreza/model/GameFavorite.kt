/*
 * Serializable favorite entry pairing its own _id with the summarized game.
 */
package com.garreza.model

import java.io.Serializable

data class GameFavorite(val _id: String, val game: GameResumed) : Serializable
