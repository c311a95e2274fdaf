/*
 * Declares game lookups: paged listing, text search, filters by platform, genre or game mode, and
 * a single game by id, each returning a raw string.
 */
package com.garreza.remote.interfaces

interface IGameRemote {

    fun getGames(from: Int, count: Int): String

    fun searchGames(text: String, from: Int, count: Int): String

    fun getGamesByPlatform(platformId: String, from:Int, count: Int) : String

    fun getGamesByGenre(genreId: String, from:Int, count: Int) : String

    fun getGamesByGameMode(gameModeId: String, from:Int, count: Int) : String

    fun getGame(gameId: String) : String
}
