/*
 * Looks up game videos from two sources: a YouTube Data API search by game name, and this
 * backend's <base>/videos/ endpoint by game id or as a paged home list. Backend calls carry the
 * stored header token; the YouTube search sends none. Every HTTP error is logged before the 401
 * check. A 401 clears the stored token and repeats the request once.
 */
package com.garreza.service

import android.content.Context
import android.util.Log
import com.garreza.ConfigRemote
import com.garreza.OKUtil
import com.garreza.UrlUtil
import com.garreza.model.HomeVideo
import com.garreza.model.video.Video
import com.garreza.service.interfaces.IVideoService
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import okhttp3.OkHttpClient
import util.HttpUtilException
import java.net.URLEncoder

class OKVideoService:IVideoService {
    private val TAG = "VideoServ"
    private val okUtil:OKUtil
    private val client:OkHttpClient
    private val URL:String
    val context:Context
    private val tokenService:TokenService


    override fun getVideosByGameName(gameName: String): Video {
        // The search asks for up to 15 US-region videos in category 20. The key is read from
        // ConfigRemote under "keyVideo", and the URL-encoded game name is sent as q.
        val url = "https://www.googleapis.com/youtube/v3/search?part=snippet&maxResults=15&regionCode=US&type=video&videoCategoryId=20&key="
            .plus(ConfigRemote.getString(context, "keyVideo", ""))
            .plus("&q=").plus(URLEncoder.encode(gameName, "UTF-8"))
        try{
            val request = okUtil.getRequest(url)
            return jsonToVideo(okUtil.executeCall(request))
        }catch (e: HttpUtilException){
            Log.e(TAG, e.message, e)
            if(e.code == 401){
                tokenService.clearToken()
                return jsonToVideo(okUtil.executeCall(okUtil.getRequest(url)))
            }
            throw e
        } catch (e: Exception){
            Log.e(TAG, e.message, e)
            throw e
        }
    }

    override fun getVideosByGameId(gameId: String): Video {
        // gameId is appended without encoding, giving <base>/videos/<gameId>.
        val url = URL.plus(gameId)
        try{
            val headerToken = tokenService.getHeaderToken()
            val request = okUtil.getRequest(url, headerToken)
            return jsonToVideo(okUtil.executeCall(request))
        }catch (ue: HttpUtilException){
            Log.e(TAG, ue.message, ue)
            if(ue.code == 401){
                tokenService.clearToken()
                // An exception from this repeat bypasses the generic clause below and is not
                // logged.
                return jsonToVideo(okUtil.executeCall(okUtil.getRequest(url, tokenService.getHeaderToken())))
            }
            throw ue
        }catch (e: Exception){
            Log.e(TAG, e.message, e)
            throw e
        }
    }

    override fun getHomeVideos(from: Int, count: Int): List<HomeVideo> {
        // Example: from 0 and count 12 give <base>/videos/from/0/count/12.
        val url = URL.plus("from/").plus(from).plus("/count/").plus(count)
        try{
            val headerToken = tokenService.getHeaderToken()
            val request = okUtil.getRequest(url, headerToken)
            return jsonToHomeVideos(okUtil.executeCall(request))
        }catch (e:HttpUtilException){
            Log.e(TAG, e.message, e)
            if(e.code == 401){
                tokenService.clearToken()
                return jsonToHomeVideos(okUtil.executeCall(okUtil.getRequest(url, tokenService.getHeaderToken())))
            }
            throw e
        }catch (e:Exception){
            Log.e(TAG, e.message, e)
            throw e
        }
    }

    private fun jsonToVideo(json:String):Video{
        // This pattern includes milliseconds, unlike the news parser. Video and HomeVideo parsing
        // share it.
        val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").create()
        return gson.fromJson(json, Video::class.java)
    }

    private fun jsonToHomeVideos(json:String):List<HomeVideo>{
        val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").create()
        // TypeToken preserves List<HomeVideo> so Gson creates HomeVideo objects rather than maps.
        val videoType = object: TypeToken<List<HomeVideo>>(){}.type
        return gson.fromJson(json, videoType)
    }

    constructor(context: Context){
        this.context = context
        okUtil = OKUtil(this.context, true)
        client = okUtil.getClient()
        this.tokenService = TokenService(context)
        // The base path ends in a slash, so gameId or "from/" is appended directly.
        URL = UrlUtil.getUrl().plus("/videos/")

    }
}
