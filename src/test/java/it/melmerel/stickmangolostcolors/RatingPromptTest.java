/*
 * Starts the game and answers the rating dialog that appears when the menu is built, then rebuilds
 * the menu by visiting the credits and coming back. "Later" leads to a new dialog on the next
 * build. "Rate" stores rated and starts a store view intent, and after that no further dialog
 * appears.
 */
package it.melmerel.stickmangolostcolors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rating prompt: asked on each menu build until the player chooses to rate. */
@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {
    @Test
    public void asksUntilRatedThenOpensTheStore() {
        GameDriver game = new GameDriver(false);
        game.run(8);
        // The dialog shown by the first menu build.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(first.isShowing());
        first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // later
        game.run(0.1);

        reenterMenu(game);
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(first, second);
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // rate
        game.run(0.1);
        assertTrue(GameDriver.prefs().getBoolean("rated", false));
        // The view intent that the positive button started.
        Intent store = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + game.activity.getPackageName(), store.getDataString());

        reenterMenu(game);
        // Still the second dialog: rebuilding the menu after rating created no new one.
        assertSame(second, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Through the credits and back, so the menu is built again. */
    private static void reenterMenu(GameDriver game) {
        game.tap(2240, 619);
        game.run(4);
        game.back();
        game.run(4);
    }
}
