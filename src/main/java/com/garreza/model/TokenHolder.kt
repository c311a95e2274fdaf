/*
 * Holds a token read from JSON, where Gson maps the access_token key onto the private field.
 */
package com.garreza.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class TokenHolder : Serializable{
    @SerializedName("access_token")
    private val accessToken = ""

    fun getAccessToken() = accessToken
}
