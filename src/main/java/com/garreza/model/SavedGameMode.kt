/*
 * Serializable wrapper that keeps a list of GameMode items as one object.
 */
package com.garreza.model

import java.io.Serializable

class SavedGameMode(val gameModes : List<GameMode>) : Serializable
