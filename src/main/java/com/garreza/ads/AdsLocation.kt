/*
 * Ad placements; getAdId maps each one to its own remote config key.
 */
package com.garreza.ads

enum class AdsLocation {
    GAME_LIST,
    HOME_LIST,
    NEWS_LIST,
    VIDEOS_LIST,
    INTERSTITIAL
}
