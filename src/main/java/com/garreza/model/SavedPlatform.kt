/*
 * Serializable wrapper that keeps a list of Platform items as one object.
 */
package com.garreza.model

import java.io.Serializable

class SavedPlatform(val platforms : List<Platform>) : Serializable
