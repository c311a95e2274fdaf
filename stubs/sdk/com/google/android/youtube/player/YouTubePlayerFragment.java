// Stand-in for the YouTube Android Player API's YouTubePlayerFragment: a framework Fragment with an empty FrameLayout that hands out a StandInYouTubePlayer.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {
    private StandInYouTubePlayer player;
    private String developerKey;

    public YouTubePlayerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /**
     * Always succeeds, at once, with this fragment's player (wasRestored false); the key is kept,
     * not checked.
     */
    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        this.developerKey = developerKey;
        if (player == null) {
            player = new StandInYouTubePlayer();
        }
        listener.onInitializationSuccess(this, player, false);
    }

    /** Stand-in only: the player handed out by initialize, or null before it. */
    public StandInYouTubePlayer getStandInPlayer() {
        return player;
    }

    /** Stand-in only: the key given to the last initialize, or null before it. */
    public String getDeveloperKey() {
        return developerKey;
    }
}
