/*
 * Fetches a page of Platform records from the platform endpoint and parses the JSON reply.
 * getPlatforms builds <base>/platform/from/N/count/M, sends it with the stored header token
 * through OKUtil, and hands the body to a plain Gson parser.
 */
package com.garreza.service

import android.content.Context
import android.util.Log
import com.garreza.OKUtil
import com.garreza.UrlUtil
import com.garreza.model.Platform
import com.garreza.service.interfaces.IPlatformsService
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import util.HttpUtilException

class OKPlatformService: IPlatformsService {
    private val URL:String = UrlUtil.getUrl().plus("/platform")
    private val TAG = "OKPlatform"
    val context:Context
    val okUtil:OKUtil
    private val tokenService:TokenService

    constructor(context: Context){
        this.context = context
        okUtil = OKUtil(this.context, true)
        tokenService = TokenService(context)
    }

    override fun getPlatforms(from: Int, count: Int): List<Platform> {
        // Example: from 0 and count 25 give <base>/platform/from/0/count/25.
        val url = URL.plus("/from/").plus(from.toString()).plus("/count/").plus(count.toString())
        val headerToken = tokenService.getHeaderToken()
        val request = okUtil.getRequest(url, headerToken)
        return try{
            jsonToPlatformList(okUtil.executeCall(request))
        }catch (he: HttpUtilException){
            // A 401 clears the stored token and repeats the request once. A second 401 and other
            // HTTP errors are rethrown without being logged.
            if(he.code != 401){
                throw he
            }
            Log.i(TAG, "Refreshing token")
            tokenService.clearToken()
            jsonToPlatformList(okUtil.executeCall(okUtil.getRequest(url, tokenService.getHeaderToken())))
        }catch (e:Exception){
            // Non-HTTP failures pass through unchanged and unlogged; this clause does nothing
            // beyond rethrowing.
            throw e
        }
    }

    private fun jsonToPlatformList(json:String):List<Platform>{
        val gson = Gson()
        // TypeToken keeps the element type so Gson yields Platform instances. No date format is
        // set here, unlike the news parser.
        val platformType = object: TypeToken<List<Platform>>(){}.type
        return gson.fromJson(json, platformType)
    }
}
