/*
 * Fetches one page of game modes from the server's /gamemode path and parses the JSON array with
 * Gson. The token header is read when each request is built, and logAndClear empties it before the
 * single repeat.
 */
package com.garreza.service

import android.content.Context
import android.util.Log
import com.garreza.OKUtil
import com.garreza.UrlUtil
import com.garreza.model.GameMode
import com.garreza.service.interfaces.IGameModeService
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import util.HttpUtilException

class OKGameModeService(context: Context) : IGameModeService {

    private val okUtil = OKUtil(context, true)
    private val URL = "${UrlUtil.getUrl()}/gamemode"
    private val TAG = "OKGameMode"
    private val tokenService = TokenService(context)
    private fun logAndClear() {
        Log.i(TAG, "Refreshing token");
        tokenService.clearToken()
    }

    override fun getGameModes(from: Int, count: Int): List<GameMode> {
        // For from = 10 and count = 5 the request goes to /gamemode/from/10/count/5.
        val url = "$URL/from/${from}/count/${count}"
        val request = okUtil.getRequest(url, tokenService.getHeaderToken());
        try {
            return jsonToGameModes(okUtil.executeCall(request));
        } catch (e: HttpUtilException) {
            // Any code other than 401 is rethrown; a 401 clears the cached token and repeats the
            // same page request once, which reads the token header again.
            if (e.code != 401)
                throw e;
            logAndClear()
            return jsonToGameModes(okUtil.executeCall(okUtil.getRequest(url, tokenService.getHeaderToken())));
        }
    }

    private fun jsonToGameModes(json: String): List<GameMode> {
        // The TypeToken keeps the element type, so Gson yields GameMode objects rather than maps.
        return Gson().fromJson(json, object : TypeToken<List<GameMode>>() {}.type);

    }
}
