/*
 * Launches the game, then starts every level file in assets/level through SceneManager, using the
 * integer before the first dot of its name as the level number. After 3.5 s for the level to
 * build, it checks that a new GameScene is shown with a player and an exit sprite.
 */
package it.melmerel.stickmangolostcolors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import it.melmerel.stickmangolostcolors.manager.SceneManager;
import it.melmerel.stickmangolostcolors.scene.GameScene;

import org.andengine.entity.scene.Scene;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Every file in assets/level loads through GameScene as the campaign starts it: no exception, a
 * player and an exit (castle). The campaign runs from level 0 to level 30.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelFilesTest {
    @Test
    public void everyLevelFileLoadsWithAPlayerAndAnExit() throws Exception {
        GameDriver game = new GameDriver(false);
        game.run(8);
        String[] files = game.activity.getAssets().list("level");
        // Exactly 31 files are expected, so adding or removing a level file fails here.
        assertEquals(31, files.length);
        for (String file : files) {
            Scene before = game.scene();
            SceneManager.getInstance().startLevel(game.engine, Integer.parseInt(file.substring(0, file.indexOf('.'))), 0);
            game.run(3.5);
            assertTrue(file, game.scene() instanceof GameScene);
            // Compares with the scene shown before, so a level that fails to replace it is caught
            // instead of the earlier level passing again.
            assertNotSame(file, before, game.scene());
            assertNotNull(file, ((GameScene) game.scene()).getPlayer());
            assertNotNull(file, GameDriver.find(game.scene(), game.context().exitRegion));
        }
    }
}
