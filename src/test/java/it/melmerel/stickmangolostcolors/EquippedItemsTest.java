package it.melmerel.stickmangolostcolors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.MotionEvent;

import it.melmerel.stickmangolostcolors.scene.GameScene;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Items the shop equipped change the game: here the laser and the belt character. */
@RunWith(RobolectricTestRunner.class)
public class EquippedItemsTest {
    @Test
    public void levelUsesTheEquippedBulletAndCharacter() throws Exception {
        // As the shop stores the spell and the belt character bought and equipped.
        GameDriver.prefs().edit().putLong("spell", -1).putLong("bullet", 2)
                .putLong("beltplayer", -1).putLong("player", 1).apply();
        GameDriver game = new GameDriver(false);
        game.run(8);
        game.tap(2240, 1323); // play
        game.run(4);
        game.tap(616, 1370); // tutorial
        game.run(9);
        GameScene level = (GameScene) game.scene();
        assertEquals(game.context().playerRegion1, level.getPlayer().getTextureRegion());
        Field jumps = GameScene.class.getDeclaredField("jumpsLeft");
        jumps.setAccessible(true);
        assertEquals(2, jumps.getInt(level));

        game.tap(1920, 1080); // first touch starts play
        game.touch(MotionEvent.ACTION_DOWN, 3500, 220); // shoot: the laser charges
        game.run(0.5);
        assertNotNull(GameDriver.find(level.getPlayer(), game.context().laserBulletRegion));
        game.touch(MotionEvent.ACTION_UP, 3500, 220);
        game.run(0.3);
        assertNull(GameDriver.find(level.getPlayer(), game.context().laserBulletRegion));
        assertNotNull(GameDriver.find(level, game.context().laserBulletRegion));
    }
}
