package com.garreza.service

import android.content.Context
import android.util.Log
import com.garreza.OKUtil
import com.garreza.UrlUtil
import com.garreza.model.Genre
import com.garreza.service.interfaces.IGenreService
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import util.HttpUtilException

class OKGenreService(context: Context) : IGenreService {
    private val okUtil = OKUtil(context, true);
    private val URL = "${UrlUtil.getUrl()}/genre"
    private val TAG = "OkGenre"
    private val tokenService = TokenService(context)
    /**
     * The header is read per call; a 401 clears the token and repeats the request once with the
     * current header. A second 401 and other HTTP errors are rethrown.
     */
    override fun getGenres(from: Int, count: Int): List<Genre> {
        val url = "$URL/from/${from}/count/${count}";
        val request = okUtil.getRequest(url, tokenService.getHeaderToken());
        try {
            return jsonToGenres(okUtil.executeCall(request));
        } catch (e: HttpUtilException) {
            if (e.code == 401) {
                Log.i(TAG, "refreshing Token")
                tokenService.clearToken()
                return jsonToGenres(okUtil.executeCall(okUtil.getRequest(url, tokenService.getHeaderToken())));
            }
            throw e;
        }
    }

    private fun jsonToGenres(json: String): List<Genre> {
        // The TypeToken keeps the element type, so Gson builds Genre objects rather than generic
        // maps.
        return Gson().fromJson(json, object : TypeToken<List<Genre>>() {}.type);
    }
}
