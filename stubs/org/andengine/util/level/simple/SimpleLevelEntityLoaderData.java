// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.util.level.simple;

import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.level.IEntityLoaderData;

public class SimpleLevelEntityLoaderData implements IEntityLoaderData {
    private final VertexBufferObjectManager mVertexBufferObjectManager;

    public SimpleLevelEntityLoaderData(VertexBufferObjectManager pVertexBufferObjectManager) {
        mVertexBufferObjectManager = pVertexBufferObjectManager;
    }
}
