/*
 * Contract that returns configuration as string key-value pairs.
 */
package com.garreza.service.interfaces

interface IConfigService {
    fun getConfig(): Map<String, String>
}
