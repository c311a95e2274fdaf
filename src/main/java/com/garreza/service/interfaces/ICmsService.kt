/*
 * Contract for loading windows of CMS home categories and the items in one category.
 */
package com.garreza.service.interfaces

import com.garreza.model.Cms
import com.garreza.model.ItemCms

interface ICmsService {

    fun getHomeCategories(from: Int, count: Int): List<Cms>

    fun getItemsByCategory(category: Int, from: Int, count: Int): List<ItemCms>
}
