/*
 * Serializable pair of a favorite count and a GameFavorite list.
 */
package com.garreza.model

import java.io.Serializable

data class FavoriteHolder(val count: Int, val itens: List<GameFavorite>) : Serializable
