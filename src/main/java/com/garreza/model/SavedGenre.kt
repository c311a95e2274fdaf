/*
 * Serializable wrapper that keeps a list of Genre items as one object.
 */
package com.garreza.model

import java.io.Serializable

class SavedGenre(val genres : List<Genre>) : Serializable
