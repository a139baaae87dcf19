package it.melmerel.stickmangolostcolors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.melmerel.stickmangolostcolors.scene.LevelSelectScene2;
import it.melmerel.stickmangolostcolors.scene.MainMenuScene;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.andengine.entity.IEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * My levels (menu options): "+" and a tile per edited<N>.lvl in number order; drags scroll; back;
 * a folder that can't be listed.
 */
@RunWith(RobolectricTestRunner.class)
public class MyLevelsTest {
    @Test
    public void listsEditedLevelsInNumberOrderScrollsAndGoesBack() throws Exception {
        List<String> expected = new ArrayList<String>(Arrays.asList("+"));
        for (int n : new int[] {10, 2, 11, 1, 3}) {
            GameDriver.writeEditedLevel(n, "<level/>").setLastModified(1700000000000L + n * 60000L);
        }
        for (int n : new int[] {1, 2, 3, 10, 11}) {
            Date date = new Date(new File(GameDriver.editedLevels(), "edited" + n + ".lvl").lastModified());
            expected.addAll(Arrays.asList(String.valueOf(n), new SimpleDateFormat("dd-MM-yyyy").format(date),
                    new SimpleDateFormat("HH:mm").format(date)));
        }
        GameDriver game = new GameDriver(false);
        game.run(8);
        game.tap(2240, 1001); // options
        game.run(4);
        assertTrue(game.scene() instanceof LevelSelectScene2);
        assertEquals(expected, GameDriver.texts(game.scene()));

        // A drag that ends on the tile it started on opens nothing; at the top the list stays.
        game.drag(1438, 1450, 1438, 1300);
        assertTrue(game.scene() instanceof LevelSelectScene2);
        assertEquals(1370, yOfText(game, "1"), 0.01);
        // Two full rows of three: the list scrolls up to 250 and back down to 0.
        game.drag(1438, 200, 1438, 1200);
        assertEquals(1620, yOfText(game, "1"), 0.01);
        game.drag(1438, 1200, 1438, 200);
        assertEquals(1370, yOfText(game, "1"), 0.01);

        game.back();
        game.run(4);
        assertTrue(game.scene() instanceof MainMenuScene);

        // A folder that can't be listed (here a plain file in its place) lists nothing, and a save
        // into it reports the error.
        for (File file : GameDriver.editedLevels().listFiles()) {
            file.delete();
        }
        GameDriver.editedLevels().delete();
        GameDriver.editedLevels().createNewFile();
        game.tap(2240, 1001); // options
        game.run(4);
        assertEquals(Arrays.asList("+"), GameDriver.texts(game.scene()));
        game.tap(616, 1370); // "+"
        game.run(4);
        game.tap(100, 1520); // ground
        game.tap(100, 100);
        game.tap(2780, 520); // save
        assertEquals("Error saving level", game.lastToast());
    }

    private static float yOfText(GameDriver game, String text) {
        IEntity layer = game.scene().getChildByIndex(0);
        for (int i = 0; i < layer.getChildCount(); i++) {
            if (GameDriver.texts(layer.getChildByIndex(i)).equals(Arrays.asList(text))) {
                return layer.getChildByIndex(i).getSceneCenterCoordinates()[1];
            }
        }
        throw new AssertionError("no text " + text);
    }
}
