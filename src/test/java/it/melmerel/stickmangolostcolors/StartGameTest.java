package it.melmerel.stickmangolostcolors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.MotionEvent;

import it.melmerel.stickmangolostcolors.scene.MainMenuScene;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.andengine.entity.IEntity;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.menu.item.IMenuItem;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: launches the game as the host does, runs the engine for some seconds of game
 * time (-Dseconds, 8 by default) and prints each scene as it is shown, then what the menu shows.
 * -Dplay="cmd; cmd; ..." then plays on: wait S, tap X Y, press X Y, release X Y, drag X1 Y1 X2 Y2
 * (screen coordinates in camera units, 0,0 bottom-left), back, show, prefs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGameTest {
    private static final String[] ITEM_NAMES = {"play", "login", "options", "help", "upload"};

    @Test
    public void startsToTheMainMenu() {
        GameDriver game = new GameDriver(true);
        game.run(Double.parseDouble(System.getProperty("seconds", "8")));

        assertEquals(Arrays.asList("SplashScene", "MainMenuScene"), game.shownScenes().subList(0, 2));
        MainMenuScene menu = (MainMenuScene) game.scene();
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < menu.getChildScene().getChildCount(); i++) {
            items.add(ITEM_NAMES[((IMenuItem) menu.getChildScene().getChildByIndex(i)).getID()]);
        }
        System.out.println("menu items: " + items);
        Sprite shop = (Sprite) find(menu, game.context().shopRegion);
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

    private static IEntity find(IEntity entity, Object region) {
        if (entity instanceof Sprite && ((Sprite) entity).getTextureRegion() == region) {
            return entity;
        }
        for (int i = 0; i < entity.getChildCount(); i++) {
            IEntity found = find(entity.getChildByIndex(i), region);
            if (found != null) {
                return found;
            }
        }
        return null;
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

    private static void play(GameDriver game, String script) {
        String toast = game.lastToast();
        for (String command : script.split(";")) {
            String[] w = command.trim().split("\\s+");
            float[] n = new float[w.length];
            for (int i = 1; i < w.length; i++) {
                n[i] = Float.parseFloat(w[i]);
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
                case "show": System.out.println("texts: " + GameDriver.texts(game.scene())); break;
                case "prefs":
                    System.out.println("prefs: " + PreferenceManager.getDefaultSharedPreferences(game.activity).getAll());
                    break;
                default: throw new IllegalArgumentException("unknown command " + w[0]);
            }
            if (game.lastToast() != null && !game.lastToast().equals(toast)) {
                toast = game.lastToast();
                System.out.println("toast: " + toast);
            }
        }
    }
}
