package it.melmerel.stickmangolostcolors;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.andengine.engine.camera.Camera;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Building in the editor: palette taps select a type, the arrow switches palettes, grid taps place
 * at the cell centre (occupied cells, the player's cell and the palette row refused), erase mode
 * removes, the scroll arrows move the view.
 */
@RunWith(RobolectricTestRunner.class)
public class BuildLevelTest {
    @Test
    public void placesSnapsRefusesErasesSwitchesAndScrolls() {
        GameDriver game = new GameDriver(false);
        game.run(8);
        game.tap(2240, 1001); // options
        game.run(4);
        game.tap(616, 1370); // "+"
        game.run(4);
        Camera camera = game.engine.getCamera();

        game.tap(100, 1520); // ground
        game.tap(500, 100); // cell (2, 0)
        game.tap(575, 190); // the same cell: refused
        game.tap(680, 680); // the player's cell: refused
        game.tap(500, 1450); // the palette row: nothing
        game.tap(2300, 1520); // arrow: enemy palette
        game.tap(100, 1520); // enemy
        game.tap(700, 300);
        game.tap(2300, 1520); // arrow: main palette again
        game.tap(1300, 1520); // coin
        game.tap(900, 500);
        assertEquals(Arrays.asList("ground 480,96", "enemy 672,288", "coin 864,480"), GameDriver.placed(game.scene()));

        game.tap(2780, 1520); // erase
        game.tap(690, 380);
        game.tap(2780, 1320); // scroll right
        game.tap(2780, 920); // scroll up
        assertEquals(1440, camera.getXMin(), 0);
        assertEquals(810, camera.getYMin(), 0);
        game.tap(100, 1520); // ground
        game.tap(100, 100); // scene (1540, 910)
        game.tap(2780, 1120); // scroll left
        game.tap(2780, 720); // scroll down
        assertEquals(0, camera.getXMin(), 0);
        assertEquals(0, camera.getYMin(), 0);
        assertEquals(Arrays.asList("ground 480,96", "coin 864,480", "ground 1632,864"), GameDriver.placed(game.scene()));
    }
}
