// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public class MoveXModifier extends DurationEntityModifier {
    public MoveXModifier(float pDuration, float pFromX, float pToX) {
        super(pDuration, pFromX, pToX, 0, 0);
    }

    @Override
    void applyValues(IEntity pItem, float pX, float pUnused) {
        pItem.setPosition(pX, pItem.getY());
    }
}
