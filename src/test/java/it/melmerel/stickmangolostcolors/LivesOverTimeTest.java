package it.melmerel.stickmangolostcolors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.melmerel.stickmangolostcolors.scene.MainMenuScene;

import org.andengine.entity.IEntity;
import org.andengine.entity.text.Text;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Lives over time, on the menu: below 5 lives a countdown runs and each whole 5 minutes since the
 * stored "timer" give a life, up to 5; a stored count above 5 is reset to 0 with a toast. The game
 * reads the real clock, so the test moves the stored timer back instead of waiting.
 */
@RunWith(RobolectricTestRunner.class)
public class LivesOverTimeTest {
    private GameDriver game;

    @Test
    public void menuRefillsALifeEachFiveMinutesAndResetsACheat() {
        GameDriver.prefs().edit().putInt("lives", 3).putLong("timer", System.currentTimeMillis() - 280_000).apply();
        game = new GameDriver(false);
        game.run(8);
        assertTrue(game.scene() instanceof MainMenuScene);
        assertEquals("3", text(100).getText().toString());
        assertTrue(text(370).isVisible());
        assertTrue(text(370).getText().toString().matches("00:[01]\\d")); // 20 s left

        passMinutes(5);
        assertEquals("4", text(100).getText().toString());
        assertTrue(text(370).getText().toString().matches("0[45]:\\d\\d"));

        passMinutes(15); // three more lives, but 5 at most, and the countdown stops
        assertEquals(5, GameDriver.prefs().getInt("lives", 0));
        assertFalse(text(370).isVisible());
        assertEquals(0, GameDriver.prefs().getLong("timer", -1));

        GameDriver.prefs().edit().putInt("lives", 7).apply();
        game.run(0.5);
        assertEquals(game.activity.getString(R.string.cheat), game.lastToast());
        assertEquals("0", text(100).getText().toString());
        assertTrue(text(370).isVisible());
        passMinutes(5); // after a reset the refill starts from 0
        assertEquals(1, GameDriver.prefs().getInt("lives", 0));
    }

    /** Moves the stored timer back, as if the minutes had passed, and lets a frame run. */
    private void passMinutes(int minutes) {
        long timer = GameDriver.prefs().getLong("timer", 0);
        GameDriver.prefs().edit().putLong("timer", timer - minutes * 60_000L - 1000).apply();
        game.run(0.5);
    }

    private Text text(float x) {
        for (int i = 0; i < game.scene().getChildCount(); i++) {
            IEntity child = game.scene().getChildByIndex(i);
            if (child instanceof Text && child.getX() == x && child.getY() == 1500) {
                return (Text) child;
            }
        }
        throw new AssertionError("no text at " + x);
    }
}
