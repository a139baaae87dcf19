// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.engine.camera;

import org.andengine.engine.camera.hud.HUD;
import org.andengine.entity.IEntity;

/** The visible rectangle of the scene, in scene units (y up). */
public class Camera {
    private float mXMin;
    private float mXMax;
    private float mYMin;
    private float mYMax;
    private IEntity mChaseEntity;
    private HUD mHUD;

    public Camera(float pX, float pY, float pWidth, float pHeight) {
        mXMin = pX;
        mYMin = pY;
        mXMax = pX + pWidth;
        mYMax = pY + pHeight;
    }

    public void set(float pXMin, float pYMin, float pXMax, float pYMax) {
        mXMin = pXMin;
        mYMin = pYMin;
        mXMax = pXMax;
        mYMax = pYMax;
    }

    public float getXMin() {
        return mXMin;
    }

    public float getXMax() {
        return mXMax;
    }

    public float getYMin() {
        return mYMin;
    }

    public float getYMax() {
        return mYMax;
    }

    public float getWidth() {
        return mXMax - mXMin;
    }

    public float getHeight() {
        return mYMax - mYMin;
    }

    public float getCenterX() {
        return (mXMin + mXMax) / 2;
    }

    public float getCenterY() {
        return (mYMin + mYMax) / 2;
    }

    public void setCenter(float pCenterX, float pCenterY) {
        float dx = pCenterX - getCenterX();
        float dy = pCenterY - getCenterY();
        set(mXMin + dx, mYMin + dy, mXMax + dx, mYMax + dy);
    }

    public void setChaseEntity(IEntity pChaseEntity) {
        mChaseEntity = pChaseEntity;
    }

    public void updateChaseEntity() {
        if (mChaseEntity != null) {
            float[] center = mChaseEntity.getSceneCenterCoordinates();
            setCenter(center[0], center[1]);
        }
    }

    /** Follows the chase entity; the engine updates the HUD itself, once a frame. */
    public void onUpdate(float pSecondsElapsed) {
        // Only the chase entity is followed here. AndEngine's Camera.onUpdate also updates the
        // camera's HUD.
        if (mChaseEntity != null) {
            updateChaseEntity();
        }
    }

    public HUD getHUD() {
        return mHUD;
    }

    public void setHUD(HUD pHUD) {
        mHUD = pHUD;
    }
}
