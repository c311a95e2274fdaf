/*
 * Requests one page of genres from "/genre/from/{from}/count/{count}" under the shared base URL
 * and returns the raw response body, using the standard timeout.
 */
package com.garreza.remote

import com.garreza.Constantes
import com.garreza.UrlUtil
import com.garreza.remote.interfaces.IGenreRemote
import util.IHttpUtil

class GenreRemote : IGenreRemote{

    private val httpClient : IHttpUtil = UrlUtil.getHttpUtilInstance()
    private val URL : String = UrlUtil.getUrl() +  "/genre"

    override fun getGenres(from: Int, count: Int): String {
        val url: String = "$URL/from/$from/count/$count"
        return httpClient.httpGetWithTimeout(url, Constantes.HTTP_TIMEOUT)
    }

}
