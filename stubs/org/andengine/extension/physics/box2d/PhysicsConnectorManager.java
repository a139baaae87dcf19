// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.extension.physics.box2d;

import com.badlogic.gdx.physics.box2d.Body;

import java.util.ArrayList;

import org.andengine.entity.IEntity;

/**
 * AndEngine's manager is itself an ArrayList; this stub only wraps one in a package field.
 */
public class PhysicsConnectorManager {
    final ArrayList<PhysicsConnector> mPhysicsConnectors = new ArrayList<PhysicsConnector>();

    public PhysicsConnector findPhysicsConnectorByShape(IEntity pShape) {
        for (PhysicsConnector connector : mPhysicsConnectors) {
            if (connector.mShape == pShape) {
                return connector;
            }
        }
        return null;
    }

    public Body findBodyByShape(IEntity pShape) {
        PhysicsConnector connector = findPhysicsConnectorByShape(pShape);
        return connector == null ? null : connector.getBody();
    }
}
