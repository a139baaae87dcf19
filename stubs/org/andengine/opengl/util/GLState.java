// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.opengl.util;

/** No GL here: the state calls do nothing. */
public class GLState {
    public boolean enableDither() {
        return true;
    }
}
