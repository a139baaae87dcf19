package it.melmerel.stickmangolostcolors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import it.melmerel.stickmangolostcolors.scene.EditedLevelsScene;
import it.melmerel.stickmangolostcolors.scene.GameScene;
import it.melmerel.stickmangolostcolors.scene.MainMenuScene;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Play my levels (menu lives icon): a tile plays edited<N>.lvl, here the file the editor writes,
 * in mode 1: no life is spent, and reaching the exit goes back to the menu. A drag on a short list
 * leaves the tiles in place; a tile whose file is missing goes back to the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayEditedLevelTest {
    @Test
    public void tilePlaysTheEditorsFileAndFinishingReturnsToTheMenu() throws Exception {
        GameDriver.writeEditedLevel(3, SaveLevelTest.SAVED.replaceFirst("1280\">\r\n",
                "$0" + SaveLevelTest.entity(1248, 1056, "platform2", 2))); // a row of two blocks first in the file
        GameDriver game = new GameDriver(false);
        game.run(8);
        game.tap(2550, 200); // the lives icon
        game.run(4);
        assertTrue(game.scene() instanceof EditedLevelsScene);
        assertEquals("3", GameDriver.texts(game.scene()).get(0));
        game.drag(1438, 200, 1438, 1200); // the list is shorter than the screen: it stays
        game.tap(616, 1370); // its tile
        game.run(4);
        assertTrue(game.scene() instanceof GameScene);
        assertEquals(672, ((GameScene) game.scene()).getPlayer().getX(), 0);

        game.run(6); // the level's intro
        game.tap(2000, 1500); // first touch: the game starts
        game.touch(MotionEvent.ACTION_DOWN, 860, 220); // hold right
        game.run(3);
        game.touch(MotionEvent.ACTION_UP, 860, 220);
        game.run(9);
        assertTrue(game.scene() instanceof MainMenuScene);
        assertEquals(1, game.shownScenes().stream().filter("GameScene"::equals).count()); // no death, no retry
        assertEquals(5, GameDriver.prefs().getInt("lives", 5));
        assertFalse(GameDriver.prefs().contains("timer"));

        Files.write(new File(GameDriver.editedLevels(), "edited05.lvl").toPath(), SaveLevelTest.SAVED.getBytes());
        game.tap(2550, 200);
        game.run(4);
        game.tap(1438, 1370); // tile 5, whose edited5.lvl is missing
        assertTrue(game.runTo(() -> game.scene() instanceof MainMenuScene, 12));
    }
}
