/*
 * Contract for finding videos by game id or by name and for listing a window of home videos.
 */
package com.garreza.service.interfaces

import com.garreza.model.HomeVideo
import com.garreza.model.video.Video

interface IVideoService {
    fun getVideosByGameId(gameId: String): Video

    fun getVideosByGameName(gameName: String): Video

    fun getHomeVideos(from: Int, count: Int): List<HomeVideo>
}
