// Stand-in for the YouTube Android Player API's YouTubeInitializationResult: the stand-in's initialisation never fails, so none is reported.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS,
    INTERNAL_ERROR
}
