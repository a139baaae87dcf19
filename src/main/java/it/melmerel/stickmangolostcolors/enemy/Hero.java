package it.melmerel.stickmangolostcolors.enemy;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;

import java.util.Random;

import it.melmerel.stickmangolostcolors.manager.GameContext;
import it.melmerel.stickmangolostcolors.scene.GameScene;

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

/**
 * Boss enemy. Once the game has started and the player comes within range, it shows a
 * health bar on the HUD, switches the music and starts walking toward the player.
 * Landing on it from above shrinks the health bar; any other contact makes the player fall.
 * When the bar is empty it jumps off the screen.
 */
public class Hero extends AnimatedSprite {
    /**
     * Dynamic physics body. The sprite takes its position from this body, but not its rotation.
     */
    private Body body;

    // HUD health bar (shown when player is close)
    private Rectangle healthBar;

    // horizontal speed
    private final float speed = 20f;
    // direction for animation handling: "left" or "right"
    private String facing = "left";

    // target (player) reference
    private BaseCharacter target = null;

    // controls lifecycle
    private int phase = 0; // 0 waiting, 1 hunting
    /**
     * Cleared at each hunting tick and set again 3 s later by scheduleReady, so the walking
     * direction is re-chosen at most every 3 s.
     */
    private boolean ready = true; // cooldown between ticks

    /**
     * Subtracted from the 1000 px health bar on each stomp that lands while the boss can move, so
     * ten such stomps empty it (1000 - 10 * 100 = 0).
     */
    private int damage = 100;
    private boolean canMove;

    // HUD reference for the health bar
    private HUD hud;
    private VertexBufferObjectManager bufferManager;
    /**
     * Consumed by dashAway, which therefore runs its exit jump only once even though
     * onManagedUpdate calls it every frame once the bar is empty. A stun timer firing after that
     * leaves the boss unable to move.
     */
    private boolean pending;
    /**
     * Latches to true the first time the scene reports the game started and is never cleared.
     */
    private boolean started;

    public Hero(float xPos, float yPos, VertexBufferObjectManager vbo, Camera camera, PhysicsWorld physicsWorld, HUD hud) {
        super(xPos, yPos, GameContext.getInstance().bossRegion, vbo);

        canMove = true;

        this.initPhysics(camera, physicsWorld);

        this.hud = hud;
        this.bufferManager = vbo;

        this.pending = true;
        this.started = false;
    }

    /**
     * Polygon vertices are fractions of the sprite size converted at 32 px per metre. For example,
     * a 256 px wide sprite is 8 m wide, so the box spans x from -0.41406 * 8 = -3.31 m to 0.32812
     * * 8 = 2.62 m, off-centre toward the left.
     */
    private static Body createBody(final PhysicsWorld physicsWorld, final Shape pShape, final BodyDef.BodyType pBodyType, final FixtureDef pFixtureDef) {
        final float pixelToMeterRatio = 32f;

        final float entityWidth = pShape.getWidth()/pixelToMeterRatio;
        final float entityHeight = pShape.getHeight()/pixelToMeterRatio;

        return PhysicsFactory.createPolygonBody(physicsWorld, pShape, new Vector2[]{
                new Vector2(-0.41406f * entityWidth, -0.49219f * entityHeight),
                new Vector2(0.32812f * entityWidth, -0.49219f * entityHeight),
                new Vector2(0.32031f * entityWidth, 0.42969f * entityHeight),
                new Vector2(-0.41406f * entityWidth, 0.42969f * entityHeight),
        }, pBodyType, pFixtureDef);
    }

    private void initPhysics(final Camera camera, final PhysicsWorld physicsWorld) {
        // Fixture arguments are density 0, elasticity 0.5 and friction 0, so the boss bounces a
        // little and slides along surfaces.
        this.body = createBody(physicsWorld, this, BodyDef.BodyType.DynamicBody, PhysicsFactory.createFixtureDef(0, 0.5f, 0));
        // Fixed rotation keeps the body upright. The connector below does not copy rotation, so
        // the spin in dashAway is purely visual.
        this.body.setFixedRotation(true);

        physicsWorld.registerPhysicsConnector(new PhysicsConnector(this, this.body, true, false) {
            @Override
            public void onUpdate(float pSecondsElapsed) {
                super.onUpdate(pSecondsElapsed);

                // Pushes the camera forward by a fixed 0.1 s on every physics step, whatever time
                // has actually elapsed.
                camera.onUpdate(0.1f);
            }
        });
    }

    /**
     * One-shot timer: it unregisters itself after firing, and each hunting tick registers a fresh
     * one.
     */
    private void scheduleReady() {
        this.registerUpdateHandler(new TimerHandler(3f, new ITimerCallback() {
            @Override
            public void onTimePassed(TimerHandler pTimerHandler) {
                ready = true;
                unregisterUpdateHandler(pTimerHandler);
            }
        }));
    }


    /**
     * Runs once, because the caller only invokes it while healthBar is null. The level track is
     * paused and rewound to the start, and the boss track is only started if it is not already
     * playing.
     */
    private void showHealthBar() {
        // switch from the level music to the boss theme
        if (GameContext.getInstance().levelMusic != null && !GameContext.getInstance().levelMusic.isReleased()) {
            GameContext.getInstance().levelMusic.pause();
            GameContext.getInstance().levelMusic.seekTo(0);
        }
        if (GameContext.getInstance().bossMusic != null && !GameContext.getInstance().bossMusic.isReleased() && !GameContext.getInstance().bossMusic.isPlaying()) {
            GameContext.getInstance().bossMusic.play();
            GameContext.getInstance().bossMusic.setLooping(true);
        }
        // change background color to red
        GameScene.getInstance().getBackgroundSprite().getSprite().setColor(new Color(1,0.47058824f,0.47058824f));

        // create and attach health bar rectangle
        this.healthBar = new Rectangle(3260, 1582f + 358, 1000, 40, this.bufferManager);
        // The bar's width doubles as the boss health: 1000 px full, 0 or less means defeated.
        this.healthBar.setColor(Color.BLACK);

        this.hud.attachChild(healthBar);
    }


    public void moveRight() {
        this.facing = "right";
        this.body.setLinearVelocity(speed, this.body.getLinearVelocity().y);
        long[] frameDurations = new long[]{125, 125, 125};

        // Restart the cycle only when it is stopped or showing a frame below 5, so repeated calls
        // do not keep resetting it to frame 5.
        if ((!this.isAnimationRunning() || (this.isAnimationRunning() && this.getCurrentTileIndex() < 5))) {
            this.animate(frameDurations, 5,7, true);
            return;
        }
    }
    /**
     * A direction of 0 or less jumps left. Worked path for side 1 from (x, y): to (x+200, y+100)
     * in 0.3 s, then (x+220, y+120) in 0.1 s, then (x+420, -60) in 0.6 s. The total of 1 s matches
     * the two-turn spin, and the boss is hidden at the end.
     */
    public void dashAway(float direction) {
        if (this.pending) this.pending = false; else return;
        float side = (direction > 0) ? 1 : -1;

        // Frames below 3 belong to the left walk, so show stunned frame 3; otherwise show frame 4.
        this.setCurrentTileIndex(this.getCurrentTileIndex() < 3 ? 3 : 4);
        this.canMove = false;

        final float startX = this.getX();
        final float startY = this.getY();
        final float upX = startX + (side * 200);
        final float upY = startY + 100;
        final float downX = upX + (side * 20);
        final float downY = upY + 20;

        final MoveModifier modJumpUp = new MoveModifier(0.3f,
                startX, startY,
                upX,
                upY
        );

        final MoveModifier modJumpDown = new MoveModifier(0.1f,
                upX, upY,
                downX,
                downY
        );

        final MoveModifier modFall = new MoveModifier(0.6f,
                downX, downY,
                upX + (side * 220),
                -60
        );

        // Only start a spin from a whole-turn angle, so a spin already in progress is not stacked
        // with a second one.
        if (this.getRotation() % 360 == 0f) {
            this.registerEntityModifier((side == 1) ? new RotationModifier(1f, 0, 360 * 2) : new RotationModifier(1f, 2 * 360, 0));
        }

        SequenceEntityModifier jumpSeq = new SequenceEntityModifier(modJumpUp, modJumpDown, modFall) {
            protected void hide(IEntity pItem) {
                Hero.this.setVisible(false);
            }

            @Override
            protected void onModifierFinished(Object pItem) {
                hide((IEntity) pItem);
            }
        };

        jumpSeq.setAutoUnregisterWhenFinished(true);
        this.registerEntityModifier(jumpSeq);

        GameScene.getInstance().checkEnemiesCleared(true);
    }

    public void moveLeft() {
        this.facing = "left";
        this.body.setLinearVelocity(-speed, this.body.getLinearVelocity().y);
        long[] frameDurations = new long[]{125, 125, 125};

        // Frames 0 to 2 are the left walk; restart when stopped or when a later frame is showing.
        if (!this.isAnimationRunning() || (this.isAnimationRunning() && this.getCurrentTileIndex() > 2)) {
            this.animate(frameDurations, 0,2, true);
            return;
        }
    }

    public void stop() {
        this.body.setLinearVelocity(0f, this.body.getLinearVelocity().y);
        this.stopAnimation();
    }

    public Body getBody() {
        return this.body;
    }

    @Override
    protected void onManagedUpdate(final float pSecondsElapsed) {
        // The boss stays idle until the scene reports the game has started.
        if (!this.started) this.started = GameScene.getInstance().isGameStarted();
        // once the boss has dropped below the screen its health bar is emptied
        if (this.getY() < -20f) {
            if (this.healthBar != null)
                this.healthBar.setWidth(0);
        }

        if (this.healthBar != null && this.healthBar.getWidth() <= 0) {
            // The inactive body stops colliding and stops being moved by physics while the exit
            // jump plays.
            this.body.setActive(false);
            this.dashAway(1);
            this.setPosition(this.getX(), -400f);
        }

        // find target if not set yet (one time)
        if (this.target == null) {
            // Looked up lazily and retried every frame until the scene has a player.
            this.target = GameScene.getInstance().getPlayer();
        }

        if (this.target != null) {
            // check collision with the player
            if (this.target.collidesWith(this)) {
                // player landed on the boss from above

                 if (this.target.getY() >= this.getY() + 250) {
                    // bounce the player up and give them a random horizontal push
                    Random r = new Random();
                    // nextInt() % 2 is 0, 1 or -1, and only 0 pushes left, so each side is chosen
                    // about half the time.
                    float horiz = (r.nextInt() % 2 == 0) ? -40f : 40f;
                    this.target.getBody().setLinearVelocity(horiz, 20f);

                    // A stomp stuns the boss, so only the first of the frames the player still
                    // overlaps it while bouncing off costs health.
                    if (this.canMove) {
                        // reduce HUD health bar by 10% (absolute width)
                        float w = this.healthBar.getWidth();
                        this.healthBar.setSize(w - damage, this.healthBar.getHeight());

                        // Either branch stuns the boss for 2 s. Setting phase 0 and canMove false
                        // stops hunting until the timer re-enables movement, and the range check
                        // below then restarts it. Once the exit jump has begun the timer leaves
                        // movement off.
                        if (this.getCurrentTileIndex() < 3) {
                            this.stopAnimation(3);
                            this.stop();

                            this.canMove = false;
                            this.phase = 0;

                            TimerHandler delayHandler = new TimerHandler(2f, new ITimerCallback() {
                                @Override
                                public void onTimePassed(TimerHandler pTimerHandler) {
                                    if (pending) canMove = true;
                                    unregisterUpdateHandler(pTimerHandler);
                                }
                            });

                            this.registerUpdateHandler(delayHandler);
                        } else {
                            this.stopAnimation(4);
                            this.stop();

                            this.phase = 0;
                            this.canMove = false;

                            TimerHandler delayHandler = new TimerHandler(2f, new ITimerCallback() {
                                @Override
                                public void onTimePassed(TimerHandler pTimerHandler) {
                                    if (pending) canMove = true;
                                    unregisterUpdateHandler(pTimerHandler);
                                }
                            });

                            this.registerUpdateHandler(delayHandler);
                        }
                    }
                } else if (this.target.getBody().isActive()) {
                    // any other contact makes the player fall
                    this.target.onHurt();
                }
            }


            // Starts hunting when the player is anywhere right of, or less than 2000 units left
            // of, the boss. This also resumes hunting after a stun.
            if (this.target.getX() >= this.getX() - 2000f && this.phase == 0 && this.canMove && this.started) {
                if (this.healthBar == null) this.showHealthBar();
                this.phase = 1;

                this.moveLeft();
            }

            // phase 1: hunting — simple behavior, move toward player with cooldown
            if (this.phase == 1 && this.started) {
                // timer cooldown
                if (!this.ready) {
                    // while waiting, keep the current velocity
                    super.onManagedUpdate(pSecondsElapsed);
                    return;
                }

                // it's time to tick: set cooldown and perform movement/state-change
                this.ready = false;
                // Direction is re-evaluated only on these ticks, every 3 s.
                scheduleReady();

                // choose movement direction based on relative x to player
                if (this.target.getX() <= this.getX()) {
                    // player is left -> walk left
                    this.moveLeft();
                } else {
                    // player is right -> walk right
                    this.moveRight();
                }
            }
        }

        super.onManagedUpdate(pSecondsElapsed);
    }

}
