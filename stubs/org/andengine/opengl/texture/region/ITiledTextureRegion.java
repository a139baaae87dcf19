// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.opengl.texture.region;

/** getWidth/getHeight give the size of one tile. */
public interface ITiledTextureRegion extends ITextureRegion {
    int getTileCount();
}
