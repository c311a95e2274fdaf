/*
 * Contract for news listings, split into Br and NoBr variants plus text search, each windowed by
 * from and count.
 */
package com.garreza.service.interfaces

import com.garreza.model.News

interface INewsService {
    fun getNews(from: Int, count: Int): List<News>

    fun getNoBrNews(from: Int, count: Int): List<News>

    fun getBrNews(from: Int, count: Int): List<News>

    fun searchNews(text: String, from: Int, count: Int): List<News>

}
