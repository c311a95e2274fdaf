/*
 * Contract for game lookups: plain, random and text-search listings, plus filters by genre,
 * platform or game mode, each taking a from/count window, and a single game by id.
 */
package com.garreza.service.interfaces

import com.garreza.model.Game

interface IGameService {
    fun getGames(from: Int, count: Int): List<Game>

    fun getGamesByGenre(genreId: String, from: Int, count: Int): List<Game>

    fun getGamesByPlatform(platformId: String, from: Int, count: Int): List<Game>

    fun getGamesByGameMode(gameModeId: String, from: Int, count: Int): List<Game>

    fun getGame(gameId: String): Game

    fun searchGames(text: String, from: Int, count: Int): List<Game>

    fun getRandomGames(from: Int, count: Int): List<Game>
}
