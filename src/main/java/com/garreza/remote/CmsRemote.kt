/*
 * Builds paged REST-style paths under "/cmshome" on the shared base URL and returns each GET
 * response body as a raw String, leaving parsing to callers.
 */
package com.garreza.remote

import com.garreza.Constantes
import com.garreza.UrlUtil
import com.garreza.remote.interfaces.ICmsRemote
import util.IHttpUtil

class CmsRemote : ICmsRemote{

    private val httpClient : IHttpUtil = UrlUtil.getHttpUtilInstance()
    private val URL: String = UrlUtil.getUrl() + "/cmshome"

    override fun getHomeCategories(from: Int, count: Int): String {
        val url: String = "$URL/from/$from/count/$count"
        // The home listing gets three times the standard timeout, while category queries use the
        // plain one.
        return httpClient.httpGet(url, Constantes.HTTP_TIMEOUT * 3)
    }

    override fun getItemsByCategory(categoryId: Int, from: Int, count: Int): String {
        val url: String = "$URL/category/$categoryId/from/$from/count/$count"
        return httpClient.httpGet(url, Constantes.HTTP_TIMEOUT)
    }

}
