/*
 * Fetches a page of genres from an IGenreRemote and parses the reply with Gson into a List<Genre>.
 * The two-argument overload starts a retry count at zero, and the three-argument overload calls
 * itself with the count raised by one.
 */
package com.garreza.service

import android.util.Log
import com.garreza.model.Genre
import com.garreza.remote.interfaces.IGenreRemote
import com.garreza.service.interfaces.IGenreService
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.SocketTimeoutException
import javax.net.ssl.SSLException

class GenreService(private val genreRemote: IGenreRemote) : IGenreService {
    private val TAG = "GenreService"
    private val MAX_RETRIES = 7

    override fun getGenres(from: Int, count: Int): List<Genre> {
        return getGenres(from, count, 0)
    }

    // Retries on timeouts and SSL errors until MAX_RETRIES is reached
    fun getGenres(from: Int, count: Int, retries: Int): List<Genre> {
        try {
            val gson = Gson()
            val genres = genreRemote.getGenres(from, count)
            return gson.fromJson(genres, object : TypeToken<List<Genre>>() {}.type)
        } catch (e: SocketTimeoutException) {
            Log.e(TAG, "RETRIES : $retries EX : ${e.message}", e)
            // With MAX_RETRIES = 7, counts 0 to 6 retry and count 7 rethrows, so up to eight calls
            // reach the remote; other exceptions pass straight out.
            if (retries >= MAX_RETRIES) throw e
            return getGenres(from, count, retries + 1)
        } catch (e: SSLException) {
            Log.e(TAG, "RETRIES : $retries EX : ${e.message}", e)
            if (retries >= MAX_RETRIES) throw e
            Thread.sleep(400)
            return getGenres(from, count, retries + 1)
        }
    }
}
