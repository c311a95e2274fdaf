package com.garreza

object Constantes {

    /**
     * Milliseconds; the remotes pass it to HttpUtil as the read timeout.
     */
    const val HTTP_TIMEOUT = 15000

    /**
     * Body TokenService posts to /auth.
     */
    const val TOKEN_REQUEST = """{"username":"garreza-app","password":"garreza-stub"}"""
}
