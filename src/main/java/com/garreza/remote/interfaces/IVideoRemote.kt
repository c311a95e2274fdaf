/*
 * Declares a video lookup by game name that may throw UnsupportedEncodingException.
 */
package com.garreza.remote.interfaces

import java.io.UnsupportedEncodingException

interface IVideoRemote {

    @Throws(UnsupportedEncodingException::class)
    fun getVideosByGameName(gameName: String): String
}
