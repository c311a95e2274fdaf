/*
 * User record whose id is kept in private SharedPreferences: save writes it and getInstance reads
 * it back into a new User. Only _id makes this round trip, so email, name and url_photo come back
 * empty.
 */
package com.garreza.model

import android.content.Context
import java.io.Serializable

class User : Serializable {

    var _id: String = ""
    var email: String = ""
    var name: String = ""
    var url_photo: String = ""

    companion object {
        const val USER_PREFERENCES = "userPreferences"
        const val OBJECT_ID = "objId"

        fun getInstance(context: Context): User {
            val sharedPreferences = context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE)

            return User().apply {
                // A missing key yields the empty-string default.
                _id = sharedPreferences.getString(OBJECT_ID, "")!!
            }
        }
    }

    fun save(context: Context) {
        val editor = context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE).edit()
        editor.putString(OBJECT_ID, _id)
        editor.apply()
    }

}
