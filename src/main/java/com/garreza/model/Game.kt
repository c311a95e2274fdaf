/*
 * Holds a game with its publisher, classification lists, per-language contents and summaries, and
 * images keyed by size. Language-specific lookups use the ContentLanguage code as the map key, and
 * the no-argument getContent and getSummary choose between defaultLanguage and English. getResumed
 * copies the listing fields into a GameResumed. The companion builds a sample instance from fixed
 * JSON.
 */
package com.garreza.model

import com.google.gson.GsonBuilder
import java.io.Serializable

class Game(var _id: String = "",
           var gameLabel: String = "",
           var name: String = "",
           var publisher: Publisher?,
           var platforms: List<Platform>? = null,
           var genres: List<Genre>? = null,
           var gameModes: List<GameMode>? = null,
           var devs: List<Dev>? = null,
           var contents: Map<String, List<Content>>? = null,
           var summaries: Map<String, String>? = null,
           var defaultLanguage: ContentLanguage? = null,
           var images: Map<Int, String>? = null) : Serializable {
    companion object {
        /**
         * Sample instance that Gson parses from the literal below; JSON keys with no matching
         * property are skipped.
         */
        fun getMockedInstance(): Game {
            return GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").create()
                    .fromJson("""{
        "_id": "Q54960673",
        "gameLabel": "Fire Emblem: Three Houses",
        "images": {
            "320": "https://upload.wikimedia.org/wikipedia/en/1/16/Fire_Emblem_Three_Houses.jpg",
            "640": "https://upload.wikimedia.org/wikipedia/en/1/16/Fire_Emblem_Three_Houses.jpg",
            "800": "https://upload.wikimedia.org/wikipedia/en/1/16/Fire_Emblem_Three_Houses.jpg",
            "1024": "https://upload.wikimedia.org/wikipedia/en/1/16/Fire_Emblem_Three_Houses.jpg"
        },
        "name": "Fire Emblem: Three Houses",
        "namePt": "Fire Emblem: Three Houses",
        "summaries": {
            "en": "Fire Emblem: Three Houses is a tactical role-playing game, developed by Intelligent Systems and Koei Tecmo Games for the Nintendo Switch, and published worldwide by Nintendo on July 26, 2019. The game is the 13th entry in the Fire Emblem series, and the first for home consoles since Fire Emblem: Radiant Dawn in 2007.",
            "pt": "Fire Emblem: Three Houses é um jogo eletrônico de RPG de estratégia desenvolvido pela Intelligent Systems e Koei Tecmo Games e publicado pela Nintendo para Nintendo Switch em 26 de julho de 2019. O jogo é um título da série Fire Emblem, e o primeiro para consoles domésticos desde Fire Emblem: Radiant Dawn, de 2007. Three Houses é situado no continente de Fódlan, dividido entre três nações rivais agora em paz, ligadas através do Mosteiro Garreg Mach. Tomando o papel de um ex-mercenário e novo tutor em Garreg Mach, o jogador deve escolher uma nação para apoiá-los e guiá-los através de uma série de batalhas. O jogo transita na jogabilidade táctica baseada em turnos dos títulos Fire Emblem anteriores, ao mesmo tempo que incorpora elementos de simulação social e gestão de tempo."
        },
        "wDate": "2019-07-26T00:00:00Z"
    }""", Game::class.java)
        }
    }

    /**
     * Null when contents is null or has no list for this language's code.
     */
    fun getContent(contentLanguage: ContentLanguage): List<Content>? {
        return contents?.get(contentLanguage.language)
    }

    fun getSummary(contentLanguage: ContentLanguage): String? {
        return summaries?.get(contentLanguage.language)
    }

    /**
     * Uses defaultLanguage when it is set, otherwise English; unlike getSummary, it does not fall
     * back to English when the default language has no entry.
     */
    fun getContent(): List<Content>? {
        return if (defaultLanguage == null) {
            getContent(ContentLanguage.EN)
        } else {
            getContent(defaultLanguage!!)
        }
    }

    fun getSummary(): String? {
        // Falls back to English when the default is unset or has no summary: with defaultLanguage
        // PT and only an "en" key, the English text is returned.
        return if (defaultLanguage != null && getSummary(defaultLanguage!!) != null) {
            getSummary(defaultLanguage!!)
        } else {
            getSummary(ContentLanguage.EN)
        }
    }

    /**
     * The images keys are compared with image.size, so a size with no entry yields null.
     */
    fun getImage(image: Image): String? {
        return images?.get(image.size)
    }

    /**
     * Carries name, label, images, genres, platforms and game modes, with _id stored as gameId;
     * publisher, devs, contents, summaries and defaultLanguage are left out.
     */
    fun getResumed(): GameResumed {
        val resumed = GameResumed()

        resumed.name = name
        resumed.gameLabel = gameLabel
        resumed.images = images
        resumed.gameId = _id
        resumed.genres = genres
        resumed.platforms = platforms
        resumed.gameModes = gameModes

        return resumed
    }
}
