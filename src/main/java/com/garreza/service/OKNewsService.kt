/*
 * Fetches pages of news items from the feed endpoint and turns each JSON reply into a News list:
 * all items, two filtered variants, or a text search. Every public method builds a path under
 * <base>/feed, reads the header token from TokenService, sends a GET built by OKUtil and passes
 * the body to one shared Gson helper. HTTP errors other than 401 are logged under TAG and
 * rethrown.
 */
package com.garreza.service

import android.content.Context
import android.net.Uri
import android.util.Log
import com.garreza.OKUtil
import com.garreza.UrlUtil
import com.garreza.model.News
import com.garreza.service.interfaces.INewsService
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import util.HttpUtilException

/**
 * Feed client. Every call sends the header token. On a 401 it clears the stored token and issues
 * the same request once more; a second 401 is thrown.
 */
class OKNewsService:INewsService {
    private var okUtil:OKUtil
    private var tokenService:TokenService
    /**
     * Example: from 20 and count 10 give <base>/feed/from/20/count/10, since String.plus appends
     * each Int as text. The token is read before the try, so a failure there reaches the caller
     * without being logged.
     */
    override fun getNews(from: Int, count:Int): List<News> {
        val url = URL.plus("/from/").plus(from).plus("/count/").plus(count)
        val headerToken = tokenService.getHeaderToken()
        val request = okUtil.getRequest(url, headerToken)
        return try {
            jsonToNewsList(okUtil.executeCall(request))
        }catch (e: HttpUtilException){
            if(e.code == 401){
                tokenService.clearToken()
                // An exception from this repeat is not caught by the generic clause below, because
                // the catch clauses of one try do not guard each other, so it leaves the method
                // unlogged.
                jsonToNewsList(okUtil.executeCall(okUtil.getRequest(url, tokenService.getHeaderToken())))
            }else{
                Log.e(TAG, e.message, e)
                throw e
            }

        }catch (e:Exception){
            Log.e(TAG, e.message,e)
            throw e
        }
    }

    override fun getBrNews(from: Int, count: Int): List<News> {
        val url = URL.plus("/br/from/").plus(from).plus("/count/").plus(count)
        val headerToken = tokenService.getHeaderToken()
        val request = okUtil.getRequest(url, headerToken)
        return try {
            jsonToNewsList(okUtil.executeCall(request))
        }catch (e: HttpUtilException){
            if(e.code != 401){
                Log.e(TAG, e.message, e)
                throw e
            }
            tokenService.clearToken()
            jsonToNewsList(okUtil.executeCall(okUtil.getRequest(url, tokenService.getHeaderToken())))
        }catch (e:Exception){
            Log.e(TAG, e.message,e)
            throw e
        }
    }

    override fun getNoBrNews(from: Int, count: Int): List<News> {
        val url = URL.plus("/nbr/from/").plus(from).plus("/count/").plus(count)
        val headerToken = tokenService.getHeaderToken()
        val request = okUtil.getRequest(url, headerToken)
        return try{
            jsonToNewsList(okUtil.executeCall(request))
        }catch (e: HttpUtilException){
            if(e.code != 401){
                Log.e(TAG, e.message, e)
                throw e
            }
            tokenService.clearToken()
            jsonToNewsList(okUtil.executeCall(okUtil.getRequest(url, tokenService.getHeaderToken())))
        }catch (e:Exception){
            Log.e(TAG, e.message,e)
            throw e
        }
    }

    override fun searchNews(text: String, from: Int, count: Int): List<News> {
        // Uri.encode percent-encodes the text, slashes included, so "hello world" becomes
        // hello%20world and cannot add extra path segments.
        val url = URL.plus("/search/").plus(Uri.encode(text)).plus("/from/").plus(from).plus("/count/").plus(count)
        val headerToken = tokenService.getHeaderToken()
        val request = okUtil.getRequest(url, headerToken)
        return try{
            jsonToNewsList(okUtil.executeCall(request))
        }catch (e: HttpUtilException){
            if(e.code != 401){
                Log.e(TAG, e.message, e)
                throw e
            }
            tokenService.clearToken()
            jsonToNewsList(okUtil.executeCall(okUtil.getRequest(url, tokenService.getHeaderToken())))
        }catch (e:Exception){
            Log.e(TAG, e.message,e)
            throw e
        }
    }

    private fun jsonToNewsList(json:String):List<News>{
        // The pattern expects timestamps without milliseconds, unlike the video parser. A new Gson
        // is built on every call.
        val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create()
        // The anonymous TypeToken keeps the List<News> element type that erasure would drop, so
        // Gson builds News objects instead of maps.
        val newsType = object: TypeToken<List<News>>(){}.type
        return gson.fromJson(json, newsType)
    }
    private val TAG = "NewsService"
    private val URL:String
    val context:Context
    constructor(context: Context){
        this.context = context
        this.tokenService = TokenService(this.context)
        // Read once here, the base URL stays fixed for the lifetime of this instance.
        URL = UrlUtil.getUrl().plus("/feed")
        okUtil = OKUtil(this.context, true, 180)
    }
}
