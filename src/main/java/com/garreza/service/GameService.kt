/*
 * Fetches games through IGameRemote, either one by id, a page, a text search, or pages filtered by
 * platform, genre or game mode, and parses each JSON string with Gson. Each public method passes
 * zero as the retry counter to a same-named overload with a trailing Int, which calls itself again
 * on socket timeouts or SSL errors until the counter reaches MAX_RETRIES. Then the exception is
 * rethrown. Timeouts retry at once. SSL errors pause 400 ms before retrying in the single-game,
 * listing and search paths, and retry at once in the three filter paths. Other exceptions
 * propagate unchanged.
 */
package com.garreza.service

import android.util.Log
import com.garreza.model.Game
import com.garreza.remote.interfaces.IGameRemote
import com.garreza.service.interfaces.IGameService
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.net.SocketTimeoutException
import java.net.URLEncoder
import javax.net.ssl.SSLException

class GameService(val gameRemote: IGameRemote) : IGameService {
    private val TAG = "GameServ"
    /**
     * Failures at counts 0 through 7 retry, so one call makes at most 8 attempts before the eighth
     * failure is rethrown.
     */
    private val MAX_RETRIES : Int = 7

    /**
     * Overload resolution picks the retrying variant by the extra Int argument; passing 0 starts a
     * fresh attempt sequence.
     */
    override fun getGame(gameId: String): Game = getRemoteGame(gameId, 0)

    override fun getGames(from: Int, count: Int): List<Game> = getRemoteGames(from, count, 0)

    override fun searchGames(text: String, from: Int, count: Int) : List<Game> = searchGames(text, from, count, 0)

    override fun getGamesByPlatform(platformId: String, from: Int, count: Int): List<Game> = getGamesByPlatform(platformId, from, count, 0)

    override fun getGamesByGenre(genreId: String, from: Int, count: Int): List<Game> = getGamesByGenre(genreId, from, count, 0)

    override fun getGamesByGameMode(gameModeId: String, from: Int, count: Int): List<Game> = getGamesByGameMode(gameModeId, from, count, 0)

    override fun getRandomGames(from: Int, count: Int): List<Game>
        = TODO("not implemented")

    /**
     * Fetches one game by id and retries it with the shared timeout and SSL counter described
     * above.
     */
    fun getRemoteGame(gameId: String, retries : Int): Game {
        try {
            // Date fields must follow year-month-day, a literal T, then time with milliseconds and
            // no zone, or parsing fails.
            val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").create()
            val gameStr = gameRemote.getGame(gameId)
            // A single object needs only its class token; the list methods need a TypeToken
            // instead.
            return gson.fromJson<Game>(gameStr, Game::class.java)

        } catch (ex: SocketTimeoutException) {
            Log.e(TAG, "RETRIES : " + retries + " EX : " + ex.message, ex)
            if(retries >= MAX_RETRIES) {
                throw ex
            }
            // A timeout retries at once, and a failure in the retry propagates back through this
            // frame without being logged again.
            return getRemoteGame(gameId, retries + 1)
        } catch (ex: SSLException) {
            Log.e(TAG, "RETRIES : " + retries + " EX : " + ex.message, ex)
            if (retries >= MAX_RETRIES) {
                throw ex
            } else {
                // The sleep blocks the calling thread for 400 ms before the next attempt.
                Thread.sleep(400)
                return getRemoteGame(gameId, retries + 1)
            }

        } catch (ex: Exception) {
            // This catch receives only exceptions unmatched above, such as Gson parse errors;
            // rethrows from the earlier catches skip it.
            throw ex
        }
    }

    fun getRemoteGames(from: Int, count: Int, retries : Int): List<Game> {
        try {
            val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").create()
            val gamesStr = gameRemote.getGames(from, count)
            // The anonymous TypeToken keeps List<Game> past erasure, so Gson builds Game objects
            // rather than generic maps.
            val myType: Type = object : TypeToken<List<Game>>() {}.type
            return gson.fromJson<List<Game>>(gamesStr, myType)
        } catch (ex: SocketTimeoutException) {
            Log.e(TAG, "RETRIES : " + retries + " EX : " + ex.message, ex)
            if(retries >= MAX_RETRIES) {
                throw ex
            }
            // The same from and count are sent again, so a retry asks for the same page.
            return getRemoteGames(from, count, retries + 1)
        } catch (ex: SSLException) {
            Log.e(TAG, "RETRIES : " + retries + " EX : " + ex.message, ex)
            if (retries >= MAX_RETRIES) {
                throw ex
            } else {
                Thread.sleep(400)
                return getRemoteGames(from, count, retries + 1)
            }

        } catch (ex: Exception) {
            throw ex
        }
    }
    /**
     * Each retry passes the original raw text, so encoding runs once per attempt and the query is
     * never encoded twice.
     */
    private fun searchGames(text: String, from: Int, count: Int, retries : Int): List<Game> {
        try {
            val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").create()
            // URLEncoder form-encodes the text: "zelda tears" becomes "zelda+tears", and non-ASCII
            // characters become percent-escaped UTF-8 bytes.
            val gamesStr = gameRemote.searchGames(URLEncoder.encode(text, "UTF8"), from, count)
            val myType: Type = object : TypeToken<List<Game>>() {}.type
            return gson.fromJson<List<Game>>(gamesStr, myType)
        } catch (ex: SocketTimeoutException) {
            Log.e(TAG, "RETRIES : " + retries + " EX : " + ex.message, ex)
            if(retries >= MAX_RETRIES) {
                throw ex
            }
            return searchGames(text, from, count, retries +1)

        } catch (ex: SSLException) {
            Log.e(TAG, "RETRIES : " + retries + " EX : " + ex.message, ex)
            if (retries >= MAX_RETRIES) {
                throw ex
            } else {
                Thread.sleep(400)
                return searchGames(text, from, count, retries + 1)
            }

        } catch (ex: Exception) {
            throw ex
        }
    }

    /**
     * Unlike getRemoteGames, both timeouts and SSL errors retry here with no pause between
     * attempts.
     */
    fun getGamesByPlatform(platformId: String, from: Int, count: Int, retries : Int): List<Game> {
        try {
            val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").create()
            val gamesStr = gameRemote.getGamesByPlatform(platformId, from, count)
            val myType: Type = object : TypeToken<List<Game>>() {}.type
            return gson.fromJson<List<Game>>(gamesStr, myType)

        } catch (ex: SocketTimeoutException) {
            Log.e(TAG, "RETRIES : " + retries + " EX : " + ex.message, ex)
            if(retries >= MAX_RETRIES) {
                throw ex
            } else {
                return getGamesByPlatform(platformId, from, count, retries + 1)
            }


        } catch (ex: SSLException) {
            Log.e(TAG, "RETRIES : " + retries + " EX : " + ex.message, ex)
            if (retries >= MAX_RETRIES) {
                throw ex
            } else {
                // SSL failures retry immediately, so up to 8 attempts can run back to back.
                return getGamesByPlatform(platformId, from, count, retries + 1)
            }

        } catch ( ex: Exception) {
            throw ex
        }
    }

    /**
     * Genre-filtered page; retry behaviour matches getGamesByPlatform, with no pause on SSL
     * errors.
     */
    fun getGamesByGenre(genreId: String, from: Int, count: Int, retries: Int): List<Game> {
        try {
            val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").create()
            val gamesStr = gameRemote.getGamesByGenre(genreId, from, count)
            val myType: Type = object : TypeToken<List<Game>>() {}.type
            return gson.fromJson<List<Game>>(gamesStr, myType)


        } catch (ex: SocketTimeoutException) {
            Log.e(TAG, "RETRIES : " + retries + " EX : " + ex.message, ex)
            if(retries >= MAX_RETRIES) {
                throw ex
            } else {
                return getGamesByGenre(genreId, from, count, retries +1)
            }

        } catch (ex: SSLException) {
            Log.e(TAG, "RETRIES : " + retries + " EX : " + ex.message, ex)
            if (retries >= MAX_RETRIES) {
                throw ex
            } else {
                // An immediate retry; the counter is shared with timeouts, so mixed failures still
                // stop after 8 attempts.
                return getGamesByGenre(genreId, from, count, retries + 1)
            }

        } catch ( ex: Exception) {
            throw ex
        }
    }

    /**
     * Game-mode-filtered page; both failure kinds retry with no pause until the counter reaches
     * MAX_RETRIES.
     */
    fun getGamesByGameMode(gameModeId: String, from: Int, count: Int, retries: Int): List<Game> {
        try {
            val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").create()
            val gamesStr = gameRemote.getGamesByGameMode(gameModeId, from, count)
            val myType: Type = object : TypeToken<List<Game>>() {}.type
            return gson.fromJson<List<Game>>(gamesStr, myType)

        } catch (ex: SocketTimeoutException) {
            Log.e(TAG, "RETRIES : " + retries + " EX : " + ex.message, ex)
            if(retries >= MAX_RETRIES) {
                throw ex
            } else {
                return getGamesByGameMode(gameModeId, from, count, retries + 1)
            }


        } catch (ex: SSLException) {
            Log.e(TAG, "RETRIES : " + retries + " EX : " + ex.message, ex)
            if (retries >= MAX_RETRIES) {
                throw ex
            } else {
                // SSL retry with no sleep, unlike the 400 ms pause in the listing and search
                // paths.
                return getGamesByGameMode(gameModeId, from, count, retries +1)
            }

        } catch ( ex: Exception) {
            throw ex
        }
    }
}
