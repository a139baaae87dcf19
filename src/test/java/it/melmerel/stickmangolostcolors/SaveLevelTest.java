package it.melmerel.stickmangolostcolors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Saving in the editor writes EditedLevels/edited1.lvl sorted by x, a spring 32 lower, a pingpong
 * with its patrol length, a castle added over the rightmost column and the player last; then the
 * level_saved toast and the upload question, whose OK asks to log in when nobody is.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveLevelTest {
    /** What the editor writes for the level built below; PlayEditedLevelTest plays it. */
    static final String SAVED = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
            + "<level width=\"1920\" height=\"1280\">\r\n"
            + entity(96, 96, "ground", 1) + entity(96, 288, "pingpong", 1) + entity(288, 96, "ground", 1)
            + entity(480, 96, "ground", 1) + entity(480, 256, "spring", 1) + entity(672, 96, "ground", 1)
            + entity(864, 96, "ground", 1) + entity(1056, 480, "coin", 1) + entity(1056, 96, "ground", 1)
            + entity(1248, 96, "ground", 1) + entity(1440, 96, "ground", 1) + entity(1632, 96, "ground", 1)
            + entity(1824, 96, "ground", 1) + "    <entity x=\"1824\" y=\"288\" type=\"castle\"/>\r\n"
            + "<entity x=\"672\" y=\"672\" type=\"player\"/>\r\n\r\n</level>";

    static String entity(int x, int y, String type, int number) {
        return "\t<entity x=\"" + x + "\" y=\"" + y + "\" type=\"" + type + "\" number=\"" + number + "\"/>\r\n";
    }

    @Test
    public void writesTheLevelFileThenAsksToUpload() throws Exception {
        GameDriver game = new GameDriver(false);
        game.run(8);
        game.tap(2240, 1001); // options
        game.run(4);
        game.tap(616, 1370); // "+"
        game.run(4);
        game.tap(1300, 1520); // coin
        game.tap(1060, 480);
        game.tap(100, 1520); // ground
        for (int x = 100; x < 2000; x += 192) {
            game.tap(x, 100);
        }
        game.tap(2300, 1520); // enemy palette
        game.tap(900, 1520); // pingpong, over a run that the spring ends
        game.tap(100, 300);
        game.tap(300, 1520); // spring
        game.tap(484, 300);
        game.tap(2780, 520); // save

        assertArrayEquals(new String[] {"edited1.lvl"}, GameDriver.editedLevels().list());
        File saved = new File(GameDriver.editedLevels(), "edited1.lvl");
        assertEquals(SAVED, new String(Files.readAllBytes(saved.toPath())));
        assertEquals(game.activity.getString(R.string.level_saved), game.lastToast());
        assertEquals(game.activity.getString(R.string.want_to_upload),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        game.answerDialog(null);
        assertEquals(game.activity.getString(R.string.please_login), game.lastToast());
    }
}
