/*
 * Contract that lists genres within a from/count window.
 */
package com.garreza.service.interfaces

import com.garreza.model.Genre

interface IGenreService {
    fun getGenres(from: Int, count: Int): List<Genre>
}
