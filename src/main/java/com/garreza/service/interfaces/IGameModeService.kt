/*
 * Contract that lists game modes within a from/count window.
 */
package com.garreza.service.interfaces

import com.garreza.model.GameMode

interface IGameModeService {
    fun getGameModes(from: Int, count: Int): List<GameMode>
}
