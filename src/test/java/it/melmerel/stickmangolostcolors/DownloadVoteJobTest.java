package it.melmerel.stickmangolostcolors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import gameserver.GameServer;
import it.melmerel.stickmangolostcolors.scene.GameScene;
import it.melmerel.stickmangolostcolors.scene.LevelListScene;
import it.melmerel.stickmangolostcolors.scene.MainMenuScene;
import it.melmerel.stickmangolostcolors.scene.ScoreboardScene;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A tap on a community level (its maker's name holds a space) downloads and plays it; at its
 * exit the vote panel shows. A chosen rating is sent once and the ratings then show it; leaving
 * the panel with no choice sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadVoteJobTest {
    private static final String WALK = "<level width=\"2112\" height=\"2160\">\n"
            + "<entity x=\"96\" y=\"96\" type=\"ground\" number=\"11\"/>\n"
            + "<entity x=\"1536\" y=\"288\" type=\"castle\"/>\n"
            + "<entity x=\"672\" y=\"672\" type=\"player\"/>\n</level>\n";

    private GameDriver game;

    @Test
    public void downloadsPlaysAndVotes() throws Exception {
        GameServer server = ServerSetup.start();
        ServerSetup.player(server, "cid lee", "walk.lvl", WALK);
        GameDriver.prefs().edit().putString("username", "ann").putBoolean("logged", true).apply();
        game = new GameDriver(false);
        game.run(8);
        playToTheVotePanel();
        assertEquals("cid lee", GameDriver.prefs().getString("makerusername", ""));
        assertEquals("walk.lvl", GameDriver.prefs().getString("levelname", ""));
        int toasts = ShadowToast.shownToastCount();
        game.tap(2245, 780); // the fourth option
        game.tap(1920, 330); // submit
        assertTrue(game.runUntil(() -> game.scene() instanceof MainMenuScene, 10));
        assertEquals(Collections.singletonMap("ann", 4), server.getVotes("cid lee", "walk.lvl"));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(game.activity.getString(R.string.vote_sent), game.lastToast());

        GameDriver.prefs().edit().putString("username", "bob").apply();
        playToTheVotePanel();
        assertEquals(Arrays.asList(4), GameDriver.stars(ScoreboardScene.getInstance()));
        game.tap(1920, 330); // submit with no choice
        assertTrue(game.runUntil(() -> game.scene() instanceof MainMenuScene, 10));
        assertEquals(Collections.singletonMap("ann", 4), server.getVotes("cid lee", "walk.lvl"));
        server.stop();
    }

    /** Community, cid lee, walk: the level downloads and starts; walk right to the exit. */
    private void playToTheVotePanel() {
        game.tap(2240, 297);
        game.runUntil(() -> game.scene() instanceof LevelListScene, 10);
        game.tap(1640, 1120); // cid lee
        game.runUntil(() -> GameDriver.stars(game.scene()).size() == 1, 10);
        game.drag(1440, 200, 1440, 1200); // one row fits: the list does not scroll
        game.tap(1440, 1120); // walk
        assertTrue(game.runUntil(() -> game.scene() instanceof GameScene, 10));
        game.run(6);
        game.touch(MotionEvent.ACTION_DOWN, 860, 220); // right
        game.run(1.5);
        game.touch(MotionEvent.ACTION_UP, 860, 220);
        String vote = game.activity.getString(R.string.vote);
        assertTrue(game.runUntil(() -> GameDriver.texts(game.scene()).contains(vote), 10));
    }
}
