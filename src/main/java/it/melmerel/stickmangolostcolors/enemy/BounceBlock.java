/*
 * A block the player bumps from below, backed by a static Box2D body that stays put. The
 * constructor reads tileType to pick the starting frame, the hit budget and whether the block
 * reacts at all. trigger() then plays a 0.6 s up-and-down bounce, and the end of that bounce
 * decides the block's fate. Type 1 breaks and disables its own body and any bodies added through
 * addBody, type 4 spawns one collectible life and goes inactive, and the other types pop a coin
 * and count down hitsLeft. setPlayer must be called before a spawned life can be collected.
 */
package it.melmerel.stickmangolostcolors.enemy;

import android.app.Activity;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;
import com.badlogic.gdx.physics.box2d.FixtureDef;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.andengine.audio.music.Music;
import org.andengine.engine.camera.Camera;
import org.andengine.engine.camera.hud.HUD;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.MoveYModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.physics.box2d.PhysicsConnector;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

import it.melmerel.stickmangolostcolors.utils.LivesManager;
import it.melmerel.stickmangolostcolors.manager.GameContext;
import it.melmerel.stickmangolostcolors.scene.GameScene;

public class BounceBlock extends AnimatedSprite {

	private Body body;
	/**
	 * Cleared when the block is spent, and trigger() returns at once while it is false, so a
	 * type-5 block, which starts inactive, never bounces.
	 */
	private boolean active = true;
	/**
	 * Number of finished bounces before a coin block is spent: 1 by default, 5 for type 3.
	 */
	private int hitsLeft = 1;
	/**
	 * Resting y that the bounce starts and ends at, equal to the constructor's y.
	 */
	private float baseY;
	private Music bumpSound = GameContext.getInstance().bumpSound;
	private Music breakSound = GameContext.getInstance().breakSound;
	private Music lifeCollectSound = GameContext.getInstance().lifeCollectSound;
	private Music lifeSpawnSound = GameContext.getInstance().lifeSpawnSound;
	private int tileType;
	private BaseCharacter player;
	private PhysicsWorld physicsWorld;
	/**
	 * Extra bodies tied to this block through addBody; a type-1 block deactivates each of them
	 * along with its own body when it breaks.
	 */
	private List<Body> bodies;
	/**
	 * Body of the spawned life, created only when its rise ends and set back to null once the life
	 * is collected.
	 */
	private Body lifeBody;
	private Camera camera;
	private float startX;
	private float startY;
	private int charges =1;
	/**
	 * Guard that limits spawnLife to one life per block.
	 */
	private boolean canSpawn = true;
	/**
	 * Set back to true when a coin animation ends; otherwise changed only through setCollidable.
	 */
	private boolean collidable = true;
	private VertexBufferObjectManager vertexBufferManager;
	private boolean flipped;
	private HUD hud;
	private int mode;
	private Activity activity;
	
	public BounceBlock(final float x, final float y,
			final VertexBufferObjectManager vertexBufferObjectManager,
			final Camera camera, PhysicsWorld physicsWorld, int tileType,
			HUD hud, ITiledTextureRegion reg, Activity act ,int mode) {
		super(x, y, reg, vertexBufferObjectManager);
		this.mode = mode;
		startX = x;
		startY = y;
		this.camera = camera;
		this.physicsWorld = physicsWorld;
		this.tileType = tileType;
		bodies = new ArrayList<Body>();
		// The box body takes this sprite's current size and position, so it is built right after
		// super().
		createPhysicsBody(camera, physicsWorld);
		this.hud = hud;
		baseY = y;
		vertexBufferManager = vertexBufferObjectManager;
		flipped = false;
		activity = act;

		// Types 0 and 6 start on a random frame from 0 to 4, since nextInt(5) excludes 5; every
		// other type starts on frame 0 unless one of the checks below replaces it.
		if (tileType == 0 || tileType == 6) {
			Random rand = new Random();
			setCurrentTileIndex(rand.nextInt(5));
		} else {
			setCurrentTileIndex(0);
		}
				
		if (tileType == 2 || tileType == 4) {
			setCurrentTileIndex(2);
		}
		
		if (tileType == 3) {
			hitsLeft = 5;
		}
		
		if (tileType == 5) {
			active = false;
			setCurrentTileIndex(1);
		}
	}


	/**
	 * Density, elasticity and friction are all zero and the body is static, so the block neither
	 * moves nor pushes back. The connector copies the body's position, but not its rotation, to
	 * the sprite and nudges the camera on each update.
	 */
	private void createPhysicsBody(final Camera camera,
			PhysicsWorld physicsWorld) {

		final FixtureDef objectFixtureDef = PhysicsFactory.createFixtureDef(0.0f, 0f,
				0f);
		body = PhysicsFactory.createBoxBody(physicsWorld, this,
				BodyType.StaticBody, objectFixtureDef);
		body.setFixedRotation(true);
		physicsWorld.registerPhysicsConnector(new PhysicsConnector(this, body,true,
				false) {
			@Override
			public void onUpdate(float pSecondsElapsed) {
				super.onUpdate(pSecondsElapsed);

				camera.onUpdate(0.1f);
			}
		});
	}

	private void spawnLife() {
		
		if (!canSpawn) {
			return;
		} else {
			canSpawn = false;		
		}
		
		// The life appears 96 units from the block's start and rises to 195 over 0.8 s before it
		// gets a body, so during the rise only the modifier moves it.
		final AnimatedSprite lifeSprite = new AnimatedSprite(startX, startY+96,GameContext.getInstance().lifeRegion,vertexBufferManager) {
            
			@Override
			protected void onManagedUpdate(final float pSecondsElapsed) {
				// a dynamic life keeps sliding sideways; a kinematic one is parked off-screen
				if (lifeBody != null && lifeBody.getType() != BodyType.KinematicBody) {
					// Forces a horizontal speed of 13 in the current direction and lowers the
					// vertical speed by 3 each frame; a body whose x velocity is exactly 0 is sent
					// left at -13.
					lifeBody.setLinearVelocity(lifeBody.getLinearVelocity().x > 0 ? 13 : -13, lifeBody.getLinearVelocity().y -3);
				}
				if (lifeBody != null && lifeBody.getType() == BodyType.KinematicBody) {
					lifeBody.setTransform(-100, -100, 0);
					lifeBody.setLinearVelocity(0, 0);
					lifeBody.setActive(false);
				}
				// Collection needs the sprite to be visible, so it happens once; the body is then
				// deactivated and dropped, and the movement code above skips it.
				if (this.collidesWith(player) && this.isVisible()) {
					lifeCollectSound.play();
					this.setVisible(false);
					LivesManager.getInstance(activity).addLife(mode);
					
					addLifeIcon();
					if (lifeBody != null) {
					    lifeBody.setActive(false);
					    lifeBody = null;
					}
				}
				super.onManagedUpdate(pSecondsElapsed);
			}

			@Override
			protected void preDraw(GLState pGLState, Camera pCamera) {
				super.preDraw(pGLState, pCamera);
				pGLState.enableDither();
			}
		};

		lifeSpawnSound.play();
		GameScene.getInstance().attachChild(lifeSprite);
		MoveYModifier mod = new MoveYModifier(0.8f,
				startY+96,
				startY + 195);
		SequenceEntityModifier sem = new SequenceEntityModifier(mod) {
			@Override
			protected void onModifierFinished(IEntity pItem) {

				// The dynamic body is made only after the rise, with elasticity 0.2, and gets a
				// random horizontal start of 13 or -13 while keeping its vertical speed.
				final FixtureDef objectFixtureDef = PhysicsFactory
						.createFixtureDef(0.0f, 0.2f, 0f);
				lifeBody = PhysicsFactory.createBoxBody(physicsWorld,
								lifeSprite, BodyType.DynamicBody,
								objectFixtureDef);
				lifeBody.setFixedRotation(true);

				physicsWorld.registerPhysicsConnector(new PhysicsConnector(
						lifeSprite, lifeBody,true, false) {
					@Override
					public void onUpdate(float pSecondsElapsed) {
						super.onUpdate(pSecondsElapsed);
						camera.onUpdate(0.1f);
					}
				});
				lifeBody.setUserData("life");
                Random rand = new Random();
int side = rand.nextInt(2);
				lifeBody.setLinearVelocity(side == 0 ? 13 : -13,
						lifeBody.getLinearVelocity().y);
				// Loops frames 0 and 1 at 100 ms each once the life is moving.
				long[] frameDurations = { 100, 100 };
				lifeSprite.animate(frameDurations, 0, 1, true);
			}
		};
		sem.setAutoUnregisterWhenFinished(true);
		lifeSprite.registerEntityModifier(sem);
	}

	/**
	 * Puts a hidden icon for the new life count on the HUD at x = lives * 100 - 50, so with 3
	 * lives it sits at x 250, y 1510, and tags it with that count.
	 */
	private void addLifeIcon() {
		int lives = LivesManager.getInstance(activity).getLives(mode);
		final Sprite lifeIcon = new Sprite(lives * 100 - 50, 1510,
				GameContext.getInstance().lifeIconRegion, vertexBufferManager) {
			@Override
			protected void preDraw(GLState pGLState, Camera pCamera) {
				super.preDraw(pGLState, pCamera);
				pGLState.enableDither();
			}
		};
		lifeIcon.setTag(lives);
		lifeIcon.setVisible(false);		
		hud.attachChild(lifeIcon);
	}

	public Body getBody() {
		return body;
	}

	public void addBody(Body b) {
		bodies.add(b);
	}

	public void setPlayer(BaseCharacter player) {
		this.player = player;
	}

	public void setCollidable(boolean collidable) {
		this.collidable = collidable;
	}

	public void trigger() {
		// Type 0 and spent blocks ignore hits.
		if (tileType == 0 || !active) {
			return;
		}

		// A breaking block switches to frame 3 when its bounce starts, before its body is disabled
		// at the end.
		if (tileType == 1) {
			breakSound.play();
			setCurrentTileIndex(3);
		}
		
		if (tileType == 4) {
			spawnLife();
		}

		// Rises 50 units in 0.3 s and returns in another 0.3 s; the outcome below runs only after
		// both halves.
		MoveYModifier mod = new MoveYModifier(0.3f, baseY, baseY + 50);
		MoveYModifier mod2 = new MoveYModifier(0.3f, baseY + 50, baseY);

		SequenceEntityModifier sem = new SequenceEntityModifier(mod, mod2) {
			@Override
			protected void onModifierFinished(IEntity pItem) {
				// An inactive Box2D body takes part in no collisions, so a broken block and its
				// extra bodies stop blocking anything.
				if (tileType == 1) {
					BounceBlock.this.setVisible(false);

					BounceBlock.this.getBody().setActive(false);
					if (bodies != null && bodies.size() > 0) {
						for(int i=0;i<bodies.size();i++) {
							bodies.get(i).setActive(false);
						}						
					}

				} else if (tileType == 4) {
					BounceBlock.this.setCurrentTileIndex(1);
					BounceBlock.this.active = false;
				}
				else {					
					// A type-3 block therefore goes inactive on its fifth finished bounce, and any
					// other coin block on its first.
					hitsLeft--;

					if (hitsLeft == 0) {
						BounceBlock.this.setCurrentTileIndex(1);
						BounceBlock.this.active = false;
					}

				}
			}
		};
		sem.setAutoUnregisterWhenFinished(true);
		this.registerEntityModifier(sem);

		// Coin blocks only; the sound is rewound so that a quick second hit plays it from the
		// start.
		if (tileType != 1 && tileType != 4) {
			bumpSound.seekTo(0);
			bumpSound.play();
			
			// The coin is a child of the block, so these are block-local: it sits at x 96 and
			// jumps from y 190 to 330 and back, 0.3 s each way.
			float spawnY = 150f; 
			float animY1 = spawnY + 40f;
			float animY2 = spawnY + 180f;
			float offX = 96f;
			final Sprite coin = new Sprite(offX, spawnY,
					flipped ? GameContext.getInstance().coinFlippedRegion  : GameContext.getInstance().coinRegion, vertexBufferManager);
			coin.setZIndex(60);
			GameScene.getInstance().sortChildren();
			attachChild(coin);			
			MoveYModifier mod3 = new MoveYModifier(0.3f, animY1, animY2);
			MoveYModifier mod4 = new MoveYModifier(0.3f, animY2, animY1);

			SequenceEntityModifier sem2 = new SequenceEntityModifier(mod3,
					mod4) {
				@Override
				protected void onModifierFinished(IEntity pItem) {
					// The coin counts as collected only when its animation finishes, and the block
					// becomes collidable again at the same point.
					coin.setVisible(false);
					GameScene.getInstance().incrementCollected();
					BounceBlock.this.collidable = true;
				}
			};
			sem2.setAutoUnregisterWhenFinished(true);
			coin.registerEntityModifier(sem2);
		}
	}

	public void setFlipped(boolean flipped) {
		this.flipped = flipped;
	}

	public List<Body> getBodies() {
		return bodies;
	}

	public void disableCharges() {
		charges = 0;
	}

	public int getCharges() {
		return charges;
	}


	public boolean isCollidable() {
		return collidable;
	}


}
