// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

/**
 * Runs its modifiers back to back, handing leftover time to the next. It moves on when a modifier
 * reports that it finished (the default onModifierFinished does), and finishes after the last.
 */
public class SequenceEntityModifier extends EntityModifier {
    private final IEntityModifier[] mSubModifiers;
    private int mCurrentIndex;
    private int mCompletedRuns;

    public SequenceEntityModifier(IEntityModifier... pModifiers) {
        mSubModifiers = pModifiers;
        for (IEntityModifier modifier : pModifiers) {
            adoptSubModifier(modifier);
        }
    }

    public float onUpdate(float pSecondsElapsed, IEntity pItem) {
        float remaining = pSecondsElapsed;
        int runs = mCompletedRuns;
        while (!mFinished) {
            int index = mCurrentIndex;
            remaining -= mSubModifiers[index].onUpdate(remaining, pItem);
            if (runs != mCompletedRuns || index == mCurrentIndex || remaining <= 0) {
                break;
            }
        }
        return pSecondsElapsed - remaining;
    }

    @Override
    void onSubModifierFinished(EntityModifier pModifier, IEntity pItem) {
        if (mFinished || mSubModifiers[mCurrentIndex] != pModifier) {
            return;
        }
        if (mCurrentIndex < mSubModifiers.length - 1) {
            mCurrentIndex++;
        } else {
            mCompletedRuns++;
            finishModifier(pItem);
        }
    }

    public void reset() {
        mFinished = false;
        mCurrentIndex = 0;
        for (IEntityModifier modifier : mSubModifiers) {
            modifier.reset();
        }
    }
}
