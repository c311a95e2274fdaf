/*
 * Queries the YouTube Data API search endpoint through its own HttpsUtil client instead of the
 * shared base URL, and returns the raw response body.
 */
package com.garreza.remote

import com.garreza.Constantes
import com.garreza.remote.interfaces.IVideoRemote
import util.HttpsUtil
import util.IHttpUtil
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class VideoRemote : IVideoRemote {

    val httpClient : IHttpUtil = HttpsUtil()

    @Throws(UnsupportedEncodingException::class)
    override fun getVideosByGameName(gameName: String): String {
        // The name is URL-encoded as UTF-8 so that spaces and symbols stay intact in the q
        // parameter.
        val name : String = URLEncoder.encode(gameName,"UTF-8")
        // Fixed parameters ask for up to 15 US-region video results with snippet data.
        val url: String = "https://www.googleapis.com/youtube/v3/search?part=snippet&maxResults=15&regionCode=US&type=video&videoCategoryId=20&key=&q=$name"
        return httpClient.httpGetWithTimeout(url, Constantes.HTTP_TIMEOUT)
    }

}
