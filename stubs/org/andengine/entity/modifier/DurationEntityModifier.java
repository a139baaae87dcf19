// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

/** Moves one or two values linearly from their start to their end over the duration. */
public abstract class DurationEntityModifier extends EntityModifier {
    float mDuration;
    float mSecondsElapsed;
    float mFromA;
    float mToA;
    float mFromB;
    float mToB;

    DurationEntityModifier(float pDuration, float pFromA, float pToA, float pFromB, float pToB) {
        set(pDuration, pFromA, pToA, pFromB, pToB);
    }

    final void set(float pDuration, float pFromA, float pToA, float pFromB, float pToB) {
        mDuration = pDuration;
        mFromA = pFromA;
        mToA = pToA;
        mFromB = pFromB;
        mToB = pToB;
        mSecondsElapsed = 0;
        mFinished = false;
    }

    public float onUpdate(float pSecondsElapsed, IEntity pItem) {
        if (mFinished) {
            return 0;
        }
        float used = Math.max(0, Math.min(pSecondsElapsed, mDuration - mSecondsElapsed));
        mSecondsElapsed += used;
        onManagedUpdate(used, pItem);
        if (mSecondsElapsed >= mDuration) {
            finishModifier(pItem);
        }
        return used;
    }

    /** Sets the values reached after the seconds elapsed so far. */
    protected void onManagedUpdate(float pSecondsElapsed, IEntity pItem) {
        float progress = mDuration <= 0 ? 1 : Math.min(1, mSecondsElapsed / mDuration);
        applyValues(pItem, mFromA + (mToA - mFromA) * progress, mFromB + (mToB - mFromB) * progress);
    }

    abstract void applyValues(IEntity pItem, float pValueA, float pValueB);

    public void reset() {
        mSecondsElapsed = 0;
        mFinished = false;
    }
}
