// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public class RotationModifier extends DurationEntityModifier {
    public RotationModifier(float pDuration, float pFromRotation, float pToRotation) {
        super(pDuration, pFromRotation, pToRotation, 0, 0);
    }

    @Override
    void applyValues(IEntity pItem, float pRotation, float pUnused) {
        pItem.setRotation(pRotation);
    }
}
