/*
 * Fetches home categories and category items through ICmsRemote and parses the returned JSON
 * strings with Gson into Cms and ItemCms lists. Each fetch retries itself by recursion with a
 * counter. Socket timeouts retry at once, while SSL errors retry after a short sleep that blocks
 * the calling thread. Both kinds share one counter, and the exception is rethrown once the counter
 * reaches MAX_TRIES. Any other exception is logged and rethrown at once. The interface methods
 * start the counter at zero.
 */
package com.garreza.service

import android.util.Log
import com.garreza.model.Cms
import com.garreza.model.ItemCms
import com.garreza.remote.interfaces.ICmsRemote
import com.garreza.service.interfaces.ICmsService
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.net.SocketTimeoutException
import javax.net.ssl.SSLException

class CmsService(private val cmsRemote: ICmsRemote) : ICmsService {
    private val TAG = "CmsService"
    /**
     * Failures at counts 0 through 7 retry, so one call makes at most 8 attempts, and the eighth
     * failure is rethrown.
     */
    private val MAX_TRIES : Int = 7

    /**
     * Omitting the retry argument lets the default of 0 start the count.
     */
    override fun getHomeCategories(from: Int, count: Int): List<Cms> = remoteGetHomeCategories(
        from, count)

    override fun getItemsByCategory(category: Int, from: Int, count: Int): List<ItemCms> = getItemsByCategory(category, from, count, 0)

    fun remoteGetHomeCategories(from: Int, count: Int, retry : Int =0): List<Cms> {
        try {
            // Date fields must look like year-month-day, a literal T, then hours, minutes, seconds
            // and milliseconds, with no zone.
            val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").create()
            val categoriesStr = cmsRemote.getHomeCategories(
                from, count)
            // An anonymous TypeToken subclass keeps the List<Cms> element type past erasure;
            // without it Gson would build generic maps instead of Cms objects.
            val myType = object : TypeToken<List<Cms>>() {}.type
            return gson.fromJson<List<Cms>>(categoriesStr, myType)
        }
        catch (ex: SocketTimeoutException) {
            Log.e(TAG, "RETRIES : " + retry + " EX : " + ex.message, ex)
            if (retry >= MAX_TRIES) {
                throw ex
            }
            // A timeout retries with no pause; the recursive call's own failures propagate
            // straight back up through this frame.
            return remoteGetHomeCategories(from, count, retry +1)

        } catch (ex: SSLException) {
            Log.e(TAG, "RETRIES : " + retry + "] EX : " + ex.message, ex)

            if (retry >= MAX_TRIES) {
                throw ex
            }
            // SSL failures wait 400 ms before the next attempt; the items fetch below waits 300
            // ms.
            Thread.sleep(400)
            return remoteGetHomeCategories(from,count, retry + 1)
        } catch ( ex: Exception) {
            Log.e(TAG, "RETRIES : " + retry + " EX : " + ex.message, ex)
            throw ex
        }
    }

    /**
     * Same retry scheme as remoteGetHomeCategories, but the caller must pass the counter
     * explicitly, and 0 starts a fresh sequence.
     */
    fun getItemsByCategory(categoryId: Int, from: Int, count: Int, retries : Int): List<ItemCms> {
        try {
            val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").create()
            val itemsStr = cmsRemote.getItemsByCategory(
                categoryId, from, count)
            val myType = object : TypeToken<List<ItemCms>>() {}.type
            return gson.fromJson<List<ItemCms>>(itemsStr, myType)
        } catch (ex: SocketTimeoutException) {
            Log.e(TAG, "RETRIES : " + retries + "] EX : " + ex.message, ex)
            if (retries >= MAX_TRIES) {
                throw ex
            }
            return getItemsByCategory(categoryId, from, count, retries + 1)
        } catch (ex: SSLException) {
            Log.e(TAG, "RETRIES : " + retries + "] EX : " + ex.message, ex)

            if (retries >= MAX_TRIES) {
                throw ex
            }
            Thread.sleep(300)
            return getItemsByCategory(categoryId, from, count, retries +1)
        } catch ( ex: Exception) {
            Log.e(TAG, "RETRIES : " + retries + "] EX : " + ex.message, ex)
            throw ex
        }
    }
}
