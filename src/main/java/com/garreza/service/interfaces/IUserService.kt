/*
 * Contract for logging in a user and for looking up a user by email, which callers can write as
 * service[email] through operator get.
 */
package com.garreza.service.interfaces

import com.garreza.model.User

import java.io.UnsupportedEncodingException

import util.HttpUtilException

interface IUserService {
    @Throws(UnsupportedEncodingException::class, HttpUtilException::class)
    operator fun get(email: String): User

    fun login(user: User): User

}
