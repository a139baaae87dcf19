/*
 * Opens the credits from the menu's help item and checks the first and last texts. It then taps
 * the contact line and takes the next started activity from Robolectric's shadow of the activity.
 * That must be a send intent addressed to the contact, and back must return to the menu.
 */
package it.melmerel.stickmangolostcolors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import it.melmerel.stickmangolostcolors.scene.CreditsScene;
import it.melmerel.stickmangolostcolors.scene.MainMenuScene;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The credits job: the menu's help item, the texts, the contact line's e-mail, back. */
@RunWith(RobolectricTestRunner.class)
public class CreditsTest {
    @Test
    public void showsCreditsAndMailsTheContact() {
        GameDriver game = new GameDriver(false);
        game.run(8);
        game.tap(2240, 619); // help
        game.run(4);
        assertTrue(game.scene() instanceof CreditsScene);
        List<String> texts = GameDriver.texts(game.scene());
        assertEquals("CREDITS", texts.get(0));
        assertEquals("Contacts: contact@gamestudio.example", texts.get(texts.size() - 1));

        game.tap(1440, 270); // the contact line
        // Null when the tap started nothing, and then the next line fails with a
        // NullPointerException.
        Intent mail = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // EXTRA_EMAIL holds an array of addresses, so the whole array is compared.
        assertArrayEquals(new String[] {"contact@gamestudio.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        game.back();
        game.run(4);
        assertTrue(game.scene() instanceof MainMenuScene);
    }
}
