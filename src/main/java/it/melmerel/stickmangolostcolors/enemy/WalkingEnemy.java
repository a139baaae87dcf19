/*
 * Drives a kinematic Box2D enemy that walks toward the player without shooting. It stays idle
 * until the game has started and the player is no more than 2000 units to its left. The first
 * engagement switches music, tints the background and attaches a HUD health bar. After that it
 * re-picks its direction at most every 3 s. takeDamage shrinks the bar and freezes the enemy for 2
 * s on a stun tile chosen from its current frame, and an empty bar leads onManagedUpdate to call
 * die. Left-walk frames are 0–2, right-walk frames 5–7, and tiles 3 and 4 are the matching stun
 * and death poses.
 */
package it.melmerel.stickmangolostcolors.enemy;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;

import org.andengine.engine.camera.Camera;
import org.andengine.engine.camera.hud.HUD;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.modifier.RotationModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.shape.Shape;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.extension.physics.box2d.PhysicsConnector;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.adt.color.Color;

import it.melmerel.stickmangolostcolors.manager.GameContext;
import it.melmerel.stickmangolostcolors.scene.GameScene;

public class WalkingEnemy extends AnimatedSprite {

    private Body body;
    private String direction = "left";
    private final float speed = 20f;

    private BaseCharacter player = null;
    /**
     * Set to 1 only by the engage block in onManagedUpdate and reset to 0 by takeDamage.
     */
    private int state = 0; // 0: camminando, 1: inseguimento

    private boolean pronto = true; // Per limitare la frequenza dei cambi di direzione
    /**
     * Gates re-engagement: cleared during a stun and by die, and restored by the stun timer only
     * if the enemy is still alive.
     */
    private boolean canMove = true;

    /**
     * Stays null until the first engagement; its width is the remaining health.
     */
    private Rectangle healthBar;
    private int damage = 100;
    private HUD hud;
    private VertexBufferObjectManager vertexManager;
    private boolean defeated;
    private boolean canDie;
    /**
     * Latches true the first frame the scene reports the game as started.
     */
    private boolean attivo;

    public WalkingEnemy(float spawnX, float spawnY, VertexBufferObjectManager vbo, Camera camera, PhysicsWorld physicsWorld, HUD hud) {
        super(spawnX, spawnY, GameContext.getInstance().walkingEnemyTextureRegion, vbo);
        this.setScale(2f);
        this.initPhysics(camera, physicsWorld);
        this.hud = hud;
        this.vertexManager = vbo;
        defeated = false;
        canDie = true;
        attivo = false;
    }

    /**
     * The corners are fractions of the sprite size: with a 64 by 64 sprite, w = h = 2 and the
     * bottom-left corner lands at (-0.828, -0.984).
     */
    private static Body createBody(
            final PhysicsWorld pPhysicsWorld,
            final Shape pShape,
            final BodyDef.BodyType pBodyType,
            final FixtureDef pFixtureDef) {
        // Vertici del poligono di collisione in proporzione alla dimensione dello sprite
        final float w = (pShape.getWidth() / 32f);
        final float h = (pShape.getHeight() / 32f);

        final float bottomLeftX = -0.41406f;
        final float bottomLeftY = -0.49219f;

        final float bottomRightX = 0.32812f;
        final float bottomRightY = bottomLeftY;

        final float topRightX = 0.32031f;
        final float topRightY = 0.42969f;

        final float topLeftX = bottomLeftX;
        final float topLeftY = topRightY;

        return PhysicsFactory.createPolygonBody(pPhysicsWorld, pShape, new Vector2[]{
                new Vector2(bottomLeftX * w, bottomLeftY * h),
                new Vector2(bottomRightX * w, bottomRightY * h),
                new Vector2(topRightX * w, topRightY * h),
                new Vector2(topLeftX * w, topLeftY * h)}, pBodyType, pFixtureDef);
    }

    private void initPhysics(Camera camera, PhysicsWorld physicsWorld) {
        // Kinematic, so gravity has no effect and only the velocities set below move it.
        this.body = createBody(physicsWorld, this, BodyDef.BodyType.KinematicBody, PhysicsFactory.createFixtureDef(0, 0.5f, 0.0f));
        this.body.setFixedRotation(true);
        // Syncs position but not rotation, leaving the sprite's rotation to die's
        // RotationModifier.
        physicsWorld.registerPhysicsConnector(new PhysicsConnector(this, this.body, true, false) {
            @Override
            public void onUpdate(float pSecondsElapsed) {
                super.onUpdate(pSecondsElapsed);
                // Steps the camera by a fixed 0.1 s per connector update.
                camera.onUpdate(0.1f);
            }
        });
    }

    private void resetReadyAfterDelay() {
        // One-shot 3 s timer that unregisters itself after re-enabling direction changes.
        registerUpdateHandler(new TimerHandler(3.0f, new ITimerCallback() {
            @Override
            public void onTimePassed(TimerHandler timerHandler) {
                pronto = true;
                unregisterUpdateHandler(timerHandler);
            }
        }));
    }

    public void moveRight() {
        direction = "right";
        this.body.setLinearVelocity(speed, this.body.getLinearVelocity().y);
        long[] frameDuration = new long[3];
        frameDuration[0] = 125;
        frameDuration[1] = 125;
        frameDuration[2] = 125;
        // Restarts the 5–7 loop when nothing is running or a left-walk frame (below 5) is showing,
        // which switches facing without resetting a right walk already underway.
        if (!this.isAnimationRunning() || (this.isAnimationRunning() && this.getCurrentTileIndex() < 5)) {
            this.animate(frameDuration, 5, 7, true);
        }
    }

    /**
     * Runs once, guarded by canDie. A positive directionSign flings the enemy right, anything else
     * flings it left. Tile 3 follows the left-walk frames (0–2) and tile 4 the others.
     */
    public void die(float directionSign) {
        if (canDie) {
            canDie = false;
            defeated = true;
            float directionMultiplier = directionSign > 0 ? 1f : -1f;

            // A worked case: dying on frame 1 shows tile 3, while dying on frame 6 shows tile 4.
            if (getCurrentTileIndex() < 3) {
                setCurrentTileIndex(3);
            } else {
                setCurrentTileIndex(4);
            }

            canMove = false;

            float originalX = getX();
            float originalY = getY();
            float offsetX = 200f * directionMultiplier;
            float offsetY = 100f;
            float endX = originalX + offsetX;
            float endY = originalY + offsetY;

            // Moves up 200 sideways and 100 up in 0.3 s, then 20 and 20 more in 0.1 s, then falls
            // to y = -60 at 220 past the first stop in 0.6 s; the three moves total 1 s, the
            // length of the 720-degree spin.
            MoveModifier moveUp = new MoveModifier(0.3f, originalX, originalY, endX, endY);
            float secondMoveX = endX + directionMultiplier * 20f;
            float secondMoveY = endY + 20f;
            MoveModifier moveDown = new MoveModifier(0.1f, endX, endY, secondMoveX, secondMoveY);
            float fallY = -60f;
            float fallX = endX + directionMultiplier * 220f;
            MoveModifier fall = new MoveModifier(0.6f, secondMoveX, secondMoveY, fallX, fallY);

            if (getRotation() % 360f == 0f) {
                registerEntityModifier(directionMultiplier == 1f ? new RotationModifier(1f, 0, 720f) : new RotationModifier(1f, 720f, 0));
            }

            // The sprite is hidden, not detached, once the sequence finishes.
            SequenceEntityModifier seq = new SequenceEntityModifier(moveUp, moveDown, fall) {
                protected void hide(final IEntity pItem) {
                    setVisible(false);
                }

                @Override
                protected void onModifierFinished(IEntity pItem) {
                    hide(pItem);
                }
            };
            seq.setAutoUnregisterWhenFinished(true);
            registerEntityModifier(seq);
            // Controlla se tutti i nemici sono stati sconfitti
            GameScene.getInstance().checkEnemiesCleared(true);
        }
    }

    public void moveLeft() {
        direction = "left";
        this.body.setLinearVelocity(-speed, this.body.getLinearVelocity().y);
        long[] frameDuration = new long[3];
        frameDuration[0] = 125;
        frameDuration[1] = 125;
        frameDuration[2] = 125;
        // Restarts the 0–2 loop only when nothing is running or a frame above 2 is showing.
        if (!this.isAnimationRunning() || (this.isAnimationRunning() && this.getCurrentTileIndex() > 2)) {
            this.animate(frameDuration, 0, 2, true);
        }
    }

    public void stopMoving() {
        // Keeps the vertical velocity and stops the animation on its current frame.
        this.body.setLinearVelocity(0, this.body.getLinearVelocity().y);
        this.stopAnimation();
    }

    public Body getBody() {
        return body;
    }

    public void takeDamage() {
        if (healthBar != null) {
            healthBar.setSize(healthBar.getWidth() - damage, healthBar.getHeight());
        }
        // Each hit takes 100 off the 1000-wide bar, so ten hits empty it. Before the bar exists,
        // hits only stun. Every hit starts its own 2 s timer, and the first to fire re-enables
        // movement unless the enemy has been defeated by then. Resetting state to 0 makes the
        // enemy re-engage once the stun ends.
        if (getCurrentTileIndex() < 3) {
            this.stopAnimation(3);
            stopMoving();
            canMove = false;
            state = 0;
            registerUpdateHandler(new TimerHandler(2.0f, new ITimerCallback() {
                @Override
                public void onTimePassed(final TimerHandler pTimerHandler) {
                    if (!defeated) {
                        canMove = true;
                    }
                    unregisterUpdateHandler(pTimerHandler);
                }
            }));
        } else {
            this.stopAnimation(4);
            stopMoving();
            state = 0;
            canMove = false;
            registerUpdateHandler(new TimerHandler(2.0f, new ITimerCallback() {
                @Override
                public void onTimePassed(final TimerHandler pTimerHandler) {
                    if (!defeated) {
                        canMove = true;
                    }
                    unregisterUpdateHandler(pTimerHandler);
                }
            }));
        }

    }

    public boolean isDefeated() {
        return defeated;
    }

    @Override
    protected void onManagedUpdate(float pSecondsElapsed) {
        // Polled every frame until the game starts, then left alone.
        if (!attivo) {
            attivo = GameScene.getInstance().isGameStarted();
        }
        // Runs on every frame once the bar is empty: die acts only the first time, but the y
        // position is forced to -400 each frame.
        if (healthBar != null && healthBar.getWidth() <= 0) {
            this.body.setActive(false);
            die(1f);
            setPosition(getX(), -400f);
        }
        // Resolved lazily, since the player may not exist when the enemy is built.
        if (player == null) {
            player = GameScene.getInstance().getPlayer();
        }
        if (player != null) {
            // Checked every frame, so the player is hurt repeatedly while overlapping.
            if (player.collidesWith(this)) {
                player.onHurt();
            }
            // With the enemy at x = 5000, any player x from 3000 upward triggers engagement,
            // provided the enemy is not stunned and the game has started.
            if (player.getX() >= this.getX() - 2000 && state == 0 && canMove && attivo) {
                // Only the first engagement swaps the music, tints the background and creates the
                // bar, because healthBar is never reset to null.
                if (healthBar == null) {
                    if (GameContext.getInstance().levelMusic != null && !GameContext.getInstance().levelMusic.isReleased()) {
                        GameContext.getInstance().levelMusic.pause();
                        GameContext.getInstance().levelMusic.seekTo(0);
                    }
                    if (GameContext.getInstance().battleMusic != null && !GameContext.getInstance().battleMusic.isReleased() && !GameContext.getInstance().battleMusic.isPlaying()) {
                        GameContext.getInstance().battleMusic.play();
                        GameContext.getInstance().battleMusic.setLooping(true);
                    }
                    GameScene.getInstance().getBackgroundSprite().getSprite().setColor(new Color(1, 0.47058824f, 0.47058824f));
                    healthBar = new Rectangle(3260, 1940, 1000, 40, vertexManager);
                    healthBar.setColor(Color.BLACK);
                    hud.attachChild(healthBar);
                }
                // State 1 stops this block from repeating until takeDamage sets 0 again.
                state = 1;
                moveLeft();
            }
            if (state == 1 && attivo) {
                // Direction is re-chosen at most once per 3 s; equal x values send the enemy left.
                if (pronto) {
                    pronto = false;
                    resetReadyAfterDelay();
                    if (player.getX() <= this.getX()) {
                        moveLeft();
                    } else {
                        moveRight();
                    }
                }
            }
        }
        // Animations and modifiers advance after this frame's logic has run.
        super.onManagedUpdate(pSecondsElapsed);
    }

}
