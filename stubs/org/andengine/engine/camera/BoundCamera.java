// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.engine.camera;

/** setCenter keeps the view inside the bounds while they are enabled (centred if the view is larger). */
public class BoundCamera extends Camera {
    private boolean mBoundsEnabled;
    private float mBoundsXMin;
    private float mBoundsYMin;
    private float mBoundsXMax;
    private float mBoundsYMax;

    public BoundCamera(float pX, float pY, float pWidth, float pHeight) {
        super(pX, pY, pWidth, pHeight);
    }

    public void setBounds(float pBoundsXMin, float pBoundsYMin, float pBoundsXMax, float pBoundsYMax) {
        mBoundsXMin = pBoundsXMin;
        mBoundsYMin = pBoundsYMin;
        mBoundsXMax = pBoundsXMax;
        mBoundsYMax = pBoundsYMax;
    }

    public void setBoundsEnabled(boolean pBoundsEnabled) {
        mBoundsEnabled = pBoundsEnabled;
    }

    @Override
    public void setCenter(float pCenterX, float pCenterY) {
        if (mBoundsEnabled) {
            pCenterX = clamp(pCenterX, getWidth(), mBoundsXMin, mBoundsXMax);
            pCenterY = clamp(pCenterY, getHeight(), mBoundsYMin, mBoundsYMax);
        }
        super.setCenter(pCenterX, pCenterY);
    }

    private static float clamp(float pCenter, float pSize, float pMin, float pMax) {
        if (pMax - pMin <= pSize) {
            return (pMin + pMax) / 2;
        }
        return Math.max(pMin + pSize / 2, Math.min(pMax - pSize / 2, pCenter));
    }
}
