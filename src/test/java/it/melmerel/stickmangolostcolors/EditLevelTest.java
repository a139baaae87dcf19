package it.melmerel.stickmangolostcolors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.melmerel.stickmangolostcolors.scene.LevelEditorScene;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Edit: a tile in My levels opens the editor with that file's entities (spring 32 up, flying boss
 * 362 down, player left out); saving rewrites the same file, the castle now a placed entity;
 * with the castle erased, saving adds one again.
 */
@RunWith(RobolectricTestRunner.class)
public class EditLevelTest {
    @Test
    public void tileOpensItsLevelInTheEditorAndSavesItBack() throws Exception {
        String castle = "    <entity x=\"1824\" y=\"288\" type=\"castle\"/>\r\n";
        String flying = SaveLevelTest.entity(1824, 842, "finalflyingenemy", 1);
        File file = GameDriver.writeEditedLevel(4, SaveLevelTest.SAVED.replace(castle, flying + castle));
        GameDriver game = new GameDriver(false);
        game.run(8);
        game.tap(2240, 1001); // options
        game.run(4);
        game.drag(1438, 200, 1438, 1200); // one row fits: the list does not scroll
        game.tap(1438, 1370); // the tile of edited4.lvl
        game.run(4);
        assertTrue(game.scene() instanceof LevelEditorScene);
        List<String> placed = GameDriver.placed(game.scene());
        assertEquals(15, placed.size());
        assertEquals(Arrays.asList("ground 96,96", "pingpong 96,288"), placed.subList(0, 2));
        assertEquals("spring 480,288", placed.get(4));
        assertEquals(Arrays.asList("ground 1824,96", "finalflyingenemy 1824,480", "castle 1824,288"),
                placed.subList(12, 15));

        game.tap(2780, 520); // save
        assertArrayEquals(new String[] {"edited4.lvl"}, GameDriver.editedLevels().list());
        assertEquals(SaveLevelTest.SAVED.replace(castle, flying + SaveLevelTest.entity(1824, 288, "castle", 1)),
                new String(Files.readAllBytes(file.toPath())));
        game.tap(2780, 1520); // erase
        game.tap(1824, 288); // the castle
        game.tap(2780, 520); // save again: a castle is added
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("type=\"castle\""));
    }
}
