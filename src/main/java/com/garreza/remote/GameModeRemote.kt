/*
 * Builds the paged game-mode URL on the backend base and fetches it with a blocking IHttpUtil GET,
 * returning the raw reply body.
 */
package com.garreza.remote

import com.garreza.Constantes
import com.garreza.UrlUtil
import com.garreza.remote.interfaces.IGameModeRemote
import util.IHttpUtil

class GameModeRemote : IGameModeRemote {

    private val httpClient : IHttpUtil = UrlUtil.getHttpUtilInstance()
    /**
     * The base URL is read once, at construction.
     */
    private val URL : String = UrlUtil.getUrl() + "/gamemode"

    override fun getGameModes(from: Int, count: Int): String {
        // from=0, count=20 gives .../gamemode/from/0/count/20.
        val url: String = "$URL/from/$from/count/$count"
        return httpClient.httpGetWithTimeout(url, Constantes.HTTP_TIMEOUT)
    }

}
