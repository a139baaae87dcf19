// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.opengl.font;

/** Keeps only its size: a line is as high as the font size. */
public class Font implements IFont {
    private final float mSize;

    Font(float pSize) {
        mSize = pSize;
    }

    public void load() {
    }

    public void unload() {
    }

    public float getLineHeight() {
        return mSize;
    }
}
