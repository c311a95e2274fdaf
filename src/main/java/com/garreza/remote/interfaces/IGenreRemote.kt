/*
 * Declares a paged fetch of genres, returning the raw response string.
 */
package com.garreza.remote.interfaces

interface IGenreRemote {

    fun getGenres(from: Int, count: Int) : String
}
