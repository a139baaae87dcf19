package it.melmerel.stickmangolostcolors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import gameserver.GameServer;
import it.melmerel.stickmangolostcolors.scene.MainMenuScene;

import org.andengine.entity.scene.menu.item.IMenuItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign up and log in through the menu's login item and LoginActivity, against the server
 * stand-in: an empty field, a new name, one with reserved characters, a taken name, a wrong
 * password, then a good login with those characters that stores the name and rebuilds the menu
 * with it, the upload item and the logout button.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
    @Test
    public void signsUpThenLogsIn() throws Exception {
        GameServer server = ServerSetup.start();
        GameDriver game = new GameDriver(false);
        game.run(8);
        game.tap(2240, 297); // login item

        game.loginForm(R.id.register, "ann", "pw", "");
        assertEquals("Invalid username or password", game.lastToast());
        game.loginForm(R.id.register, "ann", "pw", "ann@example.org");
        assertEquals(game.activity.getString(R.string.account_created), game.lastToast());
        assertTrue(server.hasUser("ann"));
        game.loginForm(R.id.register, "ann lee", "a&b 50%", "ann+lee@example.org"); // reserved characters
        assertEquals(game.activity.getString(R.string.account_created), game.lastToast());
        assertTrue(server.hasUser("ann lee"));
        game.loginForm(R.id.register, "ann", "other", "a@example.org");
        assertEquals("Error. Username already in use.", game.lastToast());
        game.loginForm(R.id.login, "ann", "wrong", "");
        assertEquals("Invalid username and/or password", game.lastToast());

        assertTrue(game.loginForm(R.id.login, "ann lee", "a&b 50%", "").isFinishing());
        assertEquals("ann lee", GameDriver.prefs().getString("username", ""));
        assertTrue(GameDriver.prefs().getBoolean("logged", false));
        game.run(4);
        MainMenuScene menu = (MainMenuScene) game.scene();
        assertTrue(GameDriver.texts(menu).contains("ann lee"));
        assertEquals(4, ((IMenuItem) menu.getChildScene().getChildByIndex(3)).getID()); // upload
        assertNotNull(GameDriver.find(menu, game.context().logoutRegion));
        server.stop();
    }
}
