package it.melmerel.stickmangolostcolors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import it.melmerel.stickmangolostcolors.scene.GameScene;
import it.melmerel.stickmangolostcolors.scene.MainMenuScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Lose a life (level 2, four lives): lava, a sinking block, a walker's side and a spike each kill;
 * the level restarts while lives remain, and at none it is game over and 6 s later the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class LoseLifeTest {
    private GameDriver game;
    private GameScene level;

    @Test
    public void eachDeathRestartsUntilGameOver() {
        GameDriver.prefs().edit().putInt("level", 2).putInt("lives", 4).apply();
        game = new GameDriver(false);
        game.run(8);
        game.tap(2240, 1323); // play
        game.run(4);
        game.tap(2260, 1370); // level 2
        game.run(4);

        start(3);
        float[] at = dieRunningTo(Float.MAX_VALUE); // into the lava pit
        assertTrue(at[0] > 2304 && at[0] < 2688 && at[1] > 0);

        start(2);
        crossLavaAndSpring();
        at = dieRunningTo(4550); // stops on the bridge of falling blocks, which sink
        assertTrue(at[0] > 4416 && at[0] < 4800 && at[1] <= -640);

        start(1);
        crossLavaAndSpring();
        at = dieRunningTo(Float.MAX_VALUE); // into the walker coming
        assertTrue(at[0] > 4800 && at[0] < 5376 && at[1] > 192);

        start(0);
        crossLavaAndSpring();
        assertTrue(game.runTo(() -> level.getPlayer().getX() > 4900, 2));
        game.tap(3500, 220); // shoot the walker
        at = dieRunningTo(Float.MAX_VALUE); // onto the spike
        assertTrue(at[0] > 5376 && at[0] < 5568 && at[1] > 192);
        assertTrue(gameOver());
        game.run(5.5);
        assertTrue(game.scene() == level && gameOver());
        game.run(4);
        assertTrue(game.scene() instanceof MainMenuScene);
        assertEquals(0, GameDriver.prefs().getInt("lives", 5));
    }

    /** After the intro of a new level scene, the first touch spends a life; lands on the ground. */
    private void start(int livesLeft) {
        assertTrue(game.runTo(() -> game.scene() instanceof GameScene && game.scene() != level, 5));
        level = (GameScene) game.scene();
        game.run(5.5);
        game.tap(2000, 1500);
        assertEquals(livesLeft, GameDriver.prefs().getInt("lives", 5));
        game.run(1);
        game.touch(MotionEvent.ACTION_DOWN, 860, 220); // hold right
    }

    private void crossLavaAndSpring() {
        assertTrue(game.runTo(() -> level.getPlayer().getX() > 2100, 3));
        game.tap(2940, 220);
        assertTrue(game.runTo(() -> level.getPlayer().getX() > 3000 && level.getPlayer().getY() < 280, 3));
        game.tap(2940, 220);
        assertTrue(game.runTo(() -> level.getPlayer().getX() > 3700 && level.getPlayer().getY() < 280, 3));
    }

    /**
     * Holds right up to x, then lets go. Returns where the player was when the level music
     * stopped, which is when it died; then the level restarts or ends.
     */
    private float[] dieRunningTo(float x) {
        assertTrue(game.runTo(() -> level.getPlayer().getX() > x || !game.context().levelMusic.isPlaying(), 8));
        game.touch(MotionEvent.ACTION_UP, 860, 220);
        assertTrue(game.runTo(() -> !game.context().levelMusic.isPlaying(), 3));
        float[] at = {level.getPlayer().getX(), level.getPlayer().getY()};
        assertTrue(game.runTo(() -> game.scene() != level || gameOver(), 6));
        return at;
    }

    private boolean gameOver() {
        return GameDriver.texts(level).contains(game.activity.getString(R.string.game_over));
    }
}
