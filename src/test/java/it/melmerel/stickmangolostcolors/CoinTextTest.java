/*
 * Writes a coin count to preferences and reads the last text of a menu or shop scene to check its
 * short form. First it goes through the running game, menu then shop. Then fresh scenes are built
 * after each write, so each one shows the changed value.
 */
package it.melmerel.stickmangolostcolors;

import static org.junit.Assert.assertEquals;

import it.melmerel.stickmangolostcolors.scene.MainMenuScene;
import it.melmerel.stickmangolostcolors.scene.SettingsScene;

import java.util.List;

import org.andengine.entity.IEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The coin count on the menu and in the shop: exact below 10000, then K, then M, then "+10M". */
@RunWith(RobolectricTestRunner.class)
public class CoinTextTest {
    @Test
    public void menuAndShopShowTheCoinForms() {
        GameDriver.prefs().edit().putLong("coin", 10000).apply();
        GameDriver game = new GameDriver(false);
        game.run(8);
        assertEquals("10K", coinText(game.scene()));
        game.tap(2350, 1500); // shop button
        game.run(4);
        assertEquals("10K", coinText(game.scene()));

        // 9999 is the largest value shown exactly, 10000000 shows as 10M, and 10000000000 shows as
        // +10M.
        long[] coins = {9999, 10000000, 10000000000L};
        String[] shown = {"9999", "10M", "+10M"};
        for (int i = 0; i < coins.length; i++) {
            GameDriver.prefs().edit().putLong("coin", coins[i]).apply();
            assertEquals(shown[i], coinText(new MainMenuScene()));
            assertEquals(shown[i], coinText(new SettingsScene()));
        }
    }

    /**
     * Relies on the coin count being the last text found in the scene; an empty list would throw.
     */
    private static String coinText(IEntity scene) {
        List<String> texts = GameDriver.texts(scene);
        return texts.get(texts.size() - 1);
    }
}
