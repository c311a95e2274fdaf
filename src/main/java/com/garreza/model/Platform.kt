/*
 * Serializable pair of a platform id and its label, both defaulting to empty strings.
 */
package com.garreza.model

import java.io.Serializable

class Platform(

    var _id: String = "",
    var platformLabel: String = ""

) : Serializable
