/*
 * Serializable flag holding whether an item is marked as a favorite.
 */
package com.garreza.model

import java.io.Serializable

data class Checkfavorite(val is_favorite: Boolean) : Serializable
