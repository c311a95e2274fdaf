/*
 * Supplies an auth token. It reads the token from private shared preferences first and posts a
 * fixed token request to the auth endpoint only when none is stored. The fetched access token is
 * saved, so later calls skip the network until clearToken empties the preferences.
 */
package com.garreza.service

import android.content.Context

import com.garreza.Constantes
import com.garreza.OKUtil
import com.garreza.UrlUtil
import com.garreza.model.TokenHolder
import com.google.gson.Gson

class TokenService(val context: Context) {
    private val TOKEN_PREFERENCES = "tokenPreferences"
    private val TOKEN_KEY = "KeyToken"
    private val okUtil = OKUtil(context, false)
    val URL = UrlUtil.getUrl() + "/auth"

    fun getToken(): String? {
        return readToken() ?: getTokenFromServer()
    }

    fun getHeaderToken(): Map<String, String> {
        // Building this header may post to the server through getToken when no token is stored
        // yet.
        return mapOf("Authorization" to "JWT " + getToken())
    }

    private fun getTokenFromServer(): String? {
        var request = okUtil.getRequest(URL)
        val response = okUtil.executePost(
            request,
            Constantes.TOKEN_REQUEST
        )
        val tokenHolder = jsonToTokenHolder(response)
        val accessToken = tokenHolder.getAccessToken()
        writeToken(accessToken)
        return accessToken
    }

    private fun jsonToTokenHolder(json: String): TokenHolder {
        val gson = Gson()
        return gson.fromJson(json, TokenHolder::class.java)
    }

    private fun writeToken(token: String?) {
        val editor = context.getSharedPreferences(TOKEN_PREFERENCES, Context.MODE_PRIVATE).edit()
        editor.putString(TOKEN_KEY, token)
        // apply writes to disk asynchronously, but the in-memory preferences update at once, so a
        // following readToken already sees the new value.
        editor.apply()
    }

    private fun readToken() : String?{
        return context.getSharedPreferences(TOKEN_PREFERENCES, Context.MODE_PRIVATE).getString(TOKEN_KEY, null)
    }

    fun clearToken() {
        val editor = context.getSharedPreferences(TOKEN_PREFERENCES, Context.MODE_PRIVATE).edit()
        editor.clear()
        editor.apply()
    }
}
