// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.util.level;

import java.util.List;

import org.andengine.entity.IEntity;
import org.xml.sax.Attributes;

/** Loads the elements with the given names; every entity it returns is attached to the parent. */
public abstract class EntityLoader {
    private final String[] mEntityNames;

    public EntityLoader(String... pEntityNames) {
        mEntityNames = pEntityNames;
    }

    public String[] getEntityNames() {
        return mEntityNames;
    }

    public abstract List<IEntity> onLoadEntity(String pEntityName, IEntity pParent, Attributes pAttributes, IEntityLoaderData pEntityLoaderData);
}
