// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.extension.physics.box2d;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Box2D;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.World;

import java.util.ArrayList;

import org.andengine.engine.handler.IUpdateHandler;

/**
 * A real libgdx Box2D world at 32 units per metre. Begin and end contacts are recorded while the
 * world steps and handed to the game's listener right after the step, when bodies may be changed;
 * then the physics connectors (last registered first) move their entities.
 */
public class PhysicsWorld implements IUpdateHandler {
    public static final float PIXEL_TO_METER_RATIO_DEFAULT = 32;

    private static boolean sBox2DLoaded;

    final World mWorld;
    private final PhysicsConnectorManager mPhysicsConnectorManager = new PhysicsConnectorManager();
    private final ArrayList<Fixture[]> mPendingContacts = new ArrayList<Fixture[]>();
    private final ArrayList<Boolean> mPendingContactBegins = new ArrayList<Boolean>();
    private ContactListener mContactListener;

    public PhysicsWorld(Vector2 pGravity, boolean pAllowSleep) {
        synchronized (PhysicsWorld.class) {
            if (!sBox2DLoaded) {
                Box2D.init();
                sBox2DLoaded = true;
            }
        }
        mWorld = new World(pGravity, pAllowSleep);
        mWorld.setContactListener(new ContactListener() {
            @Override
            public void beginContact(Contact pContact) {
                recordContact(true, pContact);
            }

            @Override
            public void endContact(Contact pContact) {
                recordContact(false, pContact);
            }

            @Override
            public void preSolve(Contact pContact, Manifold pOldManifold) {
            }

            @Override
            public void postSolve(Contact pContact, ContactImpulse pImpulse) {
            }
        });
    }

    public void setContactListener(ContactListener pContactListener) {
        mContactListener = pContactListener;
    }

    public void registerPhysicsConnector(PhysicsConnector pPhysicsConnector) {
        mPhysicsConnectorManager.mPhysicsConnectors.add(pPhysicsConnector);
    }

    public PhysicsConnectorManager getPhysicsConnectorManager() {
        return mPhysicsConnectorManager;
    }

    @Override
    public void onUpdate(float pSecondsElapsed) {
        step(pSecondsElapsed);
    }

    @Override
    public void reset() {
    }

    void step(float pSeconds) {
        mWorld.step(pSeconds, 8, 8);
        // Contacts that the listener's own changes end or begin are queued and handed on too.
        while (!mPendingContacts.isEmpty()) {
            Fixture[] fixtures = mPendingContacts.remove(0);
            boolean begin = mPendingContactBegins.remove(0);
            if (mContactListener != null) {
                Contact contact = new RecordedContact(mWorld, fixtures[0], fixtures[1]);
                if (begin) {
                    mContactListener.beginContact(contact);
                } else {
                    mContactListener.endContact(contact);
                }
            }
        }
        PhysicsConnector[] connectors = mPhysicsConnectorManager.mPhysicsConnectors.toArray(new PhysicsConnector[0]);
        for (int i = connectors.length - 1; i >= 0; i--) {
            connectors[i].onUpdate(pSeconds);
        }
    }

    private void recordContact(boolean pBegin, Contact pContact) {
        mPendingContacts.add(new Fixture[] {pContact.getFixtureA(), pContact.getFixtureB()});
        mPendingContactBegins.add(pBegin);
    }

    /** A contact that only answers its two fixtures, as recorded during the step. */
    private static final class RecordedContact extends Contact {
        private final Fixture mFixtureA;
        private final Fixture mFixtureB;

        RecordedContact(World pWorld, Fixture pFixtureA, Fixture pFixtureB) {
            super(pWorld, 0);
            mFixtureA = pFixtureA;
            mFixtureB = pFixtureB;
        }

        @Override
        public Fixture getFixtureA() {
            return mFixtureA;
        }

        @Override
        public Fixture getFixtureB() {
            return mFixtureB;
        }
    }
}
