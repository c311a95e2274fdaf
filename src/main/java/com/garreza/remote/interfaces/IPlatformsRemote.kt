/*
 * Declares a paged fetch of platforms, returning the raw response string.
 */
package com.garreza.remote.interfaces

interface IPlatformsRemote {

    fun getPlatforms(from: Int, count: Int) : String
}
