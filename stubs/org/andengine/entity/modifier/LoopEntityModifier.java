// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

/** Restarts its modifier each time it finishes, forever. */
public class LoopEntityModifier extends EntityModifier {
    private final IEntityModifier mSubModifier;

    public LoopEntityModifier(IEntityModifier pModifier) {
        mSubModifier = pModifier;
        adoptSubModifier(pModifier);
    }

    public float onUpdate(float pSecondsElapsed, IEntity pItem) {
        float remaining = pSecondsElapsed;
        while (remaining > 0) {
            float used = mSubModifier.onUpdate(remaining, pItem);
            remaining -= used;
            if (!mSubModifier.isFinished()) {
                break;
            }
            mSubModifier.reset();
            if (used <= 0) {
                break;
            }
        }
        return pSecondsElapsed - remaining;
    }

    public void reset() {
        mSubModifier.reset();
    }
}
