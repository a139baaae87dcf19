/*
 * Drives the player sprite through a dynamic Box2D body. Movement methods set the body's
 * horizontal velocity and pick walk frames, and jump sets vertical velocity. The tile sheet is
 * split by facing: right-facing frames are 0–9 and left-facing frames are 10–19. The jump methods
 * share two counters: refillJumps banks charges and resets the air count, and jump spends them. A
 * physics connector keeps the camera updated and calls onHurt whenever the body sits at or below
 * -20 m.
 */
package it.melmerel.stickmangolostcolors.enemy;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;

import it.melmerel.stickmangolostcolors.manager.GameContext;

import org.andengine.audio.music.Music;
import org.andengine.engine.camera.Camera;
import org.andengine.engine.camera.hud.HUD;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.modifier.RotationModifier;
import org.andengine.entity.shape.Shape;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.extension.physics.box2d.PhysicsConnector;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * Player character backed by a dynamic physics body. The camera chases it, and subclasses decide
 * what happens in onHurt.
 */
public abstract class BaseCharacter extends AnimatedSprite {
    private Body body;

    /**
     * Charges banked by refillJumps, capped at 3; each jump spends one if any are left.
     */
    private int jumpCharges;
    /**
     * Jumps since the last refillJumps: 1 after the first jump, 2 after the air jump.
     */
    private int airJump;
    /**
     * Right-facing tiles are 0–9 and left-facing tiles are 10–19, so each left frame is its right
     * frame plus 10.
     */
    private int facingRight; // 0 left, 1 right
    /**
     * Only variant 2 gets the looping two-frame idle animation.
     */
    private int variant;

    /**
     * Taken once from GameContext; a null or released track just skips the sound.
     */
    private Music jumpSound;


    public BaseCharacter(float xPos, float yPos, VertexBufferObjectManager vbo, Camera camera, PhysicsWorld physicsWorld, ITiledTextureRegion textureRegion, HUD hud, int variant) {
        super(xPos, yPos, textureRegion, vbo);

        // With zero charges and airJump 0, jump returns at once, so refillJumps must run at least
        // once before the first jump.
        this.jumpCharges = 0;
        this.airJump = 0;

        this.initPhysics(camera, physicsWorld);
        // The body already exists here, and the connector's camera.onUpdate keeps the view on this
        // sprite on each physics step.
        camera.setChaseEntity(this);

        this.facingRight = 1;
        this.variant = variant;
        
        this.jumpSound = GameContext.getInstance().jumpSound;
    }

    private static Body createBody(final PhysicsWorld physicsWorld, final Shape pShape, final BodyDef.BodyType pBodyType, final FixtureDef pFixtureDef) {
        // Box2D works in metres: a 90 px wide sprite is 90 / 32 = 2.8125 m, so its left hull edge
        // is -0.27778 * 2.8125 ≈ -0.781 m.
        final float pixelToMeterRatio = 32f;

        final float entityWidth = pShape.getWidth()/pixelToMeterRatio;
        final float entityHeight = pShape.getHeight()/pixelToMeterRatio;

        // Vertices are fractions of the sprite size, so the hitbox scales with the texture and
        // spans only -0.278 to 0.178 of its width.
        return PhysicsFactory.createPolygonBody(physicsWorld, pShape, new Vector2[]{
                new Vector2(-0.27778f * entityWidth, -0.41361f * entityHeight),
                new Vector2(-0.20000f * entityWidth, -0.45026f * entityHeight),
                new Vector2(0.09444f * entityWidth, -0.45026f * entityHeight),
                new Vector2(0.17778f * entityWidth, -0.42932f * entityHeight),
                new Vector2(0.17778f * entityWidth, 0.28272f * entityHeight),
                new Vector2(-0.27778f * entityWidth, 0.28272f * entityHeight),
        }, pBodyType, pFixtureDef);
    }

    private void initPhysics(final Camera camera, final PhysicsWorld physicsWorld) {
        // Density, elasticity and friction are all zero.
        this.body = createBody(physicsWorld, this, BodyDef.BodyType.DynamicBody, PhysicsFactory.createFixtureDef(0, 0, 0));
        // Contact code can identify the player body by this string.
        this.body.setUserData("player");
        this.body.setFixedRotation(true);

        // Fixed rotation stops collisions from turning the body. The connector copies position
        // only, so the spin modifier in jump can rotate the sprite without the body resetting it.
        physicsWorld.registerPhysicsConnector(new PhysicsConnector(this, this.body, true, false) {
            @Override
            public void onUpdate(float pSecondsElapsed) {
                super.onUpdate(pSecondsElapsed);

                camera.onUpdate(0.1f);

                // Checked on every physics step, so onHurt is called repeatedly while the body
                // stays at or below -20 m (-640 px at 32 px per metre).
                if (BaseCharacter.this.body.getPosition().y <= -20f) {
                    BaseCharacter.this.onHurt();
                }
            }
        });
    }

    public void jump() {
        // With no charges, only the second jump (airJump == 1) gets through; the first jump after
        // a refill needs a charge.
        if (jumpCharges < 1 && this.airJump == 0) return;
        if (jumpCharges < 1 && this.airJump > 1) return;

        this.useJump();

        if (this.jumpSound != null && !this.jumpSound.isReleased()) this.jumpSound.play();

        // Tile 4 or 14 is the airborne pose for the current facing.
        this.stopAnimation(this.facingRight == 1 ? 4 : 14);
        this.airJump++;

        // Only the first and second jumps since a refill set an upward speed, 30 and then 34, and
        // both keep the horizontal speed.
        if (this.airJump == 1) {
            this.body.setLinearVelocity(new Vector2(this.body.getLinearVelocity().x, 30));
        } else if (this.airJump == 2) {
            this.body.setLinearVelocity(new Vector2(this.body.getLinearVelocity().x, 34));
            // The double spin starts only when the sprite is at a whole turn, so it is not started
            // while already mid-rotation.
            if (this.getRotation() % 360 == 0f) {
                this.registerEntityModifier((this.facingRight == 1) ? new RotationModifier(1f, 0, 360 * 2) : new RotationModifier(1f, 2 * 360, 0));
            }
        }

        // After 0.8 s the handler removes itself. If no walk animation was started meanwhile, it
        // drops back to the standing frame, 0 or 10.
        TimerHandler flipHandler = new TimerHandler(0.8f, new ITimerCallback() {
            @Override
            public void onTimePassed(final TimerHandler pTimerHandler) {
                BaseCharacter.this.unregisterUpdateHandler(pTimerHandler);
                if (!BaseCharacter.this.isAnimationRunning()) {
                    BaseCharacter.this.stopAnimation(BaseCharacter.this.facingRight == 1 ? 0 : 10);
                    return;
                }
            }
        });
        this.registerUpdateHandler(flipHandler);
    }

    public void moveRight() {
        this.facingRight = 1;

        this.body.setLinearVelocity(25, this.body.getLinearVelocity().y);
        long[] frameDurations = new long[]{60, 60, 60, 60, 60, 60, 60, 60};

        // The walk is restarted only when frames 2–9 are not already playing, so calling this
        // every frame does not keep resetting the walk to its first frame.
        if (!this.isAnimationRunning() || this.getCurrentTileIndex() > 9 || this.getCurrentTileIndex() < 2) {
            this.animate(frameDurations, 2, 9, true);
            return;
        }
    }

    public void moveLeft() {
        this.facingRight = 0;
        this.body.setLinearVelocity(-25, this.body.getLinearVelocity().y);
        long[] frameDurations = new long[]{60, 60, 60, 60, 60, 60, 60, 60};

        // Left walk frames start at 12, so any lower tile, including the whole right bank,
        // restarts the left walk.
        if (!this.isAnimationRunning() || this.getCurrentTileIndex() < 12) {
            this.animate(frameDurations, 12, 19, true);
            return;
        }
    }

    public void idle() {
        // Vertical velocity is kept, so a fall or jump continues while standing still.
        this.body.setLinearVelocity(0, this.body.getLinearVelocity().y);
        long[] frameDurations = new long[]{150, 150};

        if (facingRight == 0 && this.variant == 2) {
            this.animate(frameDurations, 10, 11, true);
            return;
        } else if (facingRight == 1 && this.variant == 2) {
            this.animate(frameDurations, 0, 1, true);
        } else {
            this.stopAnimation(this.facingRight == 1 ? 0 : 10);
        }
    }

    public void refillJumps() {
        this.airJump = 0;
        // Charges stop at 3; further refills only reset airJump.
        if (this.jumpCharges < 3)
            this.jumpCharges++;
    }

    public void useJump() {
        // Never goes below zero.
        if (this.jumpCharges > 0)
            this.jumpCharges--;
    }

    public abstract void onHurt();

    public Body getBody() {
        return this.body;
    }

}
