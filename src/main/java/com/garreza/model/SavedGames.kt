/*
 * Serializable wrapper that keeps a list of Game items as one object.
 */
package com.garreza.model

import java.io.Serializable

class SavedGames(val games : List<Game>) : Serializable
