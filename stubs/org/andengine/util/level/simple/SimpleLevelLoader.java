// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.util.level.simple;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.andengine.entity.IEntity;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.level.EntityLoader;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a level with SAX, at once. Each element goes to the loader registered for its name (an
 * unknown name fails); the entities it returns are attached to the parent element's entity, and
 * the first of them is the parent of the elements inside it. Errors are unchecked.
 */
public class SimpleLevelLoader {
    private final SimpleLevelEntityLoaderData mEntityLoaderData;
    private final HashMap<String, EntityLoader> mEntityLoaders = new HashMap<String, EntityLoader>();

    public SimpleLevelLoader(VertexBufferObjectManager pVertexBufferObjectManager) {
        mEntityLoaderData = new SimpleLevelEntityLoaderData(pVertexBufferObjectManager);
    }

    public void registerEntityLoader(EntityLoader pEntityLoader) {
        for (String name : pEntityLoader.getEntityNames()) {
            mEntityLoaders.put(name, pEntityLoader);
        }
    }

    /**
     * Unlike AndEngine's loadLevelFromAsset, which declares IOException and returns the load
     * result, this stub wraps the error in a RuntimeException and returns nothing.
     */
    public void loadLevelFromAsset(AssetManager pAssetManager, String pAssetPath) {
        try {
            loadLevelFromStream(pAssetManager.open(pAssetPath));
        } catch (IOException e) {
            throw new RuntimeException("Could not load level asset: " + pAssetPath, e);
        }
    }

    public void loadLevelFromStream(InputStream pInputStream) {
        final ArrayDeque<IEntity[]> parents = new ArrayDeque<IEntity[]>();
        try (InputStream in = pInputStream) {
            SAXParserFactory.newInstance().newSAXParser().parse(in, new DefaultHandler() {
                @Override
                public void startElement(String pUri, String pLocalName, String pQualifiedName, Attributes pAttributes) {
                    EntityLoader loader = mEntityLoaders.get(pQualifiedName);
                    if (loader == null) {
                        throw new IllegalArgumentException("Unexpected tag: '" + pQualifiedName + "'.");
                    }
                    IEntity parent = parents.isEmpty() ? null : parents.peek()[0];
                    List<IEntity> entities = loader.onLoadEntity(pQualifiedName, parent, pAttributes, mEntityLoaderData);
                    if (parent != null && entities != null) {
                        for (IEntity entity : entities) {
                            if (entity != parent) {
                                parent.attachChild(entity);
                            }
                        }
                    }
                    parents.push(new IEntity[] {entities == null || entities.isEmpty() ? parent : entities.get(0)});
                }

                @Override
                public void endElement(String pUri, String pLocalName, String pQualifiedName) {
                    parents.pop();
                }
            });
        } catch (IOException | SAXException | ParserConfigurationException e) {
            throw new RuntimeException("Could not load level", e);
        }
    }
}
