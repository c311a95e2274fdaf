/*
 * Looks up trailer videos for a game by name. The name is turned into a search query and sent to
 * the remote source, and the JSON reply is parsed into a Video. Timeouts and SSL errors get the
 * same recursive retry with a counter limit as in the platform service.
 */
package com.garreza.service

import android.util.Log

import com.garreza.model.HomeVideo
import com.garreza.model.video.Video
import com.garreza.remote.interfaces.IVideoRemote
import com.garreza.service.interfaces.IVideoService
import com.google.gson.GsonBuilder

import java.net.SocketTimeoutException

import javax.net.ssl.SSLException

class VideoService(val videoRemote: IVideoRemote): IVideoService {

    private val TAG = "VideoServ"
    private val MAX_RETRIES = 7

    override fun getVideosByGameId(gameId: String): Video {
        TODO("Not yet implemented")
    }

    override fun getVideosByGameName(gameName: String): Video {
        return getRemote(gameName)
    }

    override fun getHomeVideos(from: Int, count: Int): List<HomeVideo>{
        TODO("Not yet implemented")
    }

    fun getRemote(gameName: String,  retries: Int = 0): Video {
        try {
            // Date fields in the reply are parsed with this millisecond pattern, which has no time
            // zone.
            val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").create()

            // For example, "Chess" becomes "Chess official trailer".
            val qs = "${gameName} official trailer"

            return gson.fromJson(videoRemote.getVideosByGameName(qs), Video::class.java)
        } catch (e: SocketTimeoutException) {
            Log.e(TAG, "RETRIES : $retries EX : ${e.message}", e)
            if (retries >= MAX_RETRIES) throw e
            return getRemote(gameName, retries + 1)
        } catch (e: SSLException) {
            Log.e(TAG, "RETRIES : $retries EX : ${e.message}", e)
            if (retries >= MAX_RETRIES) throw e
            Thread.sleep(400)
            return getRemote(gameName, retries + 1)
        }
    }
}
