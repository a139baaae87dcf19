package it.melmerel.stickmangolostcolors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;

import it.melmerel.stickmangolostcolors.scene.SettingsScene;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The shop's rules: a price needs that many coins; each item equips its own value under its key,
 * and buying one dims the lock of the other item under that key.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopRulesTest {
    private static final float[][] ITEMS = {{616, 1370}, {1438, 1370}, {2260, 1370}, {616, 830}};

    @Test
    public void buysOnlyWithEnoughCoinsAndEquipsEachItemUnderItsKey() {
        GameDriver.prefs().edit().putLong("coin", 19).apply();
        GameDriver game = new GameDriver(false);
        game.run(8);
        game.tap(2350, 1500); // shop button
        game.run(4);
        SharedPreferences prefs = GameDriver.prefs();
        game.tap(ITEMS[0][0], ITEMS[0][1]); // the fireball costs 20
        assertFalse(prefs.contains("fireball") || prefs.contains("bullet"));
        assertEquals(Arrays.asList("20", "19"), priceAndCoins(game, 0));

        shop(game, 20 + 80 + 300 + 349);
        long[] bullet = new long[3];
        long[] player = new long[3];
        for (int i = 0; i < 3; i++) {
            game.tap(ITEMS[i][0], ITEMS[i][1]);
            bullet[i] = prefs.getLong("bullet", 0);
            player[i] = prefs.getLong("player", 0);
        }
        assertEquals("[1, 2, 2] [0, 0, 1]", Arrays.toString(bullet) + " " + Arrays.toString(player));
        game.tap(ITEMS[3][0], ITEMS[3][1]); // 349 coins left, the face character costs 350
        assertFalse(prefs.contains("faceplayer"));
        assertEquals(1, prefs.getLong("player", 0));
        assertEquals(Arrays.asList("350", "349"), priceAndCoins(game, 3));

        shop(game, 350);
        game.tap(ITEMS[3][0], ITEMS[3][1]);
        assertEquals(-1, prefs.getLong("faceplayer", 0));
        assertEquals(2, prefs.getLong("player", 0));
        assertEquals(0, prefs.getLong("coin", -1));
        game.tap(ITEMS[3][0], ITEMS[3][1] - 200); // its lit equip sprite unequips
        assertEquals(0, prefs.getLong("player", -1));
        assertEquals(2, prefs.getLong("bullet", 0));
        game.tap(ITEMS[2][0], ITEMS[2][1] - 200); // the belt's, dimmed when the face took its key: equips
        assertEquals(1, prefs.getLong("player", 0));
    }

    private static void shop(GameDriver game, long coins) {
        GameDriver.prefs().edit().putLong("coin", coins).apply();
        game.engine.setScene(new SettingsScene());
    }

    private static List<String> priceAndCoins(GameDriver game, int item) {
        List<String> texts = GameDriver.texts(game.scene());
        return Arrays.asList(texts.get(item), texts.get(texts.size() - 1));
    }
}
