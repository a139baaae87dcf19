// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.extension.physics.box2d;

import com.badlogic.gdx.math.Vector2;

/** Steps in fixed 1/stepsPerSecond steps, as many as the elapsed time holds (no cap). */
public class FixedStepPhysicsWorld extends PhysicsWorld {
    private final float mStepLength;
    private float mSecondsElapsedAccumulator;

    public FixedStepPhysicsWorld(int pStepsPerSecond, Vector2 pGravity, boolean pAllowSleep) {
        super(pGravity, pAllowSleep);
        mStepLength = 1f / pStepsPerSecond;
    }

    @Override
    public void onUpdate(float pSecondsElapsed) {
        mSecondsElapsedAccumulator += pSecondsElapsed;
        while (mSecondsElapsedAccumulator >= mStepLength) {
            step(mStepLength);
            mSecondsElapsedAccumulator -= mStepLength;
        }
    }
}
