package it.melmerel.stickmangolostcolors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import gameserver.GameServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Upload from the editor's save question (overwrite) and from share mode in my levels (no
 * overwrite): the level file reaches the server under the cleaned name, and a name that exists is
 * refused there with the server's error.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadJobTest {
    @Test
    public void uploadsFromTheEditorAndFromShareMode() throws Exception {
        GameServer server = ServerSetup.start();
        ServerSetup.player(server, "zo\u00eb");
        GameDriver.prefs().edit().putString("username", "zo\u00eb").putBoolean("logged", true).apply();
        final GameDriver game = new GameDriver(false);
        game.run(8);
        game.tap(2240, 1001); // options: my levels
        game.run(4);
        game.tap(616, 1370); // "+"
        game.run(4);
        game.tap(2780, 520); // save
        game.answerDialog("My Level-1!");
        String uploaded = game.activity.getString(R.string.level_uploaded);
        game.runUntil(() -> uploaded.equals(game.lastToast()), 5);
        File file = new File(GameDriver.editedLevels(), "edited1.lvl");
        String sent = String.join("\n", Files.readAllLines(file.toPath())) + "\n";
        assertEquals(sent, server.getLevel("zo\u00eb", "MyLevel1.lvl"));

        game.back();
        game.run(4);
        game.tap(2240, 1001);
        game.run(4);
        game.tap(2700, 810); // share mode
        game.tap(1438, 1370); // the level's tile
        game.answerDialog("shared one");
        game.runUntil(() -> server.getLevel("zo\u00eb", "sharedone.lvl") != null, 5);
        assertEquals(sent, server.getLevel("zo\u00eb", "sharedone.lvl"));
        game.run(1);
        game.tap(1438, 1370);
        game.answerDialog("shared one");
        game.runUntil(() -> !uploaded.equals(game.lastToast()), 5);
        assertEquals("A level named sharedone.lvl already exists", game.lastToast());
        assertFalse(game.loadingDialogShown());
        server.stop();
    }
}
