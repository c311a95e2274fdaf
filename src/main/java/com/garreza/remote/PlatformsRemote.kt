/*
 * Requests one page of platforms from "/platform/from/{from}/count/{count}" under the shared base
 * URL and returns the raw response body, using the standard timeout.
 */
package com.garreza.remote

import com.garreza.Constantes
import com.garreza.UrlUtil
import com.garreza.remote.interfaces.IPlatformsRemote
import util.IHttpUtil

class PlatformsRemote : IPlatformsRemote {

    private val httpClient : IHttpUtil = UrlUtil.getHttpUtilInstance()
    private val URL : String = UrlUtil.getUrl() + "/platform"

    override fun getPlatforms(from: Int, count: Int): String {
        val url: String = "$URL/from/$from/count/$count"
        return httpClient.httpGetWithTimeout(url,Constantes.HTTP_TIMEOUT)
    }

}
