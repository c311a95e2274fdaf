/*
 * Declares a paged fetch of game modes, returning the raw response string.
 */
package com.garreza.remote.interfaces

interface IGameModeRemote {

    fun getGameModes(from: Int, count: Int): String
}
