/*
 * Logs a user in and looks a user up by email against <base>/user/. login posts the User as JSON,
 * parses the reply, and saves the returned User through its save method before handing it back.
 * get fetches <base>/user/email/<encoded email>. Both send the stored header token and, on a 401,
 * clear it and repeat once.
 */
package com.garreza.service

import android.content.Context
import android.util.Log
import com.garreza.OKUtil
import com.garreza.UrlUtil
import com.garreza.model.User
import com.garreza.service.interfaces.IUserService
import com.google.gson.Gson
import okhttp3.OkHttpClient
import util.HttpUtilException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class OKUserservice:IUserService {
    override fun login(user:User): User {
        val headerToken = tokenService.getHeaderToken()
        val request = okUtil.getRequest(URL, headerToken)
        try {
            val userResult = jsonToUser(okUtil.executePost(request, userToJson(user)))
            // save runs only after parsing succeeds. A failure inside save is caught by the
            // generic clause, logged and rethrown.
            userResult.save(this.context)
            return userResult
        }catch (e:HttpUtilException){
            // A 401 clears the stored token and repeats the login once. A second 401 and other HTTP
            // errors are rethrown without logging.
            if(e.code == 401){
                tokenService.clearToken()
                val retried = jsonToUser(okUtil.executePost(okUtil.getRequest(URL, tokenService.getHeaderToken()), userToJson(user)))
                retried.save(this.context)
                return retried
            }
            throw e
        }catch (e:Exception){
            Log.e(TAG, e.message,e)
            throw e
        }

    }

    @Throws(UnsupportedEncodingException::class, HttpUtilException::class)
    override fun get(email:String): User {
        val url = URL.plus("email/").plus(URLEncoder.encode(email, "UTF-8"))
        val headerToken = tokenService.getHeaderToken()
        val request = okUtil.getRequest(url, headerToken)
        try {
            return jsonToUser(okUtil.executeCall(request))
        }catch (e:HttpUtilException){
            if(e.code == 401){
                tokenService.clearToken()
                return jsonToUser(okUtil.executeCall(okUtil.getRequest(url, tokenService.getHeaderToken())))
            }
            // Non-401 HTTP errors are rethrown without logging, matching login.
            throw e
        }catch (e:Exception){
            Log.e(TAG, e.message,e)
            throw e
        }
    }


    private var client: OkHttpClient
    private var okUtil: OKUtil
    /**
     * The trailing slash lets login post to the bare path and lets get append "email/" directly.
     */
    private val URL = UrlUtil.getUrl().plus("/user/")
    val context:Context
    private val TAG = "userServices"
    private val tokenService:TokenService
    constructor(context: Context){
        this.context = context
        okUtil = OKUtil(this.context, false)
        client = okUtil.getClient()
        tokenService = TokenService(this.context)
    }

    private fun userToJson(user: User):String{
        val gson = Gson()
        return gson.toJson(user)
    }
    private fun jsonToUser(json:String):User{
        val gson = Gson()
        return gson.fromJson(json, User::class.java)
    }
}
