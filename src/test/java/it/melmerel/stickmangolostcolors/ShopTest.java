/*
 * Seeds 100 coins, opens the shop from the menu, buys the fireball and toggles its equip sprite
 * off and back on. It then checks that equipping rebuilds the shop through a loading scene, that a
 * drag scrolls the items, and that back returns to the menu. The purchase, balance and equipped
 * bullet are read from the "fireball", "coin" and "bullet" preferences.
 */
package it.melmerel.stickmangolostcolors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import it.melmerel.stickmangolostcolors.scene.LoadingScene;
import it.melmerel.stickmangolostcolors.scene.MainMenuScene;
import it.melmerel.stickmangolostcolors.scene.SettingsScene;

import java.util.Arrays;
import java.util.List;

import org.andengine.entity.scene.Scene;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shop job: the menu's shop button, buy, unequip and equip, scroll, back to the menu. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    @Test
    public void buysEquipsScrollsAndGoesBack() {
        // Seeded before the driver is built, so the shop opens showing 100.
        GameDriver.prefs().edit().putLong("coin", 100).apply();
        GameDriver game = new GameDriver(false);
        game.run(8);
        game.tap(2350, 1500); // shop button
        game.run(4);
        assertTrue(game.scene() instanceof SettingsScene);
        List<String> texts = GameDriver.texts(game.scene());
        // The first four texts are the item prices in tile order, and the last text is the coin
        // balance.
        assertEquals(Arrays.asList("20", "80", "300", "350"), texts.subList(0, 4));
        assertEquals("100", texts.get(texts.size() - 1));

        game.tap(616, 1370); // fireball
        SharedPreferences prefs = GameDriver.prefs();
        assertEquals(-1, prefs.getLong("fireball", 0));
        assertEquals(80, prefs.getLong("coin", 0));
        // Buying stores -1 under the item's key, takes its price from the balance (100 - 20 = 80)
        // and equips it as bullet 1.
        assertEquals(1, prefs.getLong("bullet", 0));
        texts = GameDriver.texts(game.scene());
        assertEquals("Bought", texts.get(0));
        assertEquals("80", texts.get(texts.size() - 1));

        game.tap(616, 1170); // its equip sprite, lit: unequips
        assertEquals(0, prefs.getLong("bullet", -1));
        Scene shop = game.scene();
        game.tap(616, 1170); // dimmed now: equips and shows the shop again
        assertEquals(1, prefs.getLong("bullet", 0));
        assertTrue(game.scene() instanceof LoadingScene);
        game.run(4);
        // Equipping replaced the shop with a new instance, so sprites held from the old scene no
        // longer belong to what is shown.
        assertNotSame(shop, game.scene());
        assertTrue(game.scene() instanceof SettingsScene);

        // The face character's sprite is located by its texture region, so its height can be
        // compared after the 800-pixel drag, which must move it down by more than 300.
        float faceY = GameDriver.find(game.scene(), game.context().facePlayerRegion).getSceneCenterCoordinates()[1];
        game.drag(1440, 200, 1440, 1000);
        assertTrue(GameDriver.find(game.scene(), game.context().facePlayerRegion).getSceneCenterCoordinates()[1] > faceY + 300);

        game.back();
        game.run(4);
        assertTrue(game.scene() instanceof MainMenuScene);
        // The menu's texts now end with 80, the balance left after the purchase.
        assertEquals(Arrays.asList("5", "80"), GameDriver.texts(game.scene()));
    }
}
