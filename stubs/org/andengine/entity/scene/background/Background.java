// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.entity.scene.background;

import org.andengine.util.adt.color.Color;

public class Background implements IBackground {
    private final Color mColor;

    public Background(Color pColor) {
        mColor = pColor;
    }
}
