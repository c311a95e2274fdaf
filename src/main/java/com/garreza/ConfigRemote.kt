package com.garreza

import android.content.Context
import android.util.Log
import com.garreza.service.OKConfigService

/**
 * Remote config: sync stores the server's map on the device, and the getters read it back. Values
 * arrive as strings; a key that is absent, or whose value does not parse, gives the default.
 */
object ConfigRemote {

    private const val TAG = "ConfigRemote"
    private const val CONFIG_PREFERENCES = "configRemote"

    /**
     * The stored map is replaced whole, so keys the server no longer sends fall back to their
     * defaults. On failure the values already stored are kept.
     */
    fun sync(context: Context) {
        val appContext = context.applicationContext
        Task<Map<String, String>>({ config ->
            val editor = appContext.getSharedPreferences(CONFIG_PREFERENCES, Context.MODE_PRIVATE).edit()
            editor.clear()
            config.forEach { (key, value) -> editor.putString(key, value) }
            editor.apply()
            Log.i(TAG, "Synced ${config.size} keys")
        }, { e ->
            Log.e(TAG, e.message, e)
        }).execute {
            OKConfigService(appContext).getConfig()
        }
    }

    fun getString(context: Context, key: String, default: String): String {
        return read(context, key) ?: default
    }

    fun getInt(context: Context, key: String, default: Int): Int {
        return read(context, key)?.trim()?.toIntOrNull() ?: default
    }

    fun getLong(context: Context, key: String, default: Long): Long {
        return read(context, key)?.trim()?.toLongOrNull() ?: default
    }

    /**
     * Only "true" or "false", in any case, count; anything else gives the default.
     */
    fun getBoolean(context: Context, key: String, default: Boolean): Boolean {
        return read(context, key)?.trim()?.lowercase()?.toBooleanStrictOrNull() ?: default
    }

    private fun read(context: Context, key: String): String? {
        return context.getSharedPreferences(CONFIG_PREFERENCES, Context.MODE_PRIVATE).getString(key, null)
    }
}
