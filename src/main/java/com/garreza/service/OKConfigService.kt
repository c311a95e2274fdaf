/*
 * Downloads the app configuration from the server's /config URL and returns it as a map of string
 * keys to string values, repeating the request once with a fresh header after a 401.
 */
package com.garreza.service

import android.content.Context
import android.util.Log
import com.garreza.OKUtil
import com.garreza.UrlUtil
import com.garreza.service.interfaces.IConfigService
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import util.HttpUtilException

class OKConfigService(context: Context) : IConfigService {
    private val URL = "${UrlUtil.getUrl()}/config?rrdsc2=true";
    /**
     * Built with false as the second argument, where the other OK services pass true.
     */
    private val okUtil = OKUtil(context, false);
    private val tokenService = TokenService(context)
    private val TAG = "ConfigService"


    override fun getConfig(): Map<String, String> {
        val request = okUtil.getRequest(URL, tokenService.getHeaderToken());
        try {
            return jsonToStringMap(okUtil.executeCall(request));
        } catch (e: HttpUtilException) {
            Log.e(TAG, e.message, e);
            // An expired token is cleared and the request repeated once
            if (e.code == 401) {
                tokenService.clearToken()
                return jsonToStringMap(okUtil.executeCall(okUtil.getRequest(URL, tokenService.getHeaderToken())));
            }
            Log.e(TAG, e.message, e);
            throw e;
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
            throw e;
        }
    }

    fun jsonToStringMap(json: String): Map<String, String> {
        return Gson().fromJson(json, object : TypeToken<Map<String, String>>() {}.type);
    }
}
