/*
 * Stores a logged-in user before launch and taps the logout button on the main menu. It then
 * checks that the login is cleared and that the rebuilt menu drops the name and logout sprite and
 * shows the login item.
 */
package it.melmerel.stickmangolostcolors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import it.melmerel.stickmangolostcolors.scene.MainMenuScene;

import org.andengine.entity.scene.menu.item.IMenuItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The logout button under the name clears the login and the menu shows the login item again. */
@RunWith(RobolectricTestRunner.class)
public class LogoutJobTest {
    @Test
    public void logsOut() {
        GameDriver.prefs().edit().putString("username", "ann").putBoolean("logged", true).apply();
        GameDriver game = new GameDriver(false);
        game.run(8);
        game.tap(1500, 1470); // logout, under the name
        game.run(4);

        // The default is null, so this passes only if the key is kept and set to an empty string,
        // not removed.
        assertEquals("", GameDriver.prefs().getString("username", null));
        assertFalse(GameDriver.prefs().getBoolean("logged", true));
        MainMenuScene menu = (MainMenuScene) game.scene();
        assertFalse(GameDriver.texts(menu).contains("ann"));
        // Child 3 of the menu's child scene has ID 1 (login) here, where a logged-in menu has ID 4
        // (upload).
        assertEquals(1, ((IMenuItem) menu.getChildScene().getChildByIndex(3)).getID()); // login
        assertNull(GameDriver.find(menu, game.context().logoutRegion));
    }
}
