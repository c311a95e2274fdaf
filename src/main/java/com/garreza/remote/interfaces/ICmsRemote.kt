/*
 * Declares paged fetches of home categories and category items, returning raw strings.
 */
package com.garreza.remote.interfaces

interface ICmsRemote {

    fun getHomeCategories(from: Int, count: Int) : String

    fun getItemsByCategory(categoryId: Int, from: Int, count: Int) : String
}
