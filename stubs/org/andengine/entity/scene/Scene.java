// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.entity.scene;

import java.util.ArrayList;

import org.andengine.entity.Entity;
import org.andengine.entity.scene.background.IBackground;
import org.andengine.input.touch.TouchEvent;

/**
 * The root of a scene tree. A touch goes to the child scene, then to the touch areas from the last
 * registered to the first (stopping at the first that returns true), then to the listener.
 */
public class Scene extends Entity {
    private IBackground mBackground;
    private boolean mBackgroundEnabled = true;
    private Scene mChildScene;
    private IOnSceneTouchListener mOnSceneTouchListener;
    private final ArrayList<ITouchArea> mTouchAreas = new ArrayList<ITouchArea>();

    public Scene() {
    }

    public IBackground getBackground() {
        return mBackground;
    }

    public void setBackground(IBackground pBackground) {
        mBackground = pBackground;
    }

    public void setBackgroundEnabled(boolean pBackgroundEnabled) {
        mBackgroundEnabled = pBackgroundEnabled;
    }

    public void setChildScene(Scene pChildScene) {
        mChildScene = pChildScene;
    }

    public Scene getChildScene() {
        return mChildScene;
    }

    public void setOnSceneTouchListener(IOnSceneTouchListener pOnSceneTouchListener) {
        mOnSceneTouchListener = pOnSceneTouchListener;
    }

    public void registerTouchArea(ITouchArea pTouchArea) {
        mTouchAreas.add(pTouchArea);
    }

    public boolean unregisterTouchArea(ITouchArea pTouchArea) {
        return mTouchAreas.remove(pTouchArea);
    }

    public void clearTouchAreas() {
        mTouchAreas.clear();
    }

    public boolean onSceneTouchEvent(TouchEvent pSceneTouchEvent) {
        if (mChildScene != null && mChildScene.onSceneTouchEvent(pSceneTouchEvent)) {
            return true;
        }
        float x = pSceneTouchEvent.getX();
        float y = pSceneTouchEvent.getY();
        ITouchArea[] areas = mTouchAreas.toArray(new ITouchArea[0]);
        for (int i = areas.length - 1; i >= 0; i--) {
            // An area that an earlier handler of this same touch unregistered gets no event.
            if (areas[i].contains(x, y) && mTouchAreas.contains(areas[i])) {
                float[] local = areas[i].convertSceneCoordinatesToLocalCoordinates(x, y);
                if (areas[i].onAreaTouched(pSceneTouchEvent, local[0], local[1])) {
                    return true;
                }
            }
        }
        return mOnSceneTouchListener != null && mOnSceneTouchListener.onSceneTouchEvent(this, pSceneTouchEvent);
    }

    @Override
    protected void onManagedUpdate(float pSecondsElapsed) {
        super.onManagedUpdate(pSecondsElapsed);
        if (mChildScene != null) {
            mChildScene.onUpdate(pSecondsElapsed);
        }
    }
}
