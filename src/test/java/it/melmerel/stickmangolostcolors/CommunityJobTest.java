package it.melmerel.stickmangolostcolors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gameserver.GameServer;
import it.melmerel.stickmangolostcolors.scene.LevelListScene;
import it.melmerel.stickmangolostcolors.scene.MainMenuScene;
import it.melmerel.stickmangolostcolors.scene.ScoreboardScene;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The menu's upload item while logged in: the players list, a player without levels, a player's
 * levels with the average of their votes in stars, the search button, and back to the list and
 * to the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityJobTest {
    @Test
    public void browsesPlayersAndTheirRatedLevels() throws Exception {
        GameServer server = ServerSetup.start();
        ServerSetup.player(server, "ann", "a.lvl", "<level/>", "b.lvl", "<level/>");
        ServerSetup.player(server, "bob");
        ServerSetup.vote(server, "bob", "ann", "a.lvl", 3);
        ServerSetup.vote(server, "cid", "ann", "a.lvl", 4);
        GameDriver.prefs().edit().putString("username", "ann").putBoolean("logged", true).apply();
        final GameDriver game = new GameDriver(false);
        game.run(8);
        game.tap(2240, 297); // upload item: the community
        assertTrue(game.runUntil(() -> game.scene() instanceof LevelListScene, 10));
        assertEquals(Arrays.asList("Players", "#1", "ann :      2", "#2", "bob :      0"), GameDriver.texts(game.scene()));
        game.drag(1640, 200, 1640, 1200); // two rows fit: the list does not scroll
        assertEquals(0, game.scene().getChildByIndex(0).getY(), 0);

        game.tap(1640, 796); // bob
        game.run(0.5);
        assertEquals(game.activity.getString(R.string.no_levels_uploaded), game.lastToast());
        game.tap(1640, 1120); // ann
        assertTrue(game.runUntil(() -> GameDriver.stars(game.scene()).size() == 2, 10));
        assertEquals(Arrays.asList("ann", "a", "b"), GameDriver.texts(game.scene()));
        assertEquals(Arrays.asList(4, 0), GameDriver.stars(game.scene())); // 3.5 fills four

        game.back();
        assertTrue(game.runUntil(() -> game.scene() instanceof LevelListScene, 10));
        game.tap(2730, 1470); // search
        game.answerDialog("ann");
        assertTrue(game.runUntil(() -> game.scene() instanceof ScoreboardScene, 10));
        assertEquals(Arrays.asList("ann", "a", "b"), GameDriver.texts(game.scene()));
        game.back();
        assertTrue(game.runUntil(() -> game.scene() instanceof LevelListScene, 10));
        game.back();
        game.run(4);
        assertTrue(game.scene() instanceof MainMenuScene);
        server.stop();
    }
}
