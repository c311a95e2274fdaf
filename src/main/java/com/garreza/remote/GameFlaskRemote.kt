/*
 * Fetches game data from paged REST-style paths under "/games" on the shared base URL and returns
 * each response body unparsed. Every method adds its arguments as path segments, so getGames(20,
 * 10) requests "/games/from/20/count/10".
 */
package com.garreza.remote

import com.garreza.Constantes
import com.garreza.UrlUtil
import com.garreza.remote.interfaces.IGameRemote
import util.IHttpUtil

class GameFlaskRemote : IGameRemote {

    private val httpClient: IHttpUtil = UrlUtil.getHttpUtilInstance()
    private val URL : String = UrlUtil.getUrl() + "/games"

    override fun getGame(gameId: String): String {
        val url : String = "$URL/$gameId"
        return httpClient.httpGetWithTimeout(url,Constantes.HTTP_TIMEOUT)
    }

    override fun getGames(from: Int, count: Int): String {
        val url: String = "$URL/from/$from/count/$count"
        return httpClient.httpGetWithTimeout(url, Constantes.HTTP_TIMEOUT)
    }

    override fun getGamesByPlatform(platformId: String, from: Int, count: Int): String {
        // Platform, genre and game-mode queries put the id before the paging segments, for example
        // ".../platform/{id}/from/0/count/20".
        val url: String = "$URL/platform/$platformId/from/$from/count/$count"
        return httpClient.httpGetWithTimeout(url, Constantes.HTTP_TIMEOUT)
    }

    override fun getGamesByGenre(genreId: String, from: Int, count: Int): String {
        val url: String = "$URL/genre/$genreId/from/$from/count/$count"
        // The genre listing is the only query here that gets three times the standard timeout.
        return httpClient.httpGetWithTimeout(url, Constantes.HTTP_TIMEOUT * 3)
    }

    override fun getGamesByGameMode(gameModeId: String, from: Int, count: Int): String {
        val url: String = "$URL/gamemode/$gameModeId/from/$from/count/$count"
        return httpClient.httpGetWithTimeout(url, Constantes.HTTP_TIMEOUT)
    }

    override fun searchGames(text: String, from: Int, count: Int): String {
        val url: String = "$URL/search/$text/from/$from/count/$count"
        return httpClient.httpGetWithTimeout(url, Constantes.HTTP_TIMEOUT)
    }
}
