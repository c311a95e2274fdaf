/*
 * Serializable wrapper that keeps a list of HomeVideo items as one object.
 */
package com.garreza.model

import java.io.Serializable

class SavedHomeVideos(val data : List<HomeVideo>) : Serializable
