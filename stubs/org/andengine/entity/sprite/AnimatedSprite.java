// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.entity.sprite;

import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/** Steps through tiles first..last, one duration (ms) per frame, as game time passes. */
public class AnimatedSprite extends TiledSprite {
    private boolean mAnimationRunning;
    private long[] mFrameDurations;
    private int mFirstTileIndex;
    private boolean mAnimationLooping;
    private float mAnimationSeconds;

    public AnimatedSprite(float pX, float pY, ITiledTextureRegion pTiledTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager) {
        super(pX, pY, pTiledTextureRegion, pVertexBufferObjectManager);
    }

    /**
     * This stub ignores pLastTileIndex and takes the frame count from the durations array, whereas
     * AndEngine rejects durations whose count differs from the tile range.
     */
    public void animate(long[] pFrameDurations, int pFirstTileIndex, int pLastTileIndex, boolean pLoop) {
        mFrameDurations = pFrameDurations;
        mFirstTileIndex = pFirstTileIndex;
        mAnimationLooping = pLoop;
        mAnimationSeconds = 0;
        mAnimationRunning = true;
        setCurrentTileIndex(pFirstTileIndex);
    }

    public void stopAnimation() {
        mAnimationRunning = false;
    }

    public void stopAnimation(int pTileIndex) {
        mAnimationRunning = false;
        setCurrentTileIndex(pTileIndex);
    }

    public boolean isAnimationRunning() {
        return mAnimationRunning;
    }

    @Override
    protected void onManagedUpdate(float pSecondsElapsed) {
        super.onManagedUpdate(pSecondsElapsed);
        if (!mAnimationRunning) {
            return;
        }
        long total = 0;
        for (long duration : mFrameDurations) {
            total += duration;
        }
        mAnimationSeconds += pSecondsElapsed;
        long elapsedMs = (long) (mAnimationSeconds * 1000);
        if (elapsedMs >= total && !mAnimationLooping || total <= 0) {
            mAnimationRunning = false;
            setCurrentTileIndex(mFirstTileIndex + Math.max(0, mFrameDurations.length - 1));
            return;
        }
        elapsedMs %= total;
        int frame = 0;
        while (elapsedMs >= mFrameDurations[frame]) {
            elapsedMs -= mFrameDurations[frame++];
        }
        setCurrentTileIndex(mFirstTileIndex + frame);
    }
}
