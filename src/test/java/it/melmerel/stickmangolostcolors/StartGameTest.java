package it.melmerel.stickmangolostcolors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;

import it.melmerel.stickmangolostcolors.enemy.BaseCharacter;
import it.melmerel.stickmangolostcolors.enemy.Walker;
import it.melmerel.stickmangolostcolors.manager.GameContext;
import it.melmerel.stickmangolostcolors.scene.GameScene;
import it.melmerel.stickmangolostcolors.scene.LevelEditorScene;
import it.melmerel.stickmangolostcolors.scene.MainMenuScene;
import it.melmerel.stickmangolostcolors.scene.ScoreboardScene;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.andengine.entity.IEntity;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.menu.item.IMenuItem;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: launches the game as the host does, runs the engine for some seconds of game
 * time (-Dseconds, 8 by default) and prints each scene as it is shown, then what the menu shows.
 * -Dplay="cmd; cmd; ..." then plays on: wait S, tap X Y, press X Y, release X Y, drag X1 Y1 X2 Y2
 * (screen coordinates in camera units, 0,0 bottom-left), back, show, prefs, tiles (the level
 * grid), intent (the next activity started), regions [NAME...] (the GameContext regions the scene
 * shows; where the named ones are), files (the EditedLevels files with their text), ok and cancel (press that button of
 * the last dialog), set KEY N (an int preference; N with an L suffix is a long, now-MS the clock
 * less MS); online: ok TEXT (types TEXT into the dialog's field, then OK), net S (S seconds in
 * which server answers arrive), login USER PW and signup USER PW EMAIL (fill LoginActivity, press
 * its button), offline, online.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGameTest {
    private static final String[] ITEM_NAMES = {"play", "login", "options", "help", "upload"};

    @Test
    public void startsToTheMainMenu() throws IOException {
        GameDriver game = new GameDriver(true);
        game.run(Double.parseDouble(System.getProperty("seconds", "8")));

        assertEquals(Arrays.asList("SplashScene", "MainMenuScene"), game.shownScenes().subList(0, 2));
        MainMenuScene menu = (MainMenuScene) game.scene();
        List<String> items = items(menu);
        System.out.println("menu items: " + items);
        Sprite shop = GameDriver.find(menu, game.context().shopRegion);
        System.out.println("shop button: " + (shop != null ? "at " + shop.getX() + "," + shop.getY() : "none"));
        String lives = textAt(menu, 100, 1500);
        String coins = textAt(menu, 2650, 1500);
        System.out.println("lives: " + lives + "  coins: " + coins);

        assertEquals(Arrays.asList("play", "options", "help", "login"), items);
        assertTrue(shop != null);
        assertEquals("5", lives);
        assertEquals("0", coins);

        String play = System.getProperty("play");
        if (play != null) {
            play(game, play);
        }
    }

    private static List<String> items(MainMenuScene menu) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < menu.getChildScene().getChildCount(); i++) {
            items.add(ITEM_NAMES[((IMenuItem) menu.getChildScene().getChildByIndex(i)).getID()]);
        }
        return items;
    }

    private static String textAt(Scene scene, float x, float y) {
        for (int i = 0; i < scene.getChildCount(); i++) {
            IEntity child = scene.getChildByIndex(i);
            if (child instanceof Text && child.getX() == x && child.getY() == y) {
                return ((Text) child).getText().toString();
            }
        }
        return null;
    }

    private static void play(GameDriver game, String script) throws IOException {
        int toasts = ShadowToast.shownToastCount();
        for (String command : script.split(";")) {
            String[] w = command.trim().split("\\s+");
            float[] n = new float[w.length];
            for (int i = 1; i < w.length && !w[0].equals("set"); i++) {
                n[i] = w[i].matches("-?[0-9.]+") ? Float.parseFloat(w[i]) : 0;
            }
            System.out.println("> " + command.trim());
            switch (w[0]) {
                case "wait": game.run(n[1]); break;
                case "tap": game.tap(n[1], n[2]); break;
                case "press": game.touch(MotionEvent.ACTION_DOWN, n[1], n[2]); game.run(0.1); break;
                case "release": game.touch(MotionEvent.ACTION_UP, n[1], n[2]); game.run(0.1); break;
                case "drag":
                    game.touch(MotionEvent.ACTION_DOWN, n[1], n[2]);
                    game.touch(MotionEvent.ACTION_MOVE, (n[1] + n[3]) / 2, (n[2] + n[4]) / 2);
                    game.touch(MotionEvent.ACTION_MOVE, n[3], n[4]);
                    game.touch(MotionEvent.ACTION_UP, n[3], n[4]);
                    game.run(0.1);
                    break;
                case "back": game.back(); break;
                case "show":
                    System.out.println("texts: " + GameDriver.texts(game.scene()));
                    if (game.engine.getCamera().getHUD() != null) {
                        System.out.println("hud: " + GameDriver.texts(game.engine.getCamera().getHUD()));
                    }
                    if (game.scene() instanceof GameScene && ((GameScene) game.scene()).getPlayer() != null) {
                        BaseCharacter player = ((GameScene) game.scene()).getPlayer();
                        System.out.println("player at " + (int) player.getX() + "," + (int) player.getY());
                        for (int i = 0; i < game.scene().getChildCount(); i++) {
                            if (game.scene().getChildByIndex(i) instanceof Walker) {
                                Walker walker = (Walker) game.scene().getChildByIndex(i);
                                System.out.println("walker at " + (int) walker.getX() + "," + (int) walker.getY()
                                        + (walker.isVisible() ? "" : ", hidden"));
                            }
                        }
                    }
                    if (game.scene() instanceof MainMenuScene) {
                        MainMenuScene menu = (MainMenuScene) game.scene();
                        System.out.println("menu items: " + items(menu) + ", logout button: "
                                + (GameDriver.find(menu, game.context().logoutRegion) != null));
                    }
                    if (game.scene() instanceof LevelEditorScene) {
                        System.out.println("placed: " + GameDriver.placed(game.scene()));
                    }
                    if (game.scene() instanceof ScoreboardScene) {
                        System.out.println("stars: " + GameDriver.stars(game.scene()));
                    }
                    if (game.loadingDialogShown()) {
                        System.out.println("loading dialog open");
                    }
                    AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
                    if (shown != null && shown.isShowing()) {
                        System.out.println("dialog open: " + shadowOf(shown).getTitle());
                    }
                    break;
                case "set": // set KEY N (an int), N with an L suffix (a long), or now-MS (the clock less MS)
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(game.activity).edit();
                    if (w[2].startsWith("now-")) {
                        editor.putLong(w[1], System.currentTimeMillis() - Long.parseLong(w[2].substring(4)));
                    } else if (w[2].endsWith("L")) {
                        editor.putLong(w[1], Long.parseLong(w[2].substring(0, w[2].length() - 1)));
                    } else {
                        editor.putInt(w[1], Integer.parseInt(w[2]));
                    }
                    editor.apply();
                    break;
                case "net": game.runUntil(() -> false, n[1]); break; // lets server answers arrive
                case "login": game.loginForm(R.id.login, arg(w, 1), arg(w, 2), ""); break;
                case "signup": game.loginForm(R.id.register, arg(w, 1), arg(w, 2), arg(w, 3)); break;
                case "offline": game.setOnline(false); break;
                case "online": game.setOnline(true); break;
                case "intent": // the next activity the game started
                    Intent intent = shadowOf(game.activity).getNextStartedActivity();
                    System.out.println("intent: " + (intent == null ? "none" : intent.getAction() + " " + intent.getDataString()
                            + " " + intent.getType() + " " + Arrays.toString(intent.getStringArrayExtra(Intent.EXTRA_EMAIL))));
                    break;
                case "regions": // regions [NAME...]: with names, where each of those is shown
                    System.out.println("regions: " + regions(game.scene(), Arrays.asList(w).subList(1, w.length), new TreeSet<String>()));
                    break;
                case "tiles": // the level grid: done, open or dimmed tiles, labels, stars (* lit, - not)
                    System.out.println("tiles: " + GameDriver.tiles(game.scene()));
                    break;
                case "prefs":
                    System.out.println("prefs: " + PreferenceManager.getDefaultSharedPreferences(game.activity).getAll());
                    break;
                case "files":
                    File[] files = GameDriver.editedLevels().listFiles();
                    for (File file : files == null ? new File[0] : files) {
                        System.out.println("file " + file.getName() + ":\n" + new String(Files.readAllBytes(file.toPath())));
                    }
                    break;
                case "ok":
                case "cancel":
                    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                    System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
                    if (w.length > 1) { // ok TEXT: types TEXT into the dialog's field first
                        ((EditText) shadowOf(dialog).getView()).setText(command.trim().substring(3));
                    }
                    dialog.getButton(w[0].equals("ok") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                    game.run(0.1);
                    break;
                default: throw new IllegalArgumentException("unknown command " + w[0]);
            }
            if (ShadowToast.shownToastCount() > toasts) { // each toast, even one repeated
                int shown = ShadowToast.shownToastCount() - toasts;
                toasts += shown;
                System.out.println("toast: " + game.lastToast() + (shown > 1 ? " (" + shown + " toasts)" : ""));
            }
        }
    }

    /** The names of the GameContext regions that the entity and its children show. */
    private static Set<String> regions(IEntity entity, List<String> where, Set<String> names) {
        for (Field field : GameContext.class.getFields()) {
            try {
                if (entity instanceof Sprite && field.get(GameContext.getInstance()) == ((Sprite) entity).getTextureRegion()) {
                    float[] at = entity.getSceneCenterCoordinates();
                    names.add(field.getName() + (where.contains(field.getName()) ? "@" + (int) at[0] + "," + (int) at[1] : ""));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        for (int i = 0; i < entity.getChildCount(); i++) {
            regions(entity.getChildByIndex(i), where, names);
        }
        return names;
    }

    private static String arg(String[] words, int i) {
        return i < words.length ? words[i] : "";
    }
}
