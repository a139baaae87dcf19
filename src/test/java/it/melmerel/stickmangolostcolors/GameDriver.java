package it.melmerel.stickmangolostcolors;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import it.melmerel.stickmangolostcolors.common.LabeledSprite;
import it.melmerel.stickmangolostcolors.manager.GameContext;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.andengine.engine.Engine;
import org.andengine.engine.camera.Camera;
import org.andengine.entity.IEntity;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.TiledSprite;
import org.andengine.entity.text.Text;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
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
        for (long ms = 0; ms < Math.round(seconds * 1000); ms += 100) {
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

    /** Runs the game while real time passes too (50 ms a step), so that server answers arrive. */
    public boolean runUntil(BooleanSupplier done, double seconds) {
        for (long ms = 0; ms < seconds * 1000 && !done.getAsBoolean(); ms += 100) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            run(0.1);
        }
        return done.getAsBoolean();
    }

    private ActivityController<LoginActivity> login;

    /**
     * Fills the LoginActivity that the game started (the game pauses while it shows), clicks the
     * button and waits for the answer (a toast or the activity closing; then the game resumes).
     */
    public LoginActivity loginForm(int buttonId, String username, String password, String email) {
        if (login == null) {
            new Instrumentation().callActivityOnPause(activity);
            login = Robolectric.buildActivity(LoginActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        }
        final LoginActivity form = login.get();
        ((EditText) form.findViewById(R.id.username)).setText(username);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        ((EditText) form.findViewById(R.id.email)).setText(email);
        final int toasts = ShadowToast.shownToastCount();
        form.findViewById(buttonId).performClick();
        runUntil(() -> form.isFinishing() || ShadowToast.shownToastCount() > toasts, 10);
        if (form.isFinishing()) {
            login.pause().stop().destroy();
            login = null;
            new Instrumentation().callActivityOnResume(activity);
        }
        return form;
    }

    /** Types the text (unless null) into the shown dialog's field and presses OK. */
    public void answerDialog(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) {
            ((EditText) shadowOf(dialog).getView()).setText(text);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(0.1);
    }

    public void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, online));
    }

    public boolean loadingDialogShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** The filled stars of each rating row under the entity, top row first. */
    public static List<Integer> stars(IEntity entity) {
        TreeMap<Float, Integer> rows = new TreeMap<Float, Integer>(Collections.reverseOrder());
        collectStars(entity, rows);
        return new ArrayList<Integer>(rows.values());
    }

    private static void collectStars(IEntity entity, TreeMap<Float, Integer> rows) {
        if (entity instanceof TiledSprite && ((TiledSprite) entity).getTextureRegion() == GameContext.getInstance().starRegion) {
            rows.merge(entity.getY(), ((TiledSprite) entity).getCurrentTileIndex() == 0 ? 1 : 0, Integer::sum);
        }
        for (int i = 0; i < entity.getChildCount(); i++) {
            collectStars(entity.getChildByIndex(i), rows);
        }
    }

    /** Down at the first point, two moves to the second, up there. */
    public void drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        touch(MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
        touch(MotionEvent.ACTION_MOVE, x2, y2);
        touch(MotionEvent.ACTION_UP, x2, y2);
        run(0.1);
    }

    /** The default preferences; usable before the game is launched. */
    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * The level grid's tiles in order: done, open or dimmed for each tile, its label, and its
     * stars (* lit, - not).
     */
    public static List<String> tiles(Scene grid) {
        List<String> tiles = new ArrayList<String>();
        IEntity container = grid.getChildByIndex(0);
        for (int i = 0; i < container.getChildCount(); i++) {
            IEntity child = container.getChildByIndex(i);
            if (child instanceof AnimatedSprite) {
                tiles.add(((AnimatedSprite) child).getCurrentTileIndex() == 0 ? "*" : "-");
            } else if (child instanceof Text) {
                tiles.add(((Text) child).getText().toString());
            } else {
                Sprite tile = (Sprite) child;
                tiles.add(tile.getTextureRegion() == GameContext.getInstance().completedLevelButtonRegion ? "done"
                        : tile.getAlpha() < 1 ? "dimmed" : "open");
            }
        }
        return tiles;
    }

    /** The first sprite under the entity (depth first) that shows the region, or null. */
    public static Sprite find(IEntity entity, Object region) {
        if (entity instanceof Sprite && ((Sprite) entity).getTextureRegion() == region) {
            return (Sprite) entity;
        }
        for (int i = 0; i < entity.getChildCount(); i++) {
            Sprite found = find(entity.getChildByIndex(i), region);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The folder the editor saves to: EditedLevels in the app's external files folder. */
    public static File editedLevels() {
        return new File(Environment.getExternalStorageDirectory(), "EditedLevels");
    }

    /** Writes EditedLevels/edited<N>.lvl; usable before the game is launched. */
    public static File writeEditedLevel(int number, String text) throws IOException {
        editedLevels().mkdirs();
        File file = new File(editedLevels(), "edited" + number + ".lvl");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The level editor's shown entities, as "type x,y", in the order they were attached. */
    public static List<String> placed(Scene editor) {
        List<String> placed = new ArrayList<String>();
        for (int i = 0; i < editor.getChildCount(); i++) {
            IEntity child = editor.getChildByIndex(i);
            if (child instanceof LabeledSprite && ((LabeledSprite) child).isVisible()) {
                placed.add(((LabeledSprite) child).getLabel() + " " + (int) child.getX() + "," + (int) child.getY());
            }
        }
        return placed;
    }

    /** Runs the game a frame (16 ms) at a time until the condition holds, at most the seconds given. */
    public boolean runTo(BooleanSupplier done, double seconds) {
        for (long ms = 0; ms < seconds * 1000 && !done.getAsBoolean(); ms += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            noteScene();
        }
        return done.getAsBoolean();
    }
}
