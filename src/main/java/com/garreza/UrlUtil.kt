package com.garreza

import util.HttpUtil
import util.IHttpUtil

object UrlUtil {

    /**
     * The backend base URL, without a trailing slash. Read at each call from the system property
     * garreza.url, so a test can point the app at its own server.
     */
    fun getUrl(): String = System.getProperty("garreza.url", "http://localhost:5000")

    fun getHttpUtilInstance(): IHttpUtil = HttpUtil()
}
