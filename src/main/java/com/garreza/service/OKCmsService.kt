/*
 * Reads CMS home categories and the items of one category from the server's /cmshome path through
 * OKUtil, each request carrying the header TokenService gives at that moment. Both queries build a
 * paged URL, run it and parse the JSON array with Gson. After a 401 they clear the shared token
 * through logar and build the request again, so the repeat reads a new header.
 */
package com.garreza.service

import android.content.Context
import android.util.Log
import com.garreza.OKUtil
import com.garreza.UrlUtil
import com.garreza.model.Cms
import com.garreza.model.ItemCms
import com.garreza.service.interfaces.ICmsService
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import util.HttpUtilException

class OKCmsService(val context: Context) : ICmsService {
    private val URL = UrlUtil.getUrl() + "/cmshome";
    private var okutil = OKUtil(context, true);
    private var client = okutil.getClient();
    private val tokenService = TokenService(context)
    private val TAG = "OKCMS"

    // Drops the cached token so the next request fetches a fresh one
    private fun logar() {
        Log.i(TAG, "refreshing Token ..")
        tokenService.clearToken()
    }


    override fun getHomeCategories(from: Int, count: Int): List<Cms> {
        // For from = 0 and count = 20 the path ends in /cmshome/from/0/count/20.
        val url = "$URL/from/${from}/count/${count}";
        val request = okutil.getRequest(url, tokenService.getHeaderToken());
        try {
            return jsonToCmsList(okutil.executeCall(request));
        } catch (e: HttpUtilException) {
            // Only 401 clears the token and repeats the request once; a second 401 and every other
            // HTTP error are rethrown as is.
            if (e.code == 401) {
                logar()
                return jsonToCmsList(okutil.executeCall(okutil.getRequest(url, tokenService.getHeaderToken())));
            }
            throw e;
        }
    }

    override fun getItemsByCategory(category: Int, from: Int, count: Int): List<ItemCms> {
        // Category, offset and size go into the path as plain numbers, for example
        // /cmshome/category/3/from/0/count/20.
        val url = "$URL/category/${category}/from/${from}/count/${count}";
        val request = okutil.getRequest(url, tokenService.getHeaderToken());
        try {
            return jsonToItemCmsList(okutil.executeCall(request));
        } catch (e: HttpUtilException) {
            if (e.code == 401) {
                logar()
                return jsonToItemCmsList(okutil.executeCall(okutil.getRequest(url, tokenService.getHeaderToken())));
            }
            throw e;
        }
    }

    private fun jsonToCmsList(json: String): List<Cms> {
        // A new Gson is made per call; its date pattern reads timestamps with milliseconds and no
        // zone field.
        return GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").create()
            .fromJson(json, object : TypeToken<List<Cms>>() {}.type)
    }

    private fun jsonToItemCmsList(json: String): List<ItemCms> {
        return GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").create()
            .fromJson(json, object : TypeToken<List<ItemCms>>() {}.type)
    }

}
