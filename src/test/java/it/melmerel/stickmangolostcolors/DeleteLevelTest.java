package it.melmerel.stickmangolostcolors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import it.melmerel.stickmangolostcolors.scene.LevelSelectScene2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.andengine.entity.scene.Scene;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Delete mode in My levels: a tap on a tile or on its delete icon removes the file, and the list
 * is shown again. Hidden delete icons do nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteLevelTest {
    @Test
    public void deleteModeRemovesTheTappedLevel() throws Exception {
        for (int n : new int[] {1, 2, 5}) {
            GameDriver.writeEditedLevel(n, "<level/>");
        }
        GameDriver game = new GameDriver(false);
        game.run(8);
        game.tap(2240, 1001); // options
        game.run(4);
        Scene list = game.scene();
        game.tap(846, 1060); // edited5's delete icon, hidden while delete mode is off
        assertEquals(list, game.scene());
        assertEquals(3, GameDriver.editedLevels().list().length);

        game.tap(2700, 405); // delete mode
        assertEquals(game.activity.getString(R.string.delete_level), game.lastToast());
        game.tap(1438, 1370); // the tile of edited1.lvl
        game.run(4);
        assertTrue(game.scene() instanceof LevelSelectScene2);
        assertNotSame(list, game.scene());
        assertEquals(Arrays.asList("+", "2", "5"), numbers(game.scene()));

        game.tap(2700, 405); // delete mode in the new list
        game.tap(2490, 1600); // edited5's delete icon, beside its tile
        game.run(4);
        assertArrayEquals(new String[] {"edited2.lvl"}, GameDriver.editedLevels().list());
        assertEquals(Arrays.asList("+", "2"), numbers(game.scene()));
    }

    /** The "+" and the tiles' numbers, without their dates and times. */
    private static List<String> numbers(Scene scene) {
        List<String> texts = GameDriver.texts(scene);
        List<String> numbers = new ArrayList<String>();
        for (int i = 0; i < texts.size(); i += i == 0 ? 1 : 3) {
            numbers.add(texts.get(i));
        }
        return numbers;
    }
}
