/*
 * Drives a fresh game from the main menu through My levels to the level editor and checks that the
 * editor opens with nothing placed.
 */
package it.melmerel.stickmangolostcolors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.melmerel.stickmangolostcolors.scene.LevelEditorScene;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** New level: My levels' "+" opens an empty level editor with only the player's marker. */
@RunWith(RobolectricTestRunner.class)
public class NewLevelTest {
    @Test
    public void plusOpensAnEmptyEditor() {
        GameDriver game = new GameDriver(false);
        game.run(8);
        game.tap(2240, 1001); // options
        game.run(4);
        game.tap(616, 1370); // "+"
        game.run(4);
        assertTrue(game.scene() instanceof LevelEditorScene);
        assertEquals(Collections.emptyList(), GameDriver.placed(game.scene()));
        // The single child at 672,672 is the player's marker; SaveLevelTest's expected file writes
        // the player at these same coordinates.
        assertEquals(1, game.scene().getChildCount());
        assertEquals(672, game.scene().getChildByIndex(0).getX(), 0);
        assertEquals(672, game.scene().getChildByIndex(0).getY(), 0);
    }
}
