// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import org.andengine.audio.music.MusicManager;
import org.andengine.engine.camera.Camera;
import org.andengine.engine.camera.hud.HUD;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.UpdateHandlerList;
import org.andengine.engine.options.EngineOptions;
import org.andengine.entity.scene.Scene;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.FontManager;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * Runs the game loop on the main Looper, about 60 times a second: queued runnables, update
 * handlers, the scene, the camera and its HUD. Touches on the render view go to the HUD, then to
 * the scene.
 */
public class Engine implements View.OnTouchListener {
    /**
     * Frames are posted a fixed 16 ms apart on the main thread. AndEngine's Engine instead updates
     * on its own update thread and does not wait between frames unless a fixed-step or limited-FPS
     * engine is chosen.
     */
    private static final long FRAME_MS = 16;

    private final EngineOptions mEngineOptions;
    private final VertexBufferObjectManager mVertexBufferObjectManager = new VertexBufferObjectManager();
    private final TextureManager mTextureManager = new TextureManager();
    private final FontManager mFontManager = new FontManager();
    private final MusicManager mMusicManager = new MusicManager();
    private final UpdateHandlerList mUpdateHandlers = new UpdateHandlerList();
    private final ArrayList<Runnable> mUpdateThreadRunnables = new ArrayList<Runnable>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (!mRunning) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            float secondsElapsed = (now - mLastTickMs) / 1000f;
            mLastTickMs = now;
            update(secondsElapsed);
            if (mRunning) {
                mHandler.postDelayed(this, FRAME_MS);
            }
        }
    };
    private Scene mScene;
    private boolean mRunning;
    private long mLastTickMs;

    public Engine(EngineOptions pEngineOptions) {
        mEngineOptions = pEngineOptions;
    }

    public EngineOptions getEngineOptions() {
        return mEngineOptions;
    }

    public Camera getCamera() {
        return mEngineOptions.getCamera();
    }

    public Scene getScene() {
        return mScene;
    }

    public void setScene(Scene pScene) {
        mScene = pScene;
    }

    public VertexBufferObjectManager getVertexBufferObjectManager() {
        return mVertexBufferObjectManager;
    }

    public TextureManager getTextureManager() {
        return mTextureManager;
    }

    public FontManager getFontManager() {
        return mFontManager;
    }

    public MusicManager getMusicManager() {
        return mMusicManager;
    }

    public void start() {
        if (!mRunning) {
            mRunning = true;
            mLastTickMs = SystemClock.uptimeMillis();
            mHandler.postDelayed(mTick, FRAME_MS);
        }
    }

    public void stop() {
        mRunning = false;
        mHandler.removeCallbacks(mTick);
    }

    public boolean isRunning() {
        return mRunning;
    }

    public void registerUpdateHandler(IUpdateHandler pUpdateHandler) {
        mUpdateHandlers.add(pUpdateHandler);
    }

    public boolean unregisterUpdateHandler(IUpdateHandler pUpdateHandler) {
        return mUpdateHandlers.remove(pUpdateHandler);
    }

    public void clearUpdateHandlers() {
        mUpdateHandlers.clear();
    }

    /** Runs at the start of the next frame (callable from any thread). */
    public void runOnUpdateThread(Runnable pRunnable) {
        synchronized (mUpdateThreadRunnables) {
            mUpdateThreadRunnables.add(pRunnable);
        }
    }

    private void update(float pSecondsElapsed) {
        Runnable[] runnables;
        synchronized (mUpdateThreadRunnables) {
            runnables = mUpdateThreadRunnables.toArray(new Runnable[0]);
            mUpdateThreadRunnables.clear();
        }
        for (Runnable runnable : runnables) {
            runnable.run();
        }
        mUpdateHandlers.onUpdate(pSecondsElapsed);
        if (mScene != null) {
            mScene.onUpdate(pSecondsElapsed);
        }
        Camera camera = getCamera();
        camera.onUpdate(pSecondsElapsed);
        HUD hud = camera.getHUD();
        if (hud != null) {
            hud.onUpdate(pSecondsElapsed);
        }
    }

    /**
     * Maps view pixels onto the camera's view (origin bottom-left, y up); the HUD gets camera
     * relative coordinates, the scene scene coordinates. A view not laid out yet counts as one
     * pixel per unit.
     */
    @Override
    public boolean onTouch(View pView, MotionEvent pMotionEvent) {
        Camera camera = getCamera();
        float viewWidth = pView.getWidth() > 0 ? pView.getWidth() : camera.getWidth();
        float viewHeight = pView.getHeight() > 0 ? pView.getHeight() : camera.getHeight();
        int action = pMotionEvent.getActionMasked();
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            action = MotionEvent.ACTION_DOWN;
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            action = MotionEvent.ACTION_UP;
        }
        int first = action == MotionEvent.ACTION_MOVE ? 0 : pMotionEvent.getActionIndex();
        int last = action == MotionEvent.ACTION_MOVE ? pMotionEvent.getPointerCount() - 1 : first;
        for (int index = first; index <= last; index++) {
            float x = pMotionEvent.getX(index) / viewWidth * camera.getWidth();
            float y = camera.getHeight() - pMotionEvent.getY(index) / viewHeight * camera.getHeight();
            int pointerId = pMotionEvent.getPointerId(index);
            HUD hud = camera.getHUD();
            if (hud != null && hud.onSceneTouchEvent(new TouchEvent(x, y, action, pointerId, pMotionEvent))) {
                continue;
            }
            if (mScene != null) {
                mScene.onSceneTouchEvent(new TouchEvent(camera.getXMin() + x, camera.getYMin() + y, action, pointerId, pMotionEvent));
            }
        }
        return true;
    }
}
