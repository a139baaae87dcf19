// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public class MoveModifier extends DurationEntityModifier {
    public MoveModifier(float pDuration, float pFromX, float pFromY, float pToX, float pToY) {
        super(pDuration, pFromX, pToX, pFromY, pToY);
    }

    /** Note the order: both x values, then both y values. */
    public void reset(float pDuration, float pFromX, float pToX, float pFromY, float pToY) {
        set(pDuration, pFromX, pToX, pFromY, pToY);
    }

    @Override
    void applyValues(IEntity pItem, float pX, float pY) {
        pItem.setPosition(pX, pY);
    }
}
