/*
 * Contract that lists platforms within a from/count window; PlatformService implements it.
 */
package com.garreza.service.interfaces

import com.garreza.model.Platform

interface IPlatformsService {
    fun getPlatforms(from: Int, count: Int): List<Platform>
}
