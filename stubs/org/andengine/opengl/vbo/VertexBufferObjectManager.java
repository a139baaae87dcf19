// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.opengl.vbo;

public class VertexBufferObjectManager {
}
