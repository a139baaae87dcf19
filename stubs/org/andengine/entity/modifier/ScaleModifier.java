// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public class ScaleModifier extends DurationEntityModifier {
    public ScaleModifier(float pDuration, float pFromScale, float pToScale) {
        super(pDuration, pFromScale, pToScale, 0, 0);
    }

    @Override
    void applyValues(IEntity pItem, float pScale, float pUnused) {
        pItem.setScale(pScale);
    }
}
