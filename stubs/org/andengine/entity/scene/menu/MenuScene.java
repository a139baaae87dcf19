// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.entity.scene.menu;

import java.util.ArrayList;

import org.andengine.engine.camera.Camera;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.menu.item.IMenuItem;
import org.andengine.input.touch.TouchEvent;

/**
 * Its items are attached and registered as touch areas. DOWN or MOVE on an item selects it, UP on
 * it unselects it and calls the click listener.
 */
public class MenuScene extends Scene {
    private static final float ITEM_GAP = 10;

    private final Camera mCamera;
    private final ArrayList<IMenuItem> mMenuItems = new ArrayList<IMenuItem>();
    private IOnMenuItemClickListener mOnMenuItemClickListener;

    public MenuScene(Camera pCamera) {
        mCamera = pCamera;
    }

    public void addMenuItem(IMenuItem pMenuItem) {
        mMenuItems.add(pMenuItem);
        attachChild(pMenuItem);
        registerTouchArea(pMenuItem);
    }

    public void setOnMenuItemClickListener(IOnMenuItemClickListener pOnMenuItemClickListener) {
        mOnMenuItemClickListener = pOnMenuItemClickListener;
    }

    /**
     * A column centred on the camera's centre, first item on top, each item taking its scaled
     * height plus a small gap.
     */
    public void buildAnimations() {
        float total = ITEM_GAP * (mMenuItems.size() - 1);
        for (IMenuItem item : mMenuItems) {
            total += item.getHeight() * item.getScaleY();
        }
        float top = mCamera.getCenterY() + total / 2;
        for (IMenuItem item : mMenuItems) {
            float height = item.getHeight() * item.getScaleY();
            item.setPosition(mCamera.getCenterX(), top - height / 2);
            top -= height + ITEM_GAP;
        }
    }

    @Override
    public boolean onSceneTouchEvent(TouchEvent pSceneTouchEvent) {
        float x = pSceneTouchEvent.getX();
        float y = pSceneTouchEvent.getY();
        IMenuItem touched = null;
        for (int i = mMenuItems.size() - 1; i >= 0 && touched == null; i--) {
            if (mMenuItems.get(i).contains(x, y)) {
                touched = mMenuItems.get(i);
            }
        }
        for (IMenuItem item : mMenuItems) {
            if (item != touched) {
                item.onUnselected();
            }
        }
        if (touched == null) {
            return super.onSceneTouchEvent(pSceneTouchEvent);
        }
        if (pSceneTouchEvent.isActionDown() || pSceneTouchEvent.isActionMove()) {
            touched.onSelected();
            return true;
        }
        touched.onUnselected();
        if (pSceneTouchEvent.isActionUp() && mOnMenuItemClickListener != null) {
            float[] local = touched.convertSceneCoordinatesToLocalCoordinates(x, y);
            return mOnMenuItemClickListener.onMenuItemClicked(this, touched, local[0], local[1]);
        }
        return false;
    }

    public interface IOnMenuItemClickListener {
        boolean onMenuItemClicked(MenuScene pMenuScene, IMenuItem pMenuItem, float pMenuItemLocalX, float pMenuItemLocalY);
    }
}
