package it.melmerel.stickmangolostcolors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import it.melmerel.stickmangolostcolors.scene.GameScene;
import it.melmerel.stickmangolostcolors.scene.LevelSelectScene;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.andengine.entity.scene.Scene;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Choose a level (menu play): completed tiles with their stars, the current one, dimmed later
 * ones that do nothing; with no lives a tap shows a toast, with one it starts the level.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseLevelTest {
    @Test
    public void gridShowsEachLevelsStateAndAStartNeedsALife() {
        GameDriver.prefs().edit().putInt("level", 1).putInt("0.lvl", 2).putInt("lives", 0).apply();
        GameDriver game = new GameDriver(false);
        game.run(8);
        game.tap(2240, 1323); // play
        game.run(4);
        Scene grid = game.scene();
        assertTrue(grid instanceof LevelSelectScene);
        List<String> expected = new ArrayList<String>(Arrays.asList("done", "Tutorial", "*", "*", "-", "open", "1", "-", "-", "-"));
        for (int level = 2; level <= 30; level++) {
            expected.addAll(Arrays.asList("dimmed", String.valueOf(level)));
        }
        expected.addAll(Arrays.asList("open", game.activity.getString(R.string.coming_soon)));
        assertEquals(expected, GameDriver.tiles(grid));

        game.tap(2260, 1370); // level 2 is locked
        game.run(4);
        assertSame(grid, game.scene());
        assertNull(game.lastToast());
        game.tap(1438, 1370); // level 1 is open, but no life is left
        game.run(4);
        assertSame(grid, game.scene());
        assertEquals(game.activity.getString(R.string.no_lives), game.lastToast());

        GameDriver.prefs().edit().putInt("lives", 1).apply();
        game.tap(616, 1370); // a completed level can be played again
        game.run(4);
        assertTrue(game.scene() instanceof GameScene);
        assertTrue(GameDriver.texts(game.engine.getCamera().getHUD())
                .contains(game.activity.getString(R.string.creating_level) + " 0"));
    }
}
