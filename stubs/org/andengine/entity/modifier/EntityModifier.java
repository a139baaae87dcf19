// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

/**
 * Base of the modifiers, not generic: both onModifierFinished overloads exist. When a modifier
 * finishes, the Object one is called; by default it passes on to the IEntity one, which by default
 * tells the enclosing sequence or loop.
 */
public abstract class EntityModifier implements IEntityModifier {
    boolean mFinished;
    private boolean mAutoUnregisterWhenFinished = true;
    EntityModifier mParentModifier;

    public boolean isFinished() {
        return mFinished;
    }

    public boolean isAutoUnregisterWhenFinished() {
        return mAutoUnregisterWhenFinished;
    }

    public void setAutoUnregisterWhenFinished(boolean pAutoUnregisterWhenFinished) {
        mAutoUnregisterWhenFinished = pAutoUnregisterWhenFinished;
    }

    protected void onModifierFinished(IEntity pItem) {
        if (mParentModifier != null) {
            mParentModifier.onSubModifierFinished(this, pItem);
        }
    }

    protected void onModifierFinished(Object pItem) {
        onModifierFinished((IEntity) pItem);
    }

    void finishModifier(IEntity pItem) {
        mFinished = true;
        onModifierFinished((Object) pItem);
    }

    void onSubModifierFinished(EntityModifier pModifier, IEntity pItem) {
    }

    void adoptSubModifier(IEntityModifier pModifier) {
        ((EntityModifier) pModifier).mParentModifier = this;
    }
}
