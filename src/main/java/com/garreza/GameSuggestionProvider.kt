package com.garreza

import android.content.SearchRecentSuggestionsProvider

/**
 * Recent searches offered by the search field. The screens save queries with this AUTHORITY and
 * MODE, and res/xml/searchable.xml names the authority.
 */
class GameSuggestionProvider : SearchRecentSuggestionsProvider() {

    init {
        setupSuggestions(AUTHORITY, MODE)
    }

    companion object {
        const val AUTHORITY = "com.garreza.GameSuggestionProvider"
        const val MODE = SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES
    }
}
