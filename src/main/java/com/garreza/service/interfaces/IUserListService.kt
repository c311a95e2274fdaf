/*
 * Contract for a user's favorite games keyed by email: add a resumed game, remove or check one by
 * game id, and list a window of favorites.
 */
package com.garreza.service.interfaces

import com.garreza.model.FavoriteHolder
import com.garreza.model.GameResumed

interface IUserListService {
    fun favorite(userId: String, email: String, gameResumed: GameResumed)

    fun unfavorite(email: String, gameId: String)

    fun checkIsFavorite(email: String, gameId: String): Boolean

    fun listFavorite(email: String, from: Int, count: Int): FavoriteHolder
}
