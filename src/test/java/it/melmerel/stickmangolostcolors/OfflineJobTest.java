package it.melmerel.stickmangolostcolors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gameserver.GameServer;
import it.melmerel.stickmangolostcolors.scene.LevelListScene;
import it.melmerel.stickmangolostcolors.scene.MainMenuScene;
import it.melmerel.stickmangolostcolors.scene.ScoreboardScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * With no network, the players list, a player's row, the search, a level's download and both
 * uploads say "Check Internet connection" and leave the loading dialog closed; with the server
 * gone, a player's row says the request failed and leaves the loading scene for the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobTest {
    private GameDriver game;

    @Test
    public void saysCheckInternetConnection() throws Exception {
        GameServer server = ServerSetup.start();
        ServerSetup.player(server, "ann", "a.lvl", "<level/>");
        GameDriver.prefs().edit().putString("username", "ann").putBoolean("logged", true).apply();
        game = new GameDriver(false);
        game.run(8);
        game.setOnline(false);
        offline(2240, 297, null); // players list
        game.setOnline(true);
        game.tap(2240, 297);
        assertTrue(game.runUntil(() -> game.scene() instanceof LevelListScene, 10));
        game.setOnline(false);
        offline(1640, 1120, null); // ann's row
        offline(2730, 1470, "ann"); // search
        game.setOnline(true);
        game.tap(1640, 1120);
        assertTrue(game.runUntil(() -> game.scene() instanceof ScoreboardScene, 10));
        game.setOnline(false);
        offline(1440, 1120, null); // download a.lvl
        game.back(); // offline, straight to the menu
        game.run(4);
        game.tap(2240, 1001); // my levels
        game.run(4);
        game.tap(616, 1370); // "+"
        game.run(4);
        offline(2780, 520, ""); // save, then upload
        game.back();
        game.run(4);
        game.tap(2240, 1001);
        game.run(4);
        game.tap(2700, 810); // share mode
        offline(1438, 1370, "");
        assertNull(server.getLevel("ann", "edited1.lvl"));

        game.setOnline(true);
        game.back();
        game.run(4);
        game.tap(2240, 297);
        assertTrue(game.runUntil(() -> game.scene() instanceof LevelListScene, 10));
        server.stop();
        game.tap(1640, 1120);
        assertTrue(game.runUntil(() -> game.scene() instanceof MainMenuScene, 10));
        assertEquals("Unable to process the request", game.lastToast());
    }

    /** Taps there, answers the dialog when given a text, and expects the toast. */
    private void offline(float x, float y, String dialogText) {
        int toasts = ShadowToast.shownToastCount();
        game.tap(x, y);
        if (dialogText != null) { // the editor's save toasts before its question
            toasts = ShadowToast.shownToastCount();
            game.answerDialog(dialogText.isEmpty() ? null : dialogText);
        }
        game.run(1.5);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Check Internet connection", game.lastToast());
        assertFalse(game.loadingDialogShown());
    }
}
