// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.opengl.texture;

public interface ITexture {
    int getWidth();

    int getHeight();

    void load();

    void unload();

    boolean isLoadedToHardware();
}
