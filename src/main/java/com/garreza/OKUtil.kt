package com.garreza

import android.content.Context
import android.util.Log
import okhttp3.Cache
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import util.HttpUtilException
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * OkHttp wrapper used by the OK services. The execute methods return the body as a String and
 * throw HttpUtilException for a status outside 200–299, so the services can read e.code. Network
 * failures, timeouts included, are thrown as they come from OkHttp.
 */
class OKUtil(val context: Context?, private val useCache: Boolean, private val timeoutSeconds: Int = DEFAULT_TIMEOUT_SECONDS) {

    private val okHttpClient: OkHttpClient by lazy {
        val builder = baseClient.newBuilder()
            .connectTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
            .readTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
            .writeTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
        // Without a context there is no cache directory, so the client works uncached.
        if (useCache && context != null) {
            builder.cache(getCache(context))
        }
        builder.build()
    }

    fun getClient(): OkHttpClient = okHttpClient

    fun getRequest(url: String): Request = Request.Builder().url(url).build()

    fun getRequest(url: String, headers: Map<String, String>): Request {
        val builder = Request.Builder().url(url)
        headers.forEach { (name, value) -> builder.header(name, value) }
        return builder.build()
    }

    fun executeCall(request: Request): String = execute(request)

    /**
     * Sends json as the body of a POST, keeping the request's URL and headers.
     */
    fun executePost(request: Request, json: String): String =
        execute(request.newBuilder().post(json.toRequestBody(JSON)).build())

    fun executeDelete(request: Request): String = execute(request.newBuilder().delete().build())

    private fun execute(request: Request): String {
        // use closes the response on both paths; the body is read before that.
        return okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful)
                throw HttpUtilException(response.code, response.message, request.url.toString())
            response.body?.string() ?: ""
        }
    }

    companion object {
        private const val TAG = "OKUtil"
        private const val DEFAULT_TIMEOUT_SECONDS = 60
        private const val CACHE_DIR = "okhttp"
        private const val CACHE_SIZE = 10L * 1024 * 1024
        private val JSON = "application/json; charset=utf-8".toMediaType()

        // One client and one cache for the process: the per-instance clients derive from it and
        // share its connection pool, and OkHttp allows only one Cache per directory.
        private val baseClient = OkHttpClient()
        private var cache: Cache? = null

        @Synchronized
        private fun getCache(context: Context): Cache {
            return cache ?: Cache(cacheDir(context), CACHE_SIZE).also { cache = it }
        }

        private fun cacheDir(context: Context) = File(context.cacheDir, CACHE_DIR)

        /**
         * Empties the HTTP cache directory. An open cache is emptied through OkHttp, so it stays
         * usable.
         */
        @Synchronized
        fun clearCacheDir(context: Context) {
            try {
                cache?.evictAll()
            } catch (e: IOException) {
                Log.e(TAG, e.message, e)
            }
            if (cache == null) {
                cacheDir(context).listFiles()?.forEach { it.deleteRecursively() }
            }
        }
    }
}
