/*
 * Abstract scene that copies the engine, activity, vertex buffer manager and ChaseCamera from the
 * GameContext singleton into protected fields, then runs the subclass's init() from its
 * constructor. GameContext must already hold these values when any scene is built.
 */
package it.melmerel.stickmangolostcolors.common;

import android.app.Activity;

import it.melmerel.stickmangolostcolors.manager.GameContext;
import it.melmerel.stickmangolostcolors.manager.SceneManager.SceneType;

import org.andengine.engine.Engine;
import org.andengine.entity.scene.Scene;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * Base class for each scene. It has some common methods and fields in order to avoid repetition
 */
public abstract class BaseScene extends Scene {
    protected GameContext gameContext = GameContext.getInstance();
    protected Engine engine = gameContext.engine;
    protected Activity activity = gameContext.activity;
    protected VertexBufferObjectManager vertexBufferObjectManager = gameContext.vertexBufferObjectManager;
    protected ChaseCamera camera = gameContext.camera;

    public BaseScene() {
        // init() runs here, after the fields above are set but before any subclass field
        // initializers, which run afterwards and would replace values init() gave those fields.
        this.init();
    }

    public abstract void init();

    public abstract void onBackKeyPressed();

    public abstract SceneType getSceneType();

    public abstract void disposeScene();
}
