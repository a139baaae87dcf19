package it.melmerel.stickmangolostcolors;

import static it.melmerel.stickmangolostcolors.SaveLevelTest.entity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import it.melmerel.stickmangolostcolors.enemy.PatrolSprite;
import it.melmerel.stickmangolostcolors.enemy.ShootingEnemy;
import it.melmerel.stickmangolostcolors.scene.GameScene;

import org.andengine.entity.IEntity;
import org.andengine.entity.primitive.Rectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Enemy rules, in edited levels played through "play my levels": a pingpong knocked off and a
 * shooting boss beaten stay down; one landing on the boss costs it one tenth of its health.
 */
@RunWith(RobolectricTestRunner.class)
public class EnemyRulesTest {
    private GameDriver game;

    @Test
    public void beatenEnemiesStayDownAndALandingCostsOneTenth() throws Exception {
        GameDriver.prefs().edit().putLong("bullet", 2).apply(); // the laser: a hit lets it fire at once
        game = new GameDriver(false);
        game.run(8);
        // The ceiling catches the boss's bullets; the first laser knocks the pingpong off on its way.
        GameScene level = play(entity(96, 768, "ground", 10) + entity(880, 288, "pingpong", 1)
                + entity(1250, 288, "finalstaticenemy", 1) + entity(672, 288, "player", 1));
        ShootingEnemy boss = find(level, ShootingEnemy.class);
        PatrolSprite pingpong = find(level, PatrolSprite.class);
        touch(2000, 1500); // the first touch starts the level
        for (int shots = 0; shots < 100 && !boss.isDefeated(); shots++) {
            touch(3500, 220);
            game.runTo(() -> false, 0.016);
        }
        assertTrue(boss.isDefeated());
        game.run(0.5);
        assertEquals(-60, pingpong.getY(), 0); // where its jump ends, out of sight
        game.run(1.5); // the first hit's stun has ended
        assertFalse(boss.isAnimationRunning());
        assertEquals(0, boss.getBody().getLinearVelocity().x, 0);
        assertEquals(-60, pingpong.getY(), 0);

        game.back();
        game.run(4);
        // The player stands on a block by the wall; the boss walks in under them.
        play(entity(0, 480, "ground", 1) + entity(795, 384, "finalenemy", 1) + entity(34, 663, "player", 1));
        game.tap(2000, 1500);
        assertTrue(game.runTo(() -> bar() < 1000, 2));
        game.run(0.3);
        assertEquals(900, bar(), 0);
    }

    private GameScene play(String entities) throws Exception {
        GameDriver.writeEditedLevel(1, "<level width=\"1920\" height=\"2160\">\n"
                + entity(96, 96, "ground", 10) + entities + "</level>");
        game.tap(2550, 200); // the lives icon
        game.run(4);
        game.tap(616, 1370);
        game.run(10);
        return (GameScene) game.scene();
    }

    private void touch(float x, float y) {
        game.touch(MotionEvent.ACTION_DOWN, x, y);
        game.touch(MotionEvent.ACTION_UP, x, y);
    }

    private static <T> T find(IEntity scene, Class<T> type) {
        for (int i = 0; i < scene.getChildCount(); i++) {
            if (type.isInstance(scene.getChildByIndex(i))) {
                return type.cast(scene.getChildByIndex(i));
            }
        }
        return null;
    }

    /** The width of the boss's health bar on the HUD. */
    private float bar() {
        IEntity hud = game.engine.getCamera().getHUD();
        for (int i = 0; i < hud.getChildCount(); i++) {
            if (hud.getChildByIndex(i) instanceof Rectangle) {
                return ((Rectangle) hud.getChildByIndex(i)).getWidth();
            }
        }
        return 1000;
    }
}
