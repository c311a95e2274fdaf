/*
 * Adds, removes, lists and checks a user's favourite games on the endpoint under <base>/userlist/.
 * Each method builds its path with the form-encoded email and a "?time=1" query, reads the header
 * token inside its try, and sends a POST, DELETE or GET through OKUtil. The two writing methods
 * clear OKUtil's cache directory before sending. The two reading methods parse the reply with Gson
 * into FavoriteHolder or Checkfavorite.
 */
package com.garreza.service

import android.content.Context
import android.util.Log
import com.garreza.OKUtil
import com.garreza.UrlUtil
import com.garreza.model.Checkfavorite
import com.garreza.model.FavoriteHolder
import com.garreza.model.GameResumed
import com.garreza.service.interfaces.IUserListService
import com.google.gson.Gson
import okhttp3.OkHttpClient
import util.HttpUtilException
import java.net.URLEncoder

/**
 * Favourite-list client. Each method clears the stored token on a 401 and then repeats its request
 * once; a second 401 is thrown.
 */
class OKUserListservice:IUserListService {
    override fun favorite(userId: String, email: String, gameResumed: GameResumed) {
        // URLEncoder applies form encoding, so '@' in the email becomes %40 and a space becomes
        // '+'. userId is appended as is.
        val url =
            URL.plus("favorite/").plus(URLEncoder.encode(email, "UTF-8")).plus("/user/").plus(userId).plus("?time=1")
        // This runs before the request, so the cache directory is cleared even when the POST then
        // fails.
        OKUtil.clearCacheDir(context)
        try {
            // The token is read inside the try, so a failure in getHeaderToken is logged by the
            // clauses below.
            val headerToken = tokenService.getHeaderToken()
            val request = okutil.getRequest(url, headerToken)
            okutil.executePost(request, gameResumedToJson(gameResumed))
        }catch (he: HttpUtilException){
            if(he.code == 401){
                tokenService.clearToken()
                // The body is serialised again for the repeat. The explicit return skips the log
                // and rethrow below.
                okutil.executePost(okutil.getRequest(url, tokenService.getHeaderToken()), gameResumedToJson(gameResumed))
                return
            }
            Log.e(TAG, he.message, he)
            throw he
        }catch (e:Exception){
            Log.e(TAG, e.message,e)
            throw e
        }
    }

    override fun unfavorite(email: String, gameId: String) {
        val url =
            URL.plus("unfavorite/").plus(URLEncoder.encode(email, "UTF-8")).plus("/gameid/").plus(gameId).plus("?time=1")
        OKUtil.clearCacheDir(context)
        try {
            val headerToken = tokenService.getHeaderToken()
            val request = okutil.getRequest(url, headerToken)
            okutil.executeDelete(request)
        }catch (he: HttpUtilException){
            if(he.code == 401){
                tokenService.clearToken()
                // Unlike favorite there is no return here; control leaves the catch and the method
                // ends normally.
                okutil.executeDelete(okutil.getRequest(url, tokenService.getHeaderToken()))
            }else{
                Log.e(TAG, he.message, he)
                throw he
            }
        }catch (e:Exception){
            Log.e(TAG, e.message,e)
            throw e
        }
    }

    override fun listFavorite(email: String, from: Int, count: Int): FavoriteHolder {
        // Example: from 0 and count 20 give <base>/userlist/<encoded
        // email>/from/0/count/20?time=1. This path has no action segment before the email.
        val url = URL.plus(URLEncoder.encode(email, "UTF-8")).plus("/from/")
            .plus(from).plus("/count/").plus(count).plus("?time=1")
        try {
            val headerToken = tokenService.getHeaderToken()
            val request = okutil.getRequest(url, headerToken)
            return jsonToFavoriteHolder(okutil.executeCall(request))
        }catch (he: HttpUtilException){
            if(he.code == 401){
                tokenService.clearToken()
                // An exception from this repeat is not caught by the generic clause below, since
                // the catch clauses of one try do not guard each other.
                return jsonToFavoriteHolder(okutil.executeCall(okutil.getRequest(url, tokenService.getHeaderToken())))
            }else{
                Log.e(TAG, he.message, he)
                throw he
            }
        }catch (e:Exception){
            Log.e(TAG, e.message,e)
            throw e
        }

    }

    override fun checkIsFavorite(email: String, gameId: String):Boolean {
        val url = URL.plus("isfavorite/").plus(URLEncoder.encode(email, "UTF-8")).plus("/gameid/").plus(gameId).plus("?time=1")
        try{
            val headerToken = tokenService.getHeaderToken()
            val request = okutil.getRequest(url, headerToken)
            // Only the is_favorite field of the parsed Checkfavorite reaches the caller.
            return jsonToCheckFavorite(okutil.executeCall(request)).is_favorite
        }catch (he: HttpUtilException){
            if(he.code == 401){
                tokenService.clearToken()
                return jsonToCheckFavorite(okutil.executeCall(okutil.getRequest(url, tokenService.getHeaderToken()))).is_favorite
            }
            Log.e(TAG, he.message, he)
            throw he
        }catch (e:Exception){
            Log.e(TAG, e.message,e)
            throw e
        }
    }

    private var client: OkHttpClient
    /**
     * The path ends in a slash, so every method appends its segments without a leading one.
     */
    private val URL:String = UrlUtil.getUrl().plus("/userlist/")
    private var okutil:OKUtil
    val context:Context
    private val tokenService:TokenService
    private val TAG = "Userlistservice"

    private fun gameResumedToJson(gameResumed: GameResumed):String{
        val gson = Gson()
        return gson.toJson(gameResumed)
    }



    private fun jsonToFavoriteHolder(json:String):FavoriteHolder{
        val gson = Gson()
        return gson.fromJson(json, FavoriteHolder::class.java)
    }
    private fun jsonToCheckFavorite(json:String):Checkfavorite{
        val gson = Gson()
        return gson.fromJson(json, Checkfavorite::class.java)
    }

    constructor(context: Context){
        this.context = context
        okutil = OKUtil(this.context, true)
        client = okutil.getClient()
        tokenService = TokenService(this.context)
    }
}
