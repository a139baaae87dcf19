// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.extension.physics.box2d;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.IEntity;

/** After each step, puts the entity at the body's position (and angle, if asked) in units. */
public class PhysicsConnector implements IUpdateHandler {
    final IEntity mShape;
    private final Body mBody;
    private final boolean mUpdatePosition;
    private final boolean mUpdateRotation;

    public PhysicsConnector(IEntity pShape, Body pBody, boolean pUpdatePosition, boolean pUpdateRotation) {
        mShape = pShape;
        mBody = pBody;
        mUpdatePosition = pUpdatePosition;
        mUpdateRotation = pUpdateRotation;
    }

    public Body getBody() {
        return mBody;
    }

    @Override
    public void onUpdate(float pSecondsElapsed) {
        if (mUpdatePosition) {
            Vector2 position = mBody.getPosition();
            mShape.setPosition(position.x * PhysicsWorld.PIXEL_TO_METER_RATIO_DEFAULT, position.y * PhysicsWorld.PIXEL_TO_METER_RATIO_DEFAULT);
        }
        if (mUpdateRotation) {
            mShape.setRotation((float) -Math.toDegrees(mBody.getAngle()));
        }
    }

    @Override
    public void reset() {
    }
}
