/*
 * An enemy with a dynamic Box2D body that waits until the player comes within 3000 units and then
 * walks left at a fixed speed of 11; turnAround reverses it. Walking sets only the body's x
 * velocity. bounceAway instead throws the sprite along a scripted arc with entity modifiers and
 * hides it at the end. setPlayer must be called for the chase to start.
 */
package it.melmerel.stickmangolostcolors.enemy;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;
import com.badlogic.gdx.physics.box2d.FixtureDef;

import org.andengine.engine.camera.Camera;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.modifier.RotationModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.extension.physics.box2d.PhysicsConnector;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

import it.melmerel.stickmangolostcolors.manager.GameContext;

public class Walker extends AnimatedSprite {

	private final float speed = 11;
	private Body body;
	private BaseCharacter player;
	private boolean active = true;
	/**
	 * Holds "left" or "right" and tells turnAround which way to switch; only walkLeft and
	 * walkRight change it.
	 */
	private String direction = "left";
	/**
	 * 0 until the chase starts, then 1, so the first walkLeft happens only once.
	 */
	private int chaseState = 0;

	private PhysicsWorld physicsWorld;
	private Camera camera;

	public Walker(float x, float y,
			final VertexBufferObjectManager vertexBufferObjectManager,
			final Camera camera, PhysicsWorld physicsWorld) {
		super(x, y, GameContext.getInstance().walkerRegion, vertexBufferObjectManager);
		initPhysics(camera, physicsWorld);
		this.physicsWorld = physicsWorld;
		this.camera = camera;
	}

	private void initPhysics(Camera camera, PhysicsWorld physicsWorld) {

		// Friction 0.5 with no elasticity; rotation is fixed, and only the position is copied to
		// the sprite.
		final FixtureDef objectFixtureDef = PhysicsFactory.createFixtureDef(0.0f,
				0.5f, 0f);
		body = PhysicsFactory.createBoxBody(physicsWorld, this,
				BodyType.DynamicBody, objectFixtureDef);
		body.setFixedRotation(true);
		physicsWorld.registerPhysicsConnector(new PhysicsConnector(this, body,
				true, false) {
			@Override
			public void onUpdate(float pSecondsElapsed) {
				super.onUpdate(pSecondsElapsed);

				camera.onUpdate(0.1f);
			}
		});
	}

	public void walkRight() {
		direction = "right";

		// Keeps the current vertical velocity so walking does not cancel a fall; frames 0 to 2
		// loop at 125 ms.
		body.setLinearVelocity(speed, body.getLinearVelocity().y);
		final long[] frameDurations = { 125, 125, 125 };
		animate(frameDurations, 0, 2, true);

	}

	public void bounceAway(float vx) {

		// Only the sign of vx counts, and a vx of 0 or less sends the walker left.
		float real_vx = 1;
		if (vx > 0) {
			real_vx = 1;
		} else {
			real_vx = -1;
		}
		// For start x 100 and vx > 0: up 100 to x 300 in 0.3 s, then to x 320 and 20 higher in 0.1
		// s, then down to x 520, y -60 in 0.6 s.
		float dest_x = this.getX() + 200 * real_vx;
		float mid_x = dest_x + 20 * real_vx;
		float start_x = this.getX();

		float bottom_y = 0;
		float max_y = this.getY() + 100;
		float mid_y = max_y + 20;
		float start_y = this.getY();
		MoveModifier mod1 = new MoveModifier(0.3f, start_x, start_y, dest_x,
				max_y);
		MoveModifier mod2 = new MoveModifier(0.1f, dest_x, max_y, mid_x, mid_y);
		MoveModifier mod3 = new MoveModifier(0.6f, mid_x, mid_y,
				dest_x + 220 * real_vx, bottom_y - 60);

		// Two full turns over the 1 s flight, started only when the rotation is a whole number of
		// turns.
		if (this.getRotation() % 360 == 0) {
			if (real_vx == 1) {
				this.registerEntityModifier(new RotationModifier(1, 0, 720));
			} else {
				this.registerEntityModifier(new RotationModifier(1, 720, 0));
			}
		}

		SequenceEntityModifier sem = new SequenceEntityModifier(mod1, mod2,
				mod3) {
			@Override
			protected void onModifierFinished(IEntity pItem) {
				Walker.this.setVisible(false);
			}
		};
		sem.setAutoUnregisterWhenFinished(true);
		this.registerEntityModifier(sem);

	}

	public void setPlayer(BaseCharacter player) {
		this.player = player;

	}

	public void walkLeft() {
		direction = "left";
		body.setLinearVelocity(-speed, body.getLinearVelocity().y);
		final long[] frameDurations = { 125, 125, 125 };
		animate(frameDurations, 0, 2, true);

	}

	public void stop() {
		body.setLinearVelocity(0, body.getLinearVelocity().y);
		this.stopAnimation();
	}

	/**
	 * A hit finishes a walker: it is no longer active and stops where it is.
	 */
	public void takeDamage() {
		active = false;
		stop();
	}

	public Body getBody() {
		return body;
	}

	public void clearModifiers() {
		this.clearEntityModifiers();
	}

	public void turnAround() {
		if (direction.equals("left")) {
			walkRight();
		} else if (direction.equals("right")) {
			walkLeft();
		}
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed) {
		if (player != null) {
			// True once the player is no more than 3000 units to the left or anywhere to the
			// right: a walker at 5000 starts when the player reaches 2000.
			if (player.getX() >= this.getX() - 3000) {
				if (chaseState == 0) {
					chaseState = 1;
					walkLeft();
				}
			}
		}
		super.onManagedUpdate(pSecondsElapsed);
	}
}
