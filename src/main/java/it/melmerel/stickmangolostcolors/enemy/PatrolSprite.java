/*
 * Moves an enemy sprite purely with entity modifiers, without a physics body. patrol builds a
 * two-leg sequence that resets itself and so loops between the start point and an offset. Each leg
 * switches the walk frames as it ends. jumpTo removes that loop, puts the sprite back at a given
 * x, plays a spinning arc off the screen and then hides it. The tag getter and setter read and
 * write a separate id field.
 */
package it.melmerel.stickmangolostcolors.enemy;

import it.melmerel.stickmangolostcolors.manager.GameContext;

import org.andengine.engine.camera.Camera;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.modifier.MoveXModifier;
import org.andengine.entity.modifier.RotationModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * Enemy sprite that walks back and forth between its start point and a given distance,
 * and can be knocked off the screen with a spinning jump.
 */
public class PatrolSprite extends AnimatedSprite {
    private String direction = "left"; // "left" or "right"
    /**
     * Read by getTag and written by setTag in place of the entity's own tag; starts at 1.
     */
    private int id = 1;
    private SequenceEntityModifier walkModifier = null;

    /**
     * The camera and physics world are not used; only the sprite is set up.
     */
    public PatrolSprite(float pX, float pY, VertexBufferObjectManager vbo, Camera cam, PhysicsWorld physics) {
        super(pX, pY, GameContext.getInstance().patrolRegion, vbo);
    }

    public SequenceEntityModifier getWalkModifier() {
        return walkModifier;
    }

    public void resetPosition(float resetX) {
        // Removes the patrol loop so it cannot keep moving the sprite during the knock-off jump.
        this.unregisterEntityModifier(walkModifier);
        this.setX(resetX);
    }

    public void jumpTo(float velX, float resetX) {
        this.resetPosition(resetX);

        // A velX of zero counts as left.
        float side = (velX > 0) ? 1 : -1;

        final float startY = this.getY();
        final float upX = resetX + (side * 200);
        final float upY = startY + 100;
        final float downX = upX + (side * 20);
        final float downY = upY + 20;

        // Example with resetX 100, startY 50 and side 1: the sprite moves to (300,150) in 0.3 s,
        // then to (320,170) in 0.1 s, then to (520,-60) in 0.6 s. That is 1 s in all, the same
        // length as the double spin.
        final MoveModifier modJumpUp = new MoveModifier(0.3f,
                resetX, startY,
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

        if (this.getRotation() % 360 == 0f) {
            this.registerEntityModifier((side == 1) ? new RotationModifier(1f, 0, 360 * 2) : new RotationModifier(1f, 2 * 360, 0));
        }

        // When the arc ends the sprite is only made invisible, not detached.
        SequenceEntityModifier jumpSeq = new SequenceEntityModifier(modJumpUp, modJumpDown, modFall) {
            protected void hide(IEntity pItem) {
                PatrolSprite.this.setVisible(false);
            }

            @Override
            protected void onModifierFinished(Object pItem) {
                hide((IEntity) pItem);
            }
        };

        jumpSeq.setAutoUnregisterWhenFinished(true);
        this.registerEntityModifier(jumpSeq);
    }

    public void patrol(final int distFromReset) {
        // right walk animation
        final long[] frameDurations = {100, 100};

        // The walk starts on right-facing frames 3–4. mod1 switches to frames 0–1 at the far end,
        // and mod2 switches back at the start point.
        this.animate(frameDurations, 3, 4, true);

        final float startX = this.getX();
        final float endX = distFromReset + startX;

        // Each leg lasts distance / 192 px per second, so a distFromReset of 384 gives 2 s each
        // way.
        MoveXModifier mod1 = new MoveXModifier(Math.abs(endX - startX) / 192.0f, startX, endX) {

            protected void animateLeft(IEntity pItem) {
                // left walk animation
                PatrolSprite.this.animate(frameDurations, 0, 1, true);
                super.onModifierFinished(pItem);
                return;
            }

            @Override
            protected void onModifierFinished(Object pItem) {
                animateLeft((IEntity) pItem);
            }
        };

        MoveXModifier mod2 = new MoveXModifier(Math.abs(endX - startX) / 192.0f /* 192.0f is fixed sprite speed */, endX, startX) {

            protected void animateRight(IEntity pItem) {
                // right walk animation
                PatrolSprite.this.animate(frameDurations, 3, 4, true);
                super.onModifierFinished(pItem);
                return;
            }

            @Override
            protected void onModifierFinished(Object pItem) {
                // flip animation at the reset point
                animateRight((IEntity) pItem);
            }
        };

        // Resetting on finish replays both legs, so the patrol loops forever. Because
        // auto-unregister is off, it stays registered until resetPosition removes it.
        this.walkModifier = new SequenceEntityModifier(mod1, mod2) {
            protected void resetModifier(IEntity pItem) {
                super.reset();
            }

            @Override
            protected void onModifierFinished(Object pItem) {
                resetModifier((IEntity) pItem);
            }
        };

        this.walkModifier.setAutoUnregisterWhenFinished(false);

        this.registerEntityModifier(this.walkModifier);
    }

    @Override
    public int getTag() {
        return this.id;
    }
    @Override
    public void setTag(int id) {
        this.id = id;
    }
}
