package it.melmerel.stickmangolostcolors;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import it.melmerel.stickmangolostcolors.manager.SceneManager;
import it.melmerel.stickmangolostcolors.scene.GameScene;
import it.melmerel.stickmangolostcolors.scene.MainMenuScene;

import org.andengine.entity.sprite.Sprite;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The exit ends a level only while it shows: a boss hides it until every boss is beaten. The
 * level is a file of my levels (mode 1), with the boss far enough away never to engage.
 */
@RunWith(RobolectricTestRunner.class)
public class ExitRuleTest {
    @Test
    public void hiddenExitDoesNothingUntilTheBossIsBeaten() throws Exception {
        GameDriver.writeEditedLevel(1, "<level width=\"7680\" height=\"2160\">"
                + "<entity x=\"96\" y=\"96\" type=\"ground\" number=\"40\"/>"
                + "<entity x=\"1440\" y=\"288\" type=\"castle\"/>"
                + "<entity x=\"6912\" y=\"480\" type=\"finalenemy\"/>"
                + "<entity x=\"672\" y=\"672\" type=\"player\"/></level>");
        final GameDriver game = new GameDriver(false);
        game.run(8);
        SceneManager.getInstance().startLevel(game.engine, 1, 1); // as a tile of my levels does
        game.run(9.5);
        final GameScene level = (GameScene) game.scene();
        Sprite exit = GameDriver.find(level, game.context().exitRegion);
        game.tap(2000, 1500); // first touch
        game.run(1);
        game.touch(MotionEvent.ACTION_DOWN, 860, 220); // run right through the exit
        assertTrue(game.runTo(() -> level.getPlayer().getX() > 2200, 3));
        game.touch(MotionEvent.ACTION_UP, 860, 220);
        assertFalse(exit.isVisible());
        assertTrue(level.getPlayer().getBody().isActive());

        level.checkEnemiesCleared(true); // what the boss does when it is beaten
        game.touch(MotionEvent.ACTION_DOWN, 300, 220); // back left to the exit, now shown
        assertTrue(game.runTo(() -> !level.getPlayer().getBody().isActive(), 3));
        assertTrue(exit.isVisible());
        game.run(10); // mode 1 ends in the menu
        assertTrue(game.scene() instanceof MainMenuScene);
    }
}
