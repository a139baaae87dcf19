// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.engine.options;

public class AudioOptions {
    private boolean mNeedsMusic;

    public AudioOptions setNeedsMusic(boolean pNeedsMusic) {
        mNeedsMusic = pNeedsMusic;
        return this;
    }

    public boolean needsMusic() {
        return mNeedsMusic;
    }
}
