// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.opengl.texture.region;

public class TiledTextureRegion implements ITiledTextureRegion {
    private final float mTileWidth;
    private final float mTileHeight;
    private final int mTileCount;

    TiledTextureRegion(float pTileWidth, float pTileHeight, int pTileCount) {
        mTileWidth = pTileWidth;
        mTileHeight = pTileHeight;
        mTileCount = pTileCount;
    }

    public float getWidth() {
        return mTileWidth;
    }

    public float getHeight() {
        return mTileHeight;
    }

    public int getTileCount() {
        return mTileCount;
    }
}
