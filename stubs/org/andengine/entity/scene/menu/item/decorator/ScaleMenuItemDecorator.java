// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.entity.scene.menu.item.decorator;

import org.andengine.entity.Entity;
import org.andengine.entity.scene.menu.item.IMenuItem;

/** Holds the item centred inside itself, at the unselected scale, or the selected one while pressed. */
public class ScaleMenuItemDecorator extends Entity implements IMenuItem {
    private final IMenuItem mMenuItem;
    private final float mSelectedScale;
    private final float mUnselectedScale;

    public ScaleMenuItemDecorator(IMenuItem pMenuItem, float pSelectedScale, float pUnselectedScale) {
        super(0, 0, pMenuItem.getWidth(), pMenuItem.getHeight());
        mMenuItem = pMenuItem;
        mSelectedScale = pSelectedScale;
        mUnselectedScale = pUnselectedScale;
        pMenuItem.setPosition(pMenuItem.getWidth() / 2, pMenuItem.getHeight() / 2);
        attachChild(pMenuItem);
        setScale(pUnselectedScale);
    }

    public int getID() {
        return mMenuItem.getID();
    }

    public void onSelected() {
        setScale(mSelectedScale);
        mMenuItem.onSelected();
    }

    public void onUnselected() {
        setScale(mUnselectedScale);
        mMenuItem.onUnselected();
    }
}
