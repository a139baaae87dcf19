// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.engine.camera.hud;

import org.andengine.entity.scene.Scene;

/** A scene over the camera: its coordinates run from 0,0 to the camera's width and height. */
public class HUD extends Scene {
    public HUD() {
    }
}
