// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import java.io.IOException;

import org.andengine.audio.music.MusicManager;
import org.andengine.engine.Engine;
import org.andengine.entity.scene.Scene;
import org.andengine.opengl.font.FontManager;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.ui.IGameInterface;

/**
 * Makes the engine, shows a plain render view that hands its touches to the engine, and runs
 * onCreateResources, onCreateScene and onPopulateScene in onCreate. The engine runs while resumed.
 */
public abstract class BaseGameActivity extends Activity implements IGameInterface {
    protected Engine mEngine;

    /**
     * Runs the three creation steps at once on the UI thread; AndEngine starts them on its GL
     * thread once the render surface has been created.
     */
    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        mEngine = new Engine(onCreateEngineOptions());
        // A plain View stands in for AndEngine's GL render surface, so nothing is drawn.
        View renderView = new View(this);
        renderView.setOnTouchListener(mEngine);
        setContentView(renderView);
        try {
            onCreateResources(new OnCreateResourcesCallback() {
                @Override
                public void onCreateResourcesFinished() {
                    createGameScene();
                }
            });
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void createGameScene() {
        try {
            onCreateScene(new OnCreateSceneCallback() {
                @Override
                public void onCreateSceneFinished(Scene pScene) {
                    populateGameScene(pScene);
                }
            });
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void populateGameScene(Scene pScene) {
        mEngine.setScene(pScene);
        try {
            onPopulateScene(pScene, new OnPopulateSceneCallback() {
                // Does nothing here; in AndEngine this callback goes on to onGameCreated.
                @Override
                public void onPopulateSceneFinished() {
                }
            });
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mEngine.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mEngine.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mEngine.stop();
    }

    public Engine getEngine() {
        return mEngine;
    }

    public VertexBufferObjectManager getVertexBufferObjectManager() {
        return mEngine.getVertexBufferObjectManager();
    }

    public TextureManager getTextureManager() {
        return mEngine.getTextureManager();
    }

    public FontManager getFontManager() {
        return mEngine.getFontManager();
    }

    public MusicManager getMusicManager() {
        return mEngine.getMusicManager();
    }
}
