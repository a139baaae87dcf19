package it.melmerel.stickmangolostcolors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.MotionEvent;

import it.melmerel.stickmangolostcolors.enemy.BaseCharacter;
import it.melmerel.stickmangolostcolors.enemy.Walker;
import it.melmerel.stickmangolostcolors.scene.GameScene;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Finish (level 1): touching the exit raises "level", adds the coins collected to "coin", stores
 * the stars when better and starts the next level. Then the stars rule: all collected gives 3, at
 * least two thirds 2, at least 0.33 one; nothing to collect gives 3.
 */
@RunWith(RobolectricTestRunner.class)
public class FinishLevelTest {
    @Test
    public void exitSavesProgressAndStartsTheNextLevel() throws Exception {
        GameDriver.prefs().edit().putInt("level", 1).putLong("coin", 10).putInt("1.lvl", 1).apply();
        final GameDriver game = new GameDriver(false);
        game.run(8);
        game.tap(2240, 1323); // play
        game.run(4);
        game.tap(1438, 1370); // level 1
        game.run(9.5);
        final GameScene level = (GameScene) game.scene();
        final BaseCharacter player = level.getPlayer();
        Walker walker = null;
        for (int i = 0; i < level.getChildCount(); i++) {
            if (level.getChildByIndex(i) instanceof Walker) {
                walker = (Walker) level.getChildByIndex(i);
            }
        }
        final Walker enemy = walker;
        game.tap(2000, 1500); // first touch
        game.run(1);
        game.touch(MotionEvent.ACTION_DOWN, 860, 220); // run under the coin block, not hitting it
        assertTrue(game.runTo(() -> player.getX() > 2550, 3));
        game.tap(2940, 220); // jump the pit through its three coins
        assertTrue(game.runTo(() -> player.getX() > 3500 && player.getY() < 280, 3));
        assertTrue(game.runTo(() -> enemy.getX() - player.getX() < 650, 4));
        game.tap(3500, 220); // shoot the walker ahead
        assertTrue(game.runTo(() -> !player.getBody().isActive(), 6)); // the exit takes the player
        assertTrue(GameDriver.texts(game.engine.getCamera().getHUD()).contains("3/4"));
        assertFalse(enemy.isVisible());
        game.run(6.5); // a 1 s glide into the exit, then 5 s
        SharedPreferences prefs = GameDriver.prefs();
        assertEquals(2, prefs.getInt("level", 0));
        assertEquals(13, prefs.getLong("coin", 0));
        assertEquals(2, prefs.getInt("1.lvl", 0));
        game.run(3);
        GameScene next = (GameScene) game.scene();
        assertTrue(GameDriver.texts(game.engine.getCamera().getHUD())
                .contains(game.activity.getString(R.string.creating_level) + " 2"));

        int[][] cases = {{0, 0, 3}, {9, 9, 3}, {6, 9, 2}, {5, 9, 1}, {3, 9, 1}, {2, 9, 0}};
        for (int[] c : cases) {
            assertEquals(c[2], stars(next, c[0], c[1]));
        }
    }

    private static int stars(GameScene level, int collected, int total) throws Exception {
        Field collectedCount = GameScene.class.getDeclaredField("collectedCount");
        Field totalCount = GameScene.class.getDeclaredField("totalCount");
        Method computeStars = GameScene.class.getDeclaredMethod("computeStars");
        collectedCount.setAccessible(true);
        totalCount.setAccessible(true);
        computeStars.setAccessible(true);
        collectedCount.setInt(level, collected);
        totalCount.setInt(level, total);
        return (Integer) computeStars.invoke(level);
    }
}
