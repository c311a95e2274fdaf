/*
 * Queries the server for games: one by id, paged lists, random picks, text search, and lists
 * filtered by platform, genre or game mode. Every query builds a URL, gets a request with the
 * current token header from OKUtil, runs it through the private executeCall on this class's client
 * and parses the JSON with a Gson that reads millisecond timestamps. HttpUtilException carries the
 * status code out of executeCall, which lets each query react to a 401 by clearing the shared
 * token in logar and building the request anew once.
 */
package com.garreza.service

import android.content.Context
import android.net.Uri
import android.util.Log
import com.garreza.OKUtil
import com.garreza.UrlUtil
import com.garreza.model.Game
import com.garreza.service.interfaces.IGameService
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import okhttp3.Request
import util.HttpUtilException

class OKGameService(val context: Context) : IGameService {
    private val URL = UrlUtil.getUrl() + "/games";
    private var okutil = OKUtil(context, true);
    /**
     * The client from OKUtil is what executeCall sends requests through, instead of
     * okutil.executeCall as the other services use.
     */
    private var client = okutil.getClient();
    private val tokenService = TokenService(context)
    private val TAG = "OKGameService"

    /**
     * Each query rebuilds its request once after a 401, so the repeat gets a fresh header from
     * tokenService; a second 401 is thrown.
     */
    override fun getGame(gameId: String): Game {
        val url = "$URL/$gameId";
        val request = okutil.getRequest(url, tokenService.getHeaderToken())
        try {
            return jsonToGame(executeCall(request));
        } catch (e: HttpUtilException) {
            if (e.code == 401) {
                logar()
                return jsonToGame(executeCall(okutil.getRequest(url, tokenService.getHeaderToken())));
            }
            throw e;
        }
    }

    // Drops the cached token so the next request fetches a fresh one
    private fun logar() {
        Log.i(TAG, "Refresh token");
        tokenService.clearToken()
    }

    override fun getGames(from: Int, count: Int): List<Game> {
        // For from = 0 and count = 20 the path is /games/from/0/count/20.
        val url = "$URL/from/${from}/count/${count}";
        val request = okutil.getRequest(url, tokenService.getHeaderToken());
        try {
            return jsonToGameList(executeCall(request));
        } catch (e: HttpUtilException) {
            if (e.code == 401) {
                logar()
                return jsonToGameList(executeCall(okutil.getRequest(url, tokenService.getHeaderToken())));
            }
            throw e;
        }
    }

    override fun getRandomGames(from: Int, count: Int): List<Game> {
        // Random lists live at the server root under /randomlist, not under /games.
        val url = "${UrlUtil.getUrl()}/randomlist/from/${from}/count/${count}"
        val request = okutil.getRequest(url, tokenService.getHeaderToken());
        try {
            return jsonToGameList(executeCall(request))
        } catch (e: HttpUtilException) {
            if (e.code == 401) {
                logar()
                return jsonToGameList(executeCall(okutil.getRequest(url, tokenService.getHeaderToken())));
            }
            throw e;
        }
    }

    override fun searchGames(text: String, from: Int, count: Int): List<Game> {
        // Uri.encode keeps the search text in one path segment: "a b/c" becomes a%20b%2Fc. The ids
        // in the other filters are inserted without encoding.
        val url = "$URL/search/${Uri.encode(text)}/from/$from/count/$count"
        val request = okutil.getRequest(url, tokenService.getHeaderToken());
        try {
            return jsonToGameList(executeCall(request));
        } catch (e: HttpUtilException) {
            if (e.code == 401) {
                logar()
                return jsonToGameList(executeCall(okutil.getRequest(url, tokenService.getHeaderToken())));
            }
            throw e;
        }
    }

    override fun getGamesByPlatform(platformId: String, from: Int, count: Int): List<Game> {
        val url = "$URL/platform/$platformId/from/${from}/count/${count}"
        val request = okutil.getRequest(url, tokenService.getHeaderToken());
        try {
            return jsonToGameList(executeCall(request));
        } catch (e: HttpUtilException) {
            if (e.code == 401) {
                logar();
                return jsonToGameList(executeCall(okutil.getRequest(url, tokenService.getHeaderToken())));
            }
            throw e;
        }
    }

    override fun getGamesByGenre(genreId: String, from: Int, count: Int): List<Game> {
        val url = "$URL/genre/$genreId/from/$from/count/$count"
        val request = okutil.getRequest(url, tokenService.getHeaderToken());
        try {
            return jsonToGameList(executeCall(request));
        } catch (e: HttpUtilException) {
            if (e.code == 401) {
                logar();
                return jsonToGameList(executeCall(okutil.getRequest(url, tokenService.getHeaderToken())));
            }
            throw e;
        }
    }

    override fun getGamesByGameMode(gameModeId: String, from: Int, count: Int): List<Game> {
        val url = "$URL/gamemode/$gameModeId/from/$from/count/$count"
        val request = okutil.getRequest(url, tokenService.getHeaderToken());
        try {
            return jsonToGameList(executeCall(request));
        } catch (e: HttpUtilException) {
            if (e.code == 401) {
                logar();
                return jsonToGameList(executeCall(okutil.getRequest(url, tokenService.getHeaderToken())));
            }
            throw e;
        }
    }

    fun jsonToGameList(json: String): List<Game> =
        GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").create()
            .fromJson(json, object : TypeToken<List<Game>>() {}.type);

    /**
     * Reads a single JSON object into Game, for getGame; the list queries use jsonToGameList.
     */
    fun jsonToGame(json: String): Game =
        GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").create()
            .fromJson(json, Game::class.java)

    /**
     * Throws HttpUtilException with the status, reason phrase and URL for any non-2xx response;
     * use closes the response on every path, after the body has been read into a string.
     */
    private fun executeCall(request: Request): String {
        return client.newCall(request).execute().use { response ->
            if (!response.isSuccessful)
                throw HttpUtilException(response.code, response.message, request.url.toString());
            // string() reads the whole body into memory and must run before use closes the
            // response.
            response.body!!.string()
        }
    }
}
