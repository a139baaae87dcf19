// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.audio.music;

import android.media.MediaPlayer;

/** Keeps the player's state only; no sound is played, so it never completes by itself. */
public class Music {
    private boolean mPlaying;
    private boolean mLooping;
    private boolean mReleased;
    private int mPositionMs;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;

    Music() {
    }

    public void play() {
        mPlaying = true;
    }

    public void pause() {
        mPlaying = false;
    }

    public void stop() {
        mPlaying = false;
        mPositionMs = 0;
    }

    public void seekTo(int pMilliseconds) {
        mPositionMs = pMilliseconds;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void setLooping(boolean pLooping) {
        mLooping = pLooping;
    }

    public void release() {
        mPlaying = false;
        mReleased = true;
    }

    public boolean isReleased() {
        return mReleased;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener pOnCompletionListener) {
        mOnCompletionListener = pOnCompletionListener;
    }
}
