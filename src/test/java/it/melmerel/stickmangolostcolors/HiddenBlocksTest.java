package it.melmerel.stickmangolostcolors;

import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import it.melmerel.stickmangolostcolors.enemy.BaseCharacter;
import it.melmerel.stickmangolostcolors.scene.GameScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Level 31 (here my level 31) stacks a hidden copy on each block: a block hit from below counts
 * once, as its own, also the last block of the level.
 */
@RunWith(RobolectricTestRunner.class)
public class HiddenBlocksTest {
    private static final String LEVEL = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<level width=\"3840\" height=\"2160\">\n"
            + SaveLevelTest.entity(2880, 1440, "platform4", 2) + SaveLevelTest.entity(96, 96, "ground", 20)
            + SaveLevelTest.entity(1440, 672, "platform3", 1) + SaveLevelTest.entity(2592, 672, "platform2", 1)
            + "<entity x=\"672\" y=\"672\" type=\"player\"/>\n</level>";

    @Test
    public void aBlockHitFromBelowCountsOnce() throws Exception {
        GameDriver.writeEditedLevel(31, LEVEL);
        GameDriver.prefs().edit().putInt("level", 11).apply(); // progress that draws the blocks with hidden copies
        GameDriver game = new GameDriver(false);
        game.run(8);
        game.tap(2550, 200); // the lives icon
        game.run(4);
        game.tap(616, 1370); // its tile
        game.run(10);
        game.tap(2000, 1500); // first touch
        game.run(1);
        BaseCharacter player = ((GameScene) game.scene()).getPlayer();
        game.touch(MotionEvent.ACTION_DOWN, 860, 220); // hold right
        assertTrue(game.runTo(() -> player.getX() > 1100, 3));
        game.tap(2940, 220); // jump into the platform3 block
        assertTrue(game.runTo(() -> player.getX() > 2300, 3));
        assertTrue(GameDriver.texts(game.engine.getCamera().getHUD()).contains("1/6"));
        game.tap(2940, 220); // and into the platform2 block, the last
        game.run(1.5);
        assertTrue(GameDriver.texts(game.engine.getCamera().getHUD()).contains("2/6"));
    }
}
