/*
 * Describes a titled group of ItemCms entries tied to a genre, platform or game mode. The
 * companion factories copy the source's label into name, its _id into idType and a CmsType tag
 * into type. They leave _id at 0 and items empty for the caller to fill.
 */
package com.garreza.model

import java.io.Serializable

class Cms : Serializable {
    var _id: Int = 0
    var name: String = ""
    var type: String = ""
    var idType: String = ""
    var items: MutableList<ItemCms> = mutableListOf()

    companion object {
        fun getByGenre(genre: Genre): Cms {
            val cms = Cms()
            cms.name = genre.genreLabel
            cms.type = CmsType.genre
            cms.idType = genre._id
            return cms
        }

        fun getByPlatform(platform: Platform): Cms {
            val cms = Cms()
            cms.name = platform.platformLabel
            cms.type = CmsType.platform
            cms.idType = platform._id
            return cms
        }

        fun getByGameMode(gameMode: GameMode): Cms {
            val cms = Cms()
            cms.type = CmsType.gamemode
            cms.idType = gameMode._id
            cms.name = gameMode.gameModeLabel
            return cms
        }
    }

    /**
     * Plain string tags that the factories store in Cms.type.
     */
    class CmsType {
        companion object {
            val platform = "platform"
            val genre = "genre"
            val gamemode = "gamemode"
        }
    }

    class CmsSaved(val itens: List<Cms>) : Serializable
}
