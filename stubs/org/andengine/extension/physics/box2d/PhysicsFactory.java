// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.extension.physics.box2d;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;

import org.andengine.entity.IEntity;

/** Bodies sit at the entity's scene centre, with its rotation, at 32 units per metre. */
public class PhysicsFactory {
    public static FixtureDef createFixtureDef(float pDensity, float pElasticity, float pFriction) {
        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.density = pDensity;
        fixtureDef.restitution = pElasticity;
        fixtureDef.friction = pFriction;
        return fixtureDef;
    }

    /** A box of the entity's scaled size. */
    public static Body createBoxBody(PhysicsWorld pPhysicsWorld, IEntity pEntity, BodyDef.BodyType pBodyType, FixtureDef pFixtureDef) {
        PolygonShape box = new PolygonShape();
        float ratio = PhysicsWorld.PIXEL_TO_METER_RATIO_DEFAULT;
        box.setAsBox(pEntity.getWidth() * pEntity.getScaleX() / 2 / ratio, pEntity.getHeight() * pEntity.getScaleY() / 2 / ratio);
        return createBody(pPhysicsWorld, pEntity, box, pBodyType, pFixtureDef);
    }

    /** The vertices are in metres, relative to the entity's centre. */
    public static Body createPolygonBody(PhysicsWorld pPhysicsWorld, IEntity pEntity, Vector2[] pVertices, BodyDef.BodyType pBodyType, FixtureDef pFixtureDef) {
        PolygonShape polygon = new PolygonShape();
        polygon.set(pVertices);
        return createBody(pPhysicsWorld, pEntity, polygon, pBodyType, pFixtureDef);
    }

    private static Body createBody(PhysicsWorld pPhysicsWorld, IEntity pEntity, PolygonShape pShape, BodyDef.BodyType pBodyType, FixtureDef pFixtureDef) {
        float[] center = pEntity.getSceneCenterCoordinates();
        BodyDef bodyDef = new BodyDef();
        bodyDef.type = pBodyType;
        bodyDef.position.set(center[0] / PhysicsWorld.PIXEL_TO_METER_RATIO_DEFAULT, center[1] / PhysicsWorld.PIXEL_TO_METER_RATIO_DEFAULT);
        bodyDef.angle = (float) -Math.toRadians(pEntity.getRotation());
        Body body = pPhysicsWorld.mWorld.createBody(bodyDef);
        pFixtureDef.shape = pShape;
        body.createFixture(pFixtureDef);
        pShape.dispose();
        pFixtureDef.shape = null;
        return body;
    }
}
