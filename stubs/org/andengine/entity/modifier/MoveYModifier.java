// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public class MoveYModifier extends DurationEntityModifier {
    public MoveYModifier(float pDuration, float pFromY, float pToY) {
        super(pDuration, pFromY, pToY, 0, 0);
    }

    @Override
    void applyValues(IEntity pItem, float pY, float pUnused) {
        pItem.setPosition(pItem.getX(), pY);
    }
}
