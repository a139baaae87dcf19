// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.opengl.font;

public interface IFont {
    void load();

    void unload();

    float getLineHeight();
}
