package it.melmerel.stickmangolostcolors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;

import it.melmerel.stickmangolostcolors.enemy.BaseCharacter;
import it.melmerel.stickmangolostcolors.enemy.Walker;
import it.melmerel.stickmangolostcolors.scene.GameScene;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Play (the tutorial): the first touch after the intro spends a life; the HUD buttons run, jump,
 * double jump and shoot; coins and a block raise the count; a walker is stomped from above.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayLevelTest {
    private GameDriver game;
    private BaseCharacter player;

    @Test
    public void buttonsRunJumpShootAndStomp() {
        game = new GameDriver(false);
        game.run(8);
        game.tap(2240, 1323); // play
        game.run(4);
        game.tap(616, 1370); // the tutorial tile
        game.run(4);
        GameScene level = (GameScene) game.scene();
        player = level.getPlayer();
        List<Walker> walkers = new ArrayList<Walker>();
        for (int i = 0; i < level.getChildCount(); i++) {
            if (level.getChildByIndex(i) instanceof Walker) {
                walkers.add((Walker) level.getChildByIndex(i));
            }
        }
        game.tap(2000, 1500); // during the intro nothing starts
        assertEquals(BodyType.StaticBody, player.getBody().getType());
        game.run(5);
        game.tap(2000, 1500); // the first touch starts the level
        assertEquals(BodyType.DynamicBody, player.getBody().getType());
        assertEquals(4, GameDriver.prefs().getInt("lives", 5));
        assertTrue(GameDriver.prefs().getLong("timer", 0) > 0);
        game.run(1);
        float ground = player.getY();

        game.touch(MotionEvent.ACTION_DOWN, 860, 220); // hold right over three coins
        assertTrue(game.runTo(() -> player.getX() > 1950, 3));
        assertTrue(GameDriver.texts(game.engine.getCamera().getHUD()).contains("3/9"));
        game.tap(2940, 220); // jump the two-block wall
        landBeyond(2600, ground);
        game.tap(3500, 220); // shoot the walker between the walls
        game.run(0.5);
        assertFalse(walkers.get(0).getBody().isActive());

        assertTrue(game.runTo(() -> player.getX() > 3500, 2));
        game.tap(2940, 220);
        game.run(0.3);
        game.tap(2940, 220); // the second jump, in the air, clears the three-block wall
        assertTrue(landBeyond(4500, ground) > 1000); // a single jump tops out near 740

        assertTrue(game.runTo(() -> player.getX() > 5600, 1));
        game.tap(2940, 220); // hit the block ahead from below
        landBeyond(5900, ground);
        assertTrue(GameDriver.texts(game.engine.getCamera().getHUD()).contains("4/9"));

        Walker walker = walkers.get(1);
        assertTrue(game.runTo(() -> walker.getX() - player.getX() < 420, 5));
        game.touch(MotionEvent.ACTION_UP, 860, 220); // stop, and jump on the walker coming
        game.tap(2940, 220);
        game.run(2.5);
        assertFalse(walker.isVisible());
        assertEquals(3, walker.getCurrentTileIndex());
        assertTrue(player.getBody().isActive());
        assertSame(level, game.scene());
    }

    /** Runs until the player stands on the ground past x; returns the highest y on the way. */
    private float landBeyond(final float x, final float ground) {
        final float[] top = {player.getY()};
        assertTrue(game.runTo(() -> {
            top[0] = Math.max(top[0], player.getY());
            return player.getX() > x && Math.abs(player.getY() - ground) < 1;
        }, 3));
        return top[0];
    }
}
