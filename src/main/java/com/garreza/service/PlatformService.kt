/*
 * Fetches a window of platforms from the remote source as JSON and parses it with Gson into a
 * list. Socket timeouts and SSL errors are retried by recursing with a growing retry counter up to
 * a fixed limit, and any other exception is passed on unchanged.
 */
package com.garreza.service

import android.util.Log

import com.garreza.model.Platform
import com.garreza.remote.interfaces.IPlatformsRemote
import com.garreza.service.interfaces.IPlatformsService
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.net.SocketTimeoutException

import javax.net.ssl.SSLException

class PlatformService(val platformRemote: IPlatformsRemote) : IPlatformsService {
    private val TAG = "platformService"
    /**
     * The retry counter starts at 0, so a call makes at most eight attempts, and a failure at
     * retries 7 is rethrown.
     */
    private val MAX_RETRIES = 7

    override fun getPlatforms(from: Int, count: Int): List<Platform> {
        return getPlatforms(from, count, 0)
    }

    private fun getPlatforms(from: Int, count: Int, retries: Int): List<Platform> {
        try {
            val gson = Gson()
            val platforms = platformRemote.getPlatforms(from, count)

            val type = object : TypeToken<List<Platform?>?>() {
            }.type
            return gson.fromJson<List<Platform>>(platforms, type)
        } catch (e: SocketTimeoutException) {
            Log.e(TAG, "RETRIES : $retries EX : ${e.message}", e)
            if (retries >= MAX_RETRIES) throw e
            return getPlatforms(from, count, retries + 1)
        } catch (e: SSLException) {
            if (retries >= MAX_RETRIES) throw e
            // Only SSL failures wait 400 ms before the next attempt; timeouts retry at once.
            Thread.sleep(400)
            return getPlatforms(from, count, retries + 1)
        } catch (e: Exception) {
            throw e
        }
    }
}
