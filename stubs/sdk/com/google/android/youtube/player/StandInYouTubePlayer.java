// Stand-in for the YouTube Android Player API's player: records what it is asked to do; nothing plays.
package com.google.android.youtube.player;

/** Handed out by YouTubePlayerFragment.initialize; tests read getLoadedVideoId(). */
public final class StandInYouTubePlayer implements YouTubePlayer {
    private String loadedVideoId;
    private boolean fullscreen;
    private int fullscreenControlFlags;
    private boolean showFullscreenButton = true;
    private PlayerStateChangeListener playerStateChangeListener;

    StandInYouTubePlayer() {
    }

    /** Kept only; no video is fetched or played, so the state listener is never called. */
    @Override
    public void loadVideo(String videoId) {
        loadedVideoId = videoId;
    }

    @Override
    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    @Override
    public void setFullscreenControlFlags(int flags) {
        fullscreenControlFlags = flags;
    }

    @Override
    public void setShowFullscreenButton(boolean show) {
        showFullscreenButton = show;
    }

    @Override
    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        playerStateChangeListener = listener;
    }

    /** The id last given to loadVideo, or null. */
    public String getLoadedVideoId() {
        return loadedVideoId;
    }
}
