/*
 * Drives a kinematic Box2D enemy sprite that stays idle until the game has started and the player
 * is no more than 2000 units to its left. On its first engagement it switches to battle music,
 * tints the background and attaches a HUD health bar. While chasing, it re-picks its walking
 * direction at most every 3 s and fires a bullet at most every 1.5 s. takeDamage shrinks the bar
 * and stuns it, and once the bar's width reaches zero, onManagedUpdate calls die. The flags state,
 * pronto, canShoot, canApproach and defeated are shared between the per-frame update and the
 * one-shot timers that reset them.
 */
package it.melmerel.stickmangolostcolors.enemy;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;

import java.util.Random;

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
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.physics.box2d.PhysicsConnector;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.adt.color.Color;

import it.melmerel.stickmangolostcolors.manager.GameContext;
import it.melmerel.stickmangolostcolors.scene.GameScene;

public class ShootingEnemy extends AnimatedSprite {

    private Body body;
    private String direction = "left";
    private final float speed = 20f;

    private BaseCharacter player = null;
    /**
     * Only the engage block in onManagedUpdate sets 1, and takeDamage puts it back to 0 so the
     * enemy must re-engage after a stun.
     */
    private int state = 0; // 0: camminando, 1: inseguimento

    private boolean pronto = true; // Per limitare la frequenza dei cambi di direzione
    /**
     * Cleared when a bullet is fired and set again by a 1.5 s timer, unless the enemy has been
     * defeated by then.
     */
    private boolean canShoot = true;
    /**
     * Gates the engage block; takeDamage clears it for the stun and die clears it for good.
     */
    private boolean canApproach = true;
    /**
     * Stays null until the first engagement; its current width is the enemy's remaining health.
     */
    private Rectangle healthBar;
    private int damage = 100;

    private HUD hud;
    private Camera camera;
    /**
     * defeated is set only inside die, and canDie makes die's body run once; activated latches
     * true the first frame the scene reports the game as started.
     */
    private boolean defeated;
    private boolean canDie;
    private boolean activated;
    private PhysicsWorld physicsWorld;
    private VertexBufferObjectManager vertexManager;

    public ShootingEnemy(float spawnX, float spawnY, VertexBufferObjectManager vbo, Camera camera, PhysicsWorld physicsWorld, HUD hud) {
        super(spawnX, spawnY, GameContext.getInstance().shootingEnemyTextureRegion, vbo);
        this.setScale(2f);
        this.initPhysics(camera, physicsWorld);
        this.hud = hud;
        this.vertexManager = vbo;
        defeated = false;
        canDie = true;
        activated = false;
        this.camera = camera;
        this.physicsWorld = physicsWorld;
    }

    /**
     * Each vertex constant is scaled by the sprite size divided by 32, so a 64-wide sprite gives w
     * = 2 and a left edge at -0.41406 * 2 = -0.828; the four corners form a quad with a shared
     * bottom, a shared top and a shared left edge.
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
        // A kinematic body ignores gravity and forces, so movement comes only from the velocities
        // set in moveLeft, moveRight and stopMoving.
        this.body = createBody(physicsWorld, this, BodyDef.BodyType.KinematicBody, PhysicsFactory.createFixtureDef(0, 0.5f, 0.0f));
        this.body.setFixedRotation(true);
        // The connector copies position but not rotation from the body, which leaves the sprite
        // free for the RotationModifier that die registers.
        physicsWorld.registerPhysicsConnector(new PhysicsConnector(this, this.body, true, false) {
            @Override
            public void onUpdate(float pSecondsElapsed) {
                super.onUpdate(pSecondsElapsed);
                // Advances the camera by a fixed 0.1 s on each connector update, whatever time
                // actually elapsed.
                camera.onUpdate(0.1f);
            }
        });
    }

    private void resetReadyAfterDelay() {
        // One-shot timer: it removes itself after firing, so each call re-enables direction
        // changes once, 3 s later.
        registerUpdateHandler(new TimerHandler(3.0f, new ITimerCallback() {
            @Override
            public void onTimePassed(TimerHandler timerHandler) {
                pronto = true;
                unregisterUpdateHandler(timerHandler);
            }
        }));
    }

    private void resetCanShootAfterDelay() {
        registerUpdateHandler(new TimerHandler(1.5f, new ITimerCallback() {
            @Override
            public void onTimePassed(TimerHandler timerHandler) {
                if (!defeated) {
                    canShoot = true;
                }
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
        if (!this.isAnimationRunning() || (this.isAnimationRunning() && this.getCurrentTileIndex() < 5)) {
            this.animate(frameDuration, 0, 2, true);
        }
    }

    public void die(float directionSign) {
        if (canDie) {
            canDie = false;
            defeated = true;
            // Any non-positive sign, zero included, flings the enemy to the left.
            float directionMultiplier = directionSign > 0 ? 1f : -1f;

            setCurrentTileIndex(3);

            canApproach = false;

            // Worked path for a start at (1000, 200) flung right: up to (1200, 300) in 0.3 s, on
            // to (1220, 320) in 0.1 s, then a fall to (1420, -60) in 0.6 s, which matches the 1 s
            // spin.
            float originalX = getX();
            float originalY = getY();
            float offsetX = 200f * directionMultiplier;
            float offsetY = 100f;
            float endX = originalX + offsetX;
            float endY = originalY + offsetY;

            MoveModifier moveUp = new MoveModifier(0.3f, originalX, originalY, endX, endY);
            float secondMoveX = endX + directionMultiplier * 20f;
            float secondMoveY = endY + 20f;
            MoveModifier moveDown = new MoveModifier(0.1f, endX, endY, secondMoveX, secondMoveY);
            float fallY = -60f;
            float fallX = endX + directionMultiplier * 220f;
            MoveModifier fall = new MoveModifier(0.6f, secondMoveX, secondMoveY, fallX, fallY);

            // Spins twice only when the sprite sits at a multiple of 360 degrees, so a second spin
            // is never stacked on one already running.
            if (getRotation() % 360f == 0f) {
                registerEntityModifier(directionMultiplier == 1f ? new RotationModifier(1f, 0, 720f) : new RotationModifier(1f, 720f, 0));
            }

            // When the three moves finish, the sprite is hidden rather than detached.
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

    public void fireBullet(float directionSign, float startX, float startY) {
        // The bullet spawns 300 units behind or ahead of the given x, depending on the sign, and
        // 350 units above the given y.
        final Sprite bullet = new Sprite(directionSign < 0 ? startX - 300 : startX + 300, startY + 350, GameContext.getInstance().enemyBulletTextureRegion, this.getVertexBufferObjectManager()) {
            @Override
            protected void onManagedUpdate(float pSecondsElapsed) {
                super.onManagedUpdate(pSecondsElapsed);
            }

            @Override
            protected void preDraw(GLState pGLState, Camera pCamera) {
                super.preDraw(pGLState, pCamera);
                pGLState.enableDither();
            }
        };
        bullet.setScale(2f);

        // A dynamic box body with zero density, elasticity and friction, tagged with a string in
        // its user data.
        final Body bulletBody = PhysicsFactory.createBoxBody(physicsWorld, bullet, BodyDef.BodyType.DynamicBody, PhysicsFactory.createFixtureDef(0.0f, 0, 0));
        bulletBody.setUserData("enembullet");
        bulletBody.setFixedRotation(true);

        physicsWorld.registerPhysicsConnector(new PhysicsConnector(bullet, bulletBody, true, false) {
            @Override
            public void onUpdate(float pSecondsElapsed) {
                super.onUpdate(pSecondsElapsed);
                // Once something deactivates the bullet's body, the sprite is hidden on the next
                // physics update.
                if (!bulletBody.isActive()) {
                    bullet.setVisible(false);
                }
                camera.onUpdate(0.1f);
            }
        });

        // Flips the sprite to face left when it is fired leftward.
        if (directionSign < 0) {
            bullet.setRotation(180f);
        }

        Random rand = new Random();
        // nextInt(40) yields 0 to 39, so horizontal speed is 10 to 49 in the firing direction,
        // with a constant vertical speed of 10.
        bulletBody.setLinearVelocity(directionSign < 0 ? (-rand.nextInt(40)) - 10 : rand.nextInt(40) + 10, 10);

        // The bullet is attached to the scene, not to the enemy, so it keeps flying after the
        // enemy is hidden.
        GameScene.getInstance().attachChild(bullet);
    }

    public void moveLeft() {
        direction = "left";
        this.body.setLinearVelocity(-speed, this.body.getLinearVelocity().y);
        long[] frameDuration = new long[3];
        frameDuration[0] = 125;
        frameDuration[1] = 125;
        frameDuration[2] = 125;
        // Restarts the 0–2 walk loop (125 ms per frame) only when nothing is running or a frame
        // above 2 is showing, so repeated calls don't reset a loop already in progress.
        if (!this.isAnimationRunning() || (this.isAnimationRunning() && this.getCurrentTileIndex() > 2)) {
            this.animate(frameDuration, 0, 2, true);
        }
    }

    public void stopMoving() {
        // Only the horizontal velocity is zeroed; the vertical component is kept.
        this.body.setLinearVelocity(0, this.body.getLinearVelocity().y);
        this.stopAnimation();
    }

    public Body getBody() {
        return body;
    }

    public void takeDamage() {
        if (healthBar != null) {
            // The bar starts 1000 wide and loses 100 per hit, so the tenth hit brings it to 0, and
            // the next frame's check in onManagedUpdate kills the enemy.
            healthBar.setSize(healthBar.getWidth() - damage, healthBar.getHeight());
        }

        // The stun lasts 1.5 s and always shows tile 3. Setting state to 0 also stops shooting and
        // direction changes until the stun ends and the approach block sets state back to 1. A
        // stun that ends after the enemy has been defeated leaves it unable to approach.
        this.stopAnimation(3);
        stopMoving();
        canApproach = false;
        state = 0;
        registerUpdateHandler(new TimerHandler(1.5f, new ITimerCallback() {
            @Override
            public void onTimePassed(final TimerHandler pTimerHandler) {
                if (!defeated) {
                    canApproach = true;
                }
                unregisterUpdateHandler(pTimerHandler);
            }
        }));
    }

    public boolean isDefeated() {
        return defeated;
    }

    @Override
    protected void onManagedUpdate(float pSecondsElapsed) {
        if (!activated) {
            // Polled each frame until the scene reports the game as started; after that it is
            // never re-read.
            activated = GameScene.getInstance().isGameStarted();
        }
        // This check repeats every frame once the bar is empty; die runs only once because of
        // canDie, but the sprite is pushed to y = -400 on each frame.
        if (healthBar != null && healthBar.getWidth() <= 0) {
            this.body.setActive(false);
            die(1f);
            setPosition(getX(), -400f);
        }
        if (player == null) {
            // Looked up lazily because the player may not exist yet when this enemy is built.
            player = GameScene.getInstance().getPlayer();
        }
        if (player != null) {
            // Tested every frame, so a lasting overlap calls onHurt repeatedly.
            if (player.collidesWith(this)) {
                player.onHurt();
            }
            // Engages when the player's x is at least the enemy's x minus 2000. For an enemy at
            // 5000, that means any x from 3000 up, including positions to its right.
            if (player.getX() >= this.getX() - 2000 && state == 0 && canApproach && activated) {
                // The music switch, background tint and health bar happen only on the first
                // engagement, because healthBar stays non-null afterwards.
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
                // Setting state 1 keeps this block from running again until a stun resets it.
                state = 1;
                moveLeft();
            }
            if (state == 1 && activated) {
                // The pronto flag limits direction changes to one per 3 s timer; a player at the
                // same x counts as being on the left.
                if (pronto) {
                    pronto = false;
                    resetReadyAfterDelay();
                    if (player.getX() <= this.getX()) {
                        moveLeft();
                    } else {
                        moveRight();
                    }
                }
                // Aims at the player's side at fire time, with the same equal-x case treated as
                // the right; the bullet position is derived from the enemy's own coordinates.
                if (canShoot) {
                    canShoot = false;
                    float directionSign = (player.getX() < this.getX()) ? -1 : 1;
                    fireBullet(directionSign, this.getX(), this.getY());
                    resetCanShootAfterDelay();
                }
            }
        }
        // The superclass update runs last, so it advances animations and modifiers after this
        // frame's decisions.
        super.onManagedUpdate(pSecondsElapsed);
    }

}
