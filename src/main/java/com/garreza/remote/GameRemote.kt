/*
 * Fetches games by adding query parameters to the shared base URL rather than path segments, and
 * returns the response body as a raw String. Both working calls use the standard timeout.
 */
package com.garreza.remote

import com.garreza.Constantes
import com.garreza.UrlUtil
import com.garreza.remote.interfaces.IGameRemote
import util.IHttpUtil

class GameRemote : IGameRemote {

    private val httpClient : IHttpUtil = UrlUtil.getHttpUtilInstance()

    override fun getGame(gameId: String): String {
        // The "getGame" action selects a single game, identified by the gameId parameter.
        val url: String = UrlUtil.getUrl() + "&action=getGame" + "&gameId=" + gameId
        return httpClient.httpGetWithTimeout(url,Constantes.HTTP_TIMEOUT)
    }

    override fun getGames(from: Int, count: Int): String {
        // The "getRecents" action pages through games, so from=0, count=10 adds
        // "&action=getRecents&from=0&count=10".
        val url: String = UrlUtil.getUrl() + "&action=getRecents" + "&from=" + from + "&count=" + count
        return httpClient.httpGetWithTimeout(url,Constantes.HTTP_TIMEOUT)
    }

    override fun getGamesByPlatform(platformId: String, from: Int, count: Int): String {
        TODO("not implemented")
    }

    override fun getGamesByGenre(genreId: String, from: Int, count: Int): String {
        TODO("not implemented")
    }

    override fun getGamesByGameMode(gameModeId: String, from: Int, count: Int): String {
        TODO("not implemented")
    }

    override fun searchGames(text: String, from: Int, count: Int): String {
        TODO("not implemented")
    }
}
