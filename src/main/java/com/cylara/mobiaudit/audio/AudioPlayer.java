/*
 * Plays one audio file through a MediaPlayer that it creates for each play and releases on stop or
 * failure; call setPath, and optionally setCompletionListener, before play.
 */
package com.cylara.mobiaudit.audio;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class AudioPlayer {
    private String path;
    private MediaPlayer player;
    private MediaPlayer.OnCompletionListener completionListener;

    public AudioPlayer() {
        this.player = null;
    }

    /**
     * Each call releases any current playback first, so only one player exists.
     */
    public void play() {
        stop();
        this.player = new MediaPlayer();
        try {
            this.player.setDataSource(path);
            this.player.prepare();
            this.player.setOnCompletionListener(this.completionListener);
            this.player.start();
        } catch (IOException e) {
            Log.e("AudioPlayer", "prepare() failed");
            stop();
        }
    }

    public void setCompletionListener(MediaPlayer.OnCompletionListener listener) {
        this.completionListener = listener;
    }

    public void setPath(String newPath) {
        path = newPath;
    }

    public void stop() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }
}
