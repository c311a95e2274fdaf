/*
 * Fetches paged game modes through IGameModeRemote and parses the JSON string into GameMode
 * objects with a default Gson. Failures retry by recursion with a shared counter: timeouts are
 * logged and retried at once, and SSL errors are retried after 400 ms. Both are rethrown once the
 * counter reaches MAX_RETRIES, so a call makes at most 8 attempts. SSL failures and all other
 * exceptions pass through without logging.
 */
package com.garreza.service

import android.util.Log
import com.garreza.model.GameMode
import com.garreza.remote.interfaces.IGameModeRemote
import com.garreza.service.interfaces.IGameModeService
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.net.SocketTimeoutException
import javax.net.ssl.SSLException

class GameModeService(val gameModeRemote: IGameModeRemote) : IGameModeService {
    private val TAG = "gameModeService"
    private val MAX_RETRIES : Int = 7

    override fun getGameModes(from: Int, count: Int): List<GameMode> = getGameModes(from, count, 0)

    fun getGameModes(from: Int, count: Int, retries : Int): List<GameMode> {
        try {
            // No date format is set here, so GameMode parsing uses Gson defaults.
            val gson: Gson = Gson()
            val gameModeStr = gameModeRemote.getGameModes(from, count)
            val myType: Type = object : TypeToken<List<GameMode>>() {}.type
            return gson.fromJson<List<GameMode>>(gameModeStr, myType)

        } catch (ex: SocketTimeoutException) {
            Log.e(TAG, "RETRIES : " + retries + " EX : " + ex.message, ex)
            if (retries >= MAX_RETRIES) {
                throw ex
            }
            return getGameModes(from, count, retries + 1)

        } catch (ex: SSLException) {
            // At counts 0 to 6 this branch sleeps and retries; at 7 it rethrows.
            if (retries >= MAX_RETRIES) {
                throw ex
            } else {
                Thread.sleep(400)
                return getGameModes(from, count, retries + 1)
            }

        } catch (ex: Exception) {
            throw ex
        }
    }

}
