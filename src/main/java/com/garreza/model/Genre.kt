/*
 * Serializable pair of a genre id and its label, both defaulting to empty strings.
 */
package com.garreza.model

import java.io.Serializable

class Genre(

    var _id: String = "",
    var genreLabel: String = ""

) : Serializable
