/*
 * Plays from the menu into the tutorial level, then presses back twice and checks where each press
 * lands. The first press must return to the menu with the spent life still spent. The second must
 * exit, so a temporary SecurityManager turns the exit call into a SecurityException that carries
 * its status. That stops the test JVM from shutting down and lets the test read the status.
 */
package it.melmerel.stickmangolostcolors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.melmerel.stickmangolostcolors.scene.GameScene;
import it.melmerel.stickmangolostcolors.scene.MainMenuScene;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The back key: in a level it returns to the menu; on the menu it exits the game. */
@RunWith(RobolectricTestRunner.class)
public class BackKeyTest {
    @Test
    public void backLeavesTheLevelThenTheGame() {
        GameDriver game = new GameDriver(false);
        game.run(8);
        game.tap(2240, 1323); // play
        game.run(4);
        game.tap(616, 1370); // the tutorial
        game.run(9.5);
        assertTrue(game.scene() instanceof GameScene);
        game.tap(2000, 1500); // the first touch spends a life
        game.run(1);
        game.back();
        game.run(4);
        assertTrue(game.scene() instanceof MainMenuScene);
        assertEquals(2880, game.engine.getCamera().getWidth(), 0);
        assertEquals(4, GameDriver.prefs().getInt("lives", 5)); // the life is not given back

        SecurityManager system = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            // Left empty so every other permission check passes while the test runs; only exit is
            // refused.
            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            game.back();
            fail("the game did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored in finally so later tests run without the exit trap, whether or not the
            // exit happened.
            System.setSecurityManager(system);
        }
    }
}
