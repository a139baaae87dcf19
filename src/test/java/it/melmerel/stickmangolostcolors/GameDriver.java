package it.melmerel.stickmangolostcolors;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import it.melmerel.stickmangolostcolors.manager.GameContext;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.andengine.engine.Engine;
import org.andengine.engine.camera.Camera;
import org.andengine.entity.IEntity;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.text.Text;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the game as a player does: it launches GameActivity, lets the engine run by advancing the
 * main looper, touches the render view and presses the back key. Screen coordinates are camera
 * units on the screen (0,0 bottom-left), as the HUD sees them.
 */
public class GameDriver {
    public final GameActivity activity;
    public final Engine engine;
    private final View renderView;
    private final List<String> shownScenes = new ArrayList<String>();
    private Scene lastScene;
    private boolean echo;

    public GameDriver(boolean echo) {
        this.echo = echo;
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        engine = activity.getEngine();
        renderView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        noteScene();
    }

    /** Lets the game run for the given seconds of game time. */
    public void run(double seconds) {
        for (long ms = 0; ms < seconds * 1000; ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            noteScene();
        }
    }

    private void noteScene() {
        Scene scene = engine.getScene();
        if (scene != lastScene) {
            lastScene = scene;
            String name = scene == null ? "none" : scene.getClass().getSimpleName();
            shownScenes.add(name);
            if (echo) {
                System.out.println("scene shown: " + name);
            }
        }
    }

    public List<String> shownScenes() {
        return shownScenes;
    }

    public Scene scene() {
        return engine.getScene();
    }

    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        run(0.1);
        touch(MotionEvent.ACTION_UP, x, y);
        run(0.1);
    }

    /** Taps the point of the shown scene at these scene coordinates. */
    public void tapScene(float x, float y) {
        Camera camera = engine.getCamera();
        tap(x - camera.getXMin(), y - camera.getYMin());
    }

    public void touch(int action, float x, float y) {
        Camera camera = engine.getCamera();
        float px = x / camera.getWidth() * renderView.getWidth();
        float py = (1 - y / camera.getHeight()) * renderView.getHeight();
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, px, py, 0);
        renderView.dispatchTouchEvent(event);
        event.recycle();
    }

    public void back() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        run(0.1);
    }

    public String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public GameContext context() {
        return GameContext.getInstance();
    }

    /** Every text under the entity, depth first. */
    public static List<String> texts(IEntity entity) {
        List<String> texts = new ArrayList<String>();
        collectTexts(entity, texts);
        return texts;
    }

    private static void collectTexts(IEntity entity, List<String> texts) {
        if (entity instanceof Text) {
            texts.add(((Text) entity).getText().toString());
        }
        for (int i = 0; i < entity.getChildCount(); i++) {
            collectTexts(entity.getChildByIndex(i), texts);
        }
        if (entity instanceof Scene && ((Scene) entity).getChildScene() != null) {
            collectTexts(((Scene) entity).getChildScene(), texts);
        }
    }
}
