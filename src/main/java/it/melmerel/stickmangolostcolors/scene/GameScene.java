package it.melmerel.stickmangolostcolors.scene;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Manifold;

import it.melmerel.stickmangolostcolors.GameActivity;
import it.melmerel.stickmangolostcolors.R;
import it.melmerel.stickmangolostcolors.common.BaseScene;
import it.melmerel.stickmangolostcolors.common.LabeledSprite;
import it.melmerel.stickmangolostcolors.utils.VoteSprite;
import it.melmerel.stickmangolostcolors.utils.LivesManager;
import it.melmerel.stickmangolostcolors.utils.SessionTimer;
import it.melmerel.stickmangolostcolors.manager.GameContext;
import it.melmerel.stickmangolostcolors.manager.SceneManager;
import it.melmerel.stickmangolostcolors.enemy.BaseCharacter;
import it.melmerel.stickmangolostcolors.enemy.BounceBlock;
import it.melmerel.stickmangolostcolors.enemy.Hero;
import it.melmerel.stickmangolostcolors.enemy.PatrolSprite;
import it.melmerel.stickmangolostcolors.enemy.ShootingEnemy;
import it.melmerel.stickmangolostcolors.enemy.WalkingEnemy;
import it.melmerel.stickmangolostcolors.enemy.Walker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.andengine.audio.music.Music;
import org.andengine.engine.camera.Camera;
import org.andengine.engine.camera.hud.HUD;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.modifier.ScaleModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.IOnSceneTouchListener;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.IBackground;
import org.andengine.entity.scene.background.SpriteBackground;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.entity.text.TextOptions;
import org.andengine.extension.physics.box2d.FixedStepPhysicsWorld;
import org.andengine.extension.physics.box2d.PhysicsConnector;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.util.GLState;
import org.andengine.util.SAXUtils;
import org.andengine.util.adt.align.HorizontalAlign;
import org.andengine.util.adt.color.Color;
import org.andengine.util.level.EntityLoader;
import org.andengine.util.level.IEntityLoaderData;
import org.andengine.util.level.simple.SimpleLevelEntityLoaderData;
import org.andengine.util.level.simple.SimpleLevelLoader;
import org.xml.sax.Attributes;

public class GameScene extends BaseScene implements IOnSceneTouchListener {

    /**
     * Values of the "type" attribute of an entity element. loadEntity compares the attribute
     * string against them with String.equals, which compares content even though the constants are
     * typed as Object. A type not listed here reaches the final else and throws
     * IllegalArgumentException, which aborts parsing.
     */
    private static final Object TYPE_PLATFORM1 = "platform1";
    private static final Object TYPE_PLATFORM2 = "platform2";
    private static final Object TYPE_PLATFORM3 = "platform3";
    private static final Object TYPE_PLATFORM4 = "platform4";
    private static final Object TYPE_FALLING = "falling";
    private static final Object TYPE_GROUND = "ground";
    private static final Object TYPE_COIN = "coin";
    private static final Object TYPE_PLAYER = "player";
    private static final Object TYPE_ENEMY = "enemy";
    private static final Object TYPE_CASTLE = "castle";
    private static final Object TYPE_PINGPONG = "pingpong";
    private static final Object TYPE_TNT = "tnt";
    private static final Object TYPE_SPRING = "spring";
    private static final Object TYPE_GROUND2 = "ground2";
    private static final Object TYPE_LAVA = "lava";
    private static final Object TYPE_LAVA2 = "lava2";
    private static final Object TYPE_SPIKE = "spike";
    private static final Object TYPE_RAZOR = "razor";
    private static final Object TYPE_FINAL_ENEMY = "finalenemy";
    private static final Object TYPE_FINAL_STATIC_ENEMY = "finalstaticenemy";
    private static final Object TYPE_FINAL_FLYING_ENEMY = "finalflyingenemy";
    private static final Object TYPE_ARROW_BLOCK = "arrowblock";
    /**
     * Built in initPhysics before the level loads. Every body, the contact listener and the
     * per-frame stepping hang off this one world, so clearing the scene's update handlers also
     * stops the physics.
     */
    private PhysicsWorld physicsWorld;

    /**
     * Body of the most recent bullet only. Each fireBullet call overwrites it, and the boss and
     * ping-pong update hooks deactivate or read it when they detect a hit.
     */
    private Body bulletBody;

    /**
     * Sprite of the latest bullet, set to null when a charge-mode bullet leaves the view or a boss
     * absorbs it. Enemy update hooks test it every frame, so each of them checks for null before
     * calling collidesWith.
     */
    private Sprite bulletSprite;

    /**
     * Gate for fireBullet. It is cleared on each shot and set again after one second for dynamic
     * bullets, or, in charge mode, when the bullet leaves the view or hits a boss.
     */
    private boolean canShoot;
    /**
     * True only when the stored bullet id is 2. It switches the shoot button to hold-to-charge,
     * makes the bullet a kinematic body, and makes the contact listener skip its bullet-queue
     * removal.
     */
    private boolean kinematicBullet;

    /**
     * Walkers in load order. Index i always matches the body tag "enemy"+i, because the tag is
     * built from enemyCount just before the enemy is appended.
     */
    private List<Walker> enemies;
    /**
     * Blocks from platform1 to platform4, ground, ground2 and tnt entities. Each of these both
     * appends here and bumps platformCount, so "platform"+N tags index this list correctly.
     * Falling blocks and hidden twins are never added here.
     */
    private List<BounceBlock> platforms;
    /**
     * Invisible twin blocks, built only for levels 0 and 31. The reveal sequences swap visibility
     * between this list and platforms.
     */
    private List<BounceBlock> hiddenPlatforms;
    /**
     * Three HUD star icons. Tile 1 is the unearned look, and onManagedUpdate sets tile 0 as the
     * collected count passes a third, two thirds and all of totalCount.
     */
    private AnimatedSprite[] lifeIcons;
    /**
     * Dynamic bullets in firing order, used as a queue. Every bullet contact in the listener
     * removes index 0, and the ping-pong hook does the same.
     */
    private List<Sprite> bullets;
    /**
     * Invisible 10 px static wall at x -5, tagged "limit", so the player cannot leave on the left
     * and enemies turn around there.
     */
    private Rectangle leftWall;
    private Body leftWallBody;

    /**
     * Held-button flags. onManagedUpdate repeats moveLeft or moveRight every frame while one is
     * set, because the buttons only get touch events when the finger moves or lifts.
     */
    private boolean movingLeft;
    private boolean movingRight;
    private BaseCharacter player;
    private SimpleLevelLoader levelLoader;
    /**
     * Set by playGameOverSequence. The death handler checks it so the game-over sequence runs only
     * once.
     */
    private boolean gameOver;
    private ITiledTextureRegion playerTextureRegion;

    /**
     * Built once in init and attached at the camera centre when the game ends.
     */
    private Text gameOverText;
    private Text statusText;
    private HUD hud;
    private Sprite aimSprite;
    private Sprite jumpButton;
    private Sprite shootButton;
    private Sprite leftButton;
    private Sprite rightButton;
    /**
     * Time the shoot button went down in charge mode, reset to -1 after the release fires. The
     * release compares against -1 so that a release without a matching press does not fire.
     */
    private long touchDownTime;
    /**
     * Cooldown for onHurt. It is false while a hit is being handled, so several contacts in the
     * same moment cost only one hit.
     */
    private boolean actionReady;
    /**
     * Running counters that give enemies, springs and platforms their numeric tag suffixes. init
     * resets them to 0 before the level loads.
     */
    private int enemyCount;
    private int springCount;
    private Sprite springSprite;
    private AnimatedSprite springAnimatedSprite;
    private int platformCount;
    private List<Sprite> springSprites;
    private List<AnimatedSprite> springAnimatedSprites;
    private Text scoreText;
    private Text comicText;
    /**
     * Pickups gathered so far. Coins raise it here and other code raises it through
     * incrementCollected. At the end of a campaign level it is added to the saved "coin" total.
     */
    private int collectedCount;
    /**
     * Pickups the level offers: one per coin, one per platform2 block and five per platform3
     * block. It is counted during loading and is the denominator for the score and the stars.
     */
    private int totalCount;
    private Text livesText;
    /**
     * Boss count from loading (finalenemy, finalstaticenemy and finalflyingenemy entities) and how
     * many have been defeated. checkEnemiesCleared compares the two.
     */
    private int totalEnemies;
    private int defeatedEnemies;
    /**
     * Starts true. Loading any boss sets it false, which keeps the exit sprite hidden until
     * checkEnemiesCleared passes true.
     */
    private boolean exitEnabled;
    private List<WalkingEnemy> flyingEnemies;
    private int flyingEnemyCount;
    /**
     * Becomes true on the first scene touch and is exposed through isGameStarted.
     */
    private boolean gameStarted;
    private SpriteBackground background;
    private Music backgroundMusic;
    /**
     * Latch for the level 0 ending, which starts once the player passes x 13000.
     */
    private boolean endSequenceStarted;
    /**
     * -1 while any control is held, otherwise the time of the last release. onManagedUpdate shows
     * a random comic once 9 s pass without input.
     */
    private long lastReleaseTime;
    private Sprite comicSprite;
    /**
     * Allows one idle comic per idle period. Each button press re-arms it and the idle check
     * clears it.
     */
    private boolean comicPending;
    /**
     * Latch for the one-time reveal and chaser in triggerHiddenPlatforms, which runs on level 31
     * only.
     */
    private boolean revealPending;
    /**
     * Latch so the exit's completion sequence starts only once, even though the overlap stays true
     * for many frames.
     */
    private boolean levelCompletePending;
    /**
     * Sound for the selected bullet type, chosen by getBulletRegion. It stays null for an unknown
     * bullet id, and fireBullet checks for that.
     */
    private Music shootSound;
    /**
     * Set by getPlayerRegion: 2 for player id 1, and 1 otherwise. It is passed to the player when
     * the player entity is built.
     */
    private int jumpsLeft;
    /**
     * Saved "level" preference taken modulo 33, so it ranges from 0 to 32. Loading compares it
     * with LevelStage thresholds to choose block textures and flip states.
     */
    private int maxUnlockedLevel;
    /**
     * 0 means campaign: levels are capped at 30, loaded from bundled assets, lives are spent and
     * restored, and stars are saved. Other values load levels from external storage or from a
     * given file.
     */
    private int levelMode;
    /**
     * Level file to play, or null. When it is set, the file is loaded instead of an asset, and
     * completing or losing the level follows the file paths.
     */
    private File editedLevelFile;
    private ITextureRegion bulletTextureRegion;
    /**
     * Last constructed scene, returned by getInstance.
     */
    private static GameScene instance;

    /**
     * Level numbers at which a block type changes look. A type counts as unlocked once
     * maxUnlockedLevel is above its threshold, and showUnlock announces it when that exact level
     * is finished while maxUnlockedLevel is still at or below it.
     */
    private enum LevelStage {
        PLATFORM2(1),
        COIN(5),
        PLATFORM1_3_4(10),
        TNT(15),
        LAVA(20),
        GROUND2(25),
        GROUND_FALLING(30);

        private int threshold;

        LevelStage(int threshold) {
            this.threshold = threshold;
        }

        public int getThreshold() {
            return threshold;
        }
    }

    /**
     * Level being played, after the campaign cap. The exit sequence increments it before saving
     * and starting the next level.
     */
    private int levelIndex;

    /**
     * Makes onSceneTouchEvent act only on the first press.
     */
    private boolean firstTouchDone;

    /**
     * Prepares one play session: flags, the lives HUD, the level load, player wiring, and HUD
     * text. It then waits 5 s before touch is accepted. It needs hud, the lists and physicsWorld
     * to exist before its body runs, because initLivesHud and loadLevel use them.
     */
    public GameScene(final int level, int mode, File editedFile) {
        gameOver = false;
        endSequenceStarted = false;
        firstTouchDone = false;
        // Android views may only be changed on the UI thread, so the activity call is posted there
        // instead of being run on the engine thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((GameActivity) activity).hideAdView();
            }
        });
        gameContext.reset();

        editedLevelFile = editedFile;
        levelMode = mode;
        // Runs before the level loads. It needs hud to exist, and in campaign it may also restore
        // lives before drawing the tokens.
        initLivesHud();
        instance = this;
        actionReady = true;
        movingRight = false;
        movingLeft = false;
        exitEnabled = true;
        collectedCount = 0;
        kinematicBullet = false;
        totalCount = 0;
        totalEnemies = 0;
        defeatedEnemies = 0;
        gameStarted = false;
        lastReleaseTime = -1;
        // No idle comic until the first release, because lastReleaseTime stays -1 until a button
        // is let go.
        comicPending = true;

        revealPending = true;

        // In campaign, levels above 30 play level 30. For example, 31 loads level/30.lvl and
        // levelIndex becomes 30, so the level-31 reveal can only run outside campaign.
        int actualLevel = level;
        if (actualLevel > 30 && levelMode == 0) {
            actualLevel = 30;
        }
        // Must come before loadLevel, because the player entity reads both playerTextureRegion and
        // the jumpsLeft this call sets.
        playerTextureRegion = getPlayerRegion();
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(activity);
        maxUnlockedLevel = preferences.getInt("level", 0);

        // For example, a stored value of 35 becomes 2, which then counts as below every unlock
        // threshold except PLATFORM2's.
        maxUnlockedLevel = maxUnlockedLevel % 33;

        // Fills player, the block lists and the enemies from the level source. If the source is
        // missing, the lists stay empty and player stays null, which the start timer detects.
        loadLevel(actualLevel);

        levelIndex = actualLevel;
        canShoot = true;
        levelCompletePending = true;
        // Also sets kinematicBullet and shootSound from the saved bullet choice.
        bulletTextureRegion = getBulletRegion();
        backgroundMusic = gameContext.levelMusic;

        // Gives every listed block the player reference. The value is null when the level had no
        // player entity, and the start timer then leaves the scene.
        for (int i = 0; i < platforms.size(); i++) {
            platforms.get(i).setPlayer(player);
        }

        // HUD coordinates: the coin icon sits 250 px right of the camera's centre near the top of
        // the 2160 px tall view.
        Sprite coinIcon = new Sprite(camera.getCenterX() + 250, 2060, gameContext.coinIconRegion, vertexBufferObjectManager);

        coinIcon.setScale(0.7f);
        hud.attachChild(coinIcon);

        // AndEngine sizes a Text's buffer from its initial string, so the ten-character
        // placeholder lets the score hold up to ten characters, such as "123/456".
        scoreText = new Text(camera.getCenterX(), 2050, gameContext.font, "0123456789", vertexBufferObjectManager);
        scoreText.setText("0");
        scoreText.setScale(2.0f);
        hud.attachChild(scoreText);

        // Placeholder text shown during the 5 s delay, reading the creating-level string followed
        // by the level number.
        statusText = new Text(1920, 1080, gameContext.font, activity.getString(R.string.creating_level) + " " + levelIndex, vertexBufferObjectManager);
        statusText.setScale(3.0f);
        hud.attachChild(statusText);

        // One-shot 5 s delay. The handler unregisters itself, and only then do touch input and the
        // touch-screen prompt appear.
        engine.registerUpdateHandler(new TimerHandler(5.0f, new ITimerCallback() {
            public void onTimePassed(final TimerHandler handler) {

                handler.reset();

                engine.unregisterUpdateHandler(handler);

                // A level without a player (a missing file, or no player entity) goes back to the
                // menu, as the back key does.
                if (player == null) {
                    onBackKeyPressed();
                    return;
                }

                hud.detachChild(statusText);

                // The old text is detached and a new one is built, because the new string can be
                // longer than the first text's buffer.
                statusText = new Text(1920, 1080, gameContext.font, activity.getString(R.string.touch_screen), vertexBufferObjectManager);

                statusText.setScale(3.0f);
                hud.attachChild(statusText);

                // Level 0 puts tutorial labels on the four buttons. They are children, so they
                // move and fade with the buttons.
                if (levelIndex == 0) {
                    Text left = new Text(120, 200, gameContext.font, activity.getString(R.string.left), vertexBufferObjectManager);
                    left.setScale(1.6f);
                    leftButton.attachChild(left);
                    Text right = new Text(120, 200, gameContext.font, activity.getString(R.string.right), vertexBufferObjectManager);
                    right.setScale(1.6f);
                    rightButton.attachChild(right);
                    Text jump = new Text(120, 200, gameContext.font, activity.getString(R.string.jump), vertexBufferObjectManager);
                    jump.setScale(1.6f);
                    jumpButton.attachChild(jump);

                    Text shoot = new Text(120, 200, gameContext.font, activity.getString(R.string.shoot), vertexBufferObjectManager);
                    shoot.setScale(1.6f);
                    shootButton.attachChild(shoot);
                }

                // Touch is enabled only here, so presses during the loading delay do nothing. The
                // scene listener waits for the first touch that starts play.
                setOnSceneTouchListener(GameScene.this);
                hud.registerTouchArea(jumpButton);
                hud.registerTouchArea(shootButton);
                hud.registerTouchArea(leftButton);
                hud.registerTouchArea(rightButton);
            }
        }));

        // The tutorial texts are attached to enemies 0 and 1, so level 0 must define at least two
        // enemy entities.
        if (levelIndex == 0) {
            addTutorialTexts();
        }

        // Applies the z-indices set during loading (castle -80, ground2 0, platform3 40, razor
        // 90), so razors draw over blocks and the exit draws behind everything.
        sortChildren();
    }

    /**
     * Created once and reused by playGameOverSequence, which only repositions and attaches it.
     */
    private void createGameOverText() {
        gameOverText = new Text(0, 0, gameContext.font, activity.getString(R.string.game_over), vertexBufferObjectManager);
        gameOverText.setScale(3.0f);
    }

    /**
     * The gameOver flag stops the death handler from calling this again. clearUpdateHandlers also
     * removes the physics world registered on this scene, so physics stops. Six seconds later,
     * onBackKeyPressed returns to the menu.
     */
    private void playGameOverSequence() {

        if (gameContext.gameOverSound != null && ! gameContext.gameOverSound.isReleased()) {
            gameContext.gameOverSound.play();
        }

        // After 1.5 s, showAdEveryThirdTime is called on the UI thread.
        engine.registerUpdateHandler(new TimerHandler(1.5f, new ITimerCallback() {
            @Override
            public void onTimePassed(TimerHandler handler) {
                engine.unregisterUpdateHandler(handler);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((GameActivity) activity).showAdEveryThirdTime();
                    }
                });

            }
        }));
        // Enemies stop before the player freezes, so nothing keeps walking into the falling body.
        for (int i = 0; i < enemies.size(); i++) {
            enemies.get(i).stop();
        }
        gameOverText.setPosition(camera.getCenterX(), camera.getCenterY());
        attachChild(gameOverText);
        gameOver = true;

        // The body is made static and inactive so physics cannot fight the move modifiers that
        // animate the sprite.
        player.idle();
        player.getBody().setType(BodyDef.BodyType.StaticBody);
        player.getBody().setActive(false);

        // Death hop: 200 px up in 0.5 s, then down to y -100, below the level floor, in another
        // 0.5 s.
        MoveModifier moveUp = new MoveModifier(0.5f, player.getX(), player.getY(), player.getX(), player.getY() + 200);
        MoveModifier moveDown = new MoveModifier(0.5f, player.getX(), player.getY() + 200, player.getX(), -100);
        SequenceEntityModifier sequence = new SequenceEntityModifier(moveUp, moveDown) {
            @Override
            protected void onModifierFinished(IEntity pItem) {
                // When the fall ends, the camera stops following, the HUD is cleared and the
                // player is hidden, leaving the game-over text.
                camera.setBoundsEnabled(false);
                camera.setChaseEntity(null);

                hud.detachChildren();
                hud.clearTouchAreas();
                hud.clearUpdateHandlers();
                player.setVisible(false);
            }
        };
        sequence.setAutoUnregisterWhenFinished(true);
        player.registerEntityModifier(sequence);
        clearUpdateHandlers();

        engine.registerUpdateHandler(new TimerHandler(6.0f, new ITimerCallback() {
            public void onTimePassed(final TimerHandler handler) {
                engine.unregisterUpdateHandler(handler);
                onBackKeyPressed();
            }
        }));

    }

    /**
     * Creates the HUD, gives it to the camera, and lays out the three star icons 130 px apart from
     * x 3460 (3460, 3590, 3720). All start at tile 1, the unearned look.
     */
    private void initHud() {
        hud = new HUD();

        camera.setHUD(hud);

        for (int i = 0; i < lifeIcons.length; i++) {
            lifeIcons[i] = new AnimatedSprite(3460 + i * 130,
                    2050, gameContext.lifeIconRegion, vertexBufferObjectManager);
            lifeIcons[i].setCurrentTileIndex(1);
            hud.attachChild(lifeIcons[i]);
        }
    }

    /**
     * The background sprite is centred on the camera and scaled ×4 to cover the view.
     */
    private void initBackground() {
        background = new SpriteBackground(new Sprite(camera.getCenterX(), camera.getCenterY(), gameContext.backgroundRegion, vertexBufferObjectManager));
        background.getSprite().setScale(4.0f);
        setBackground(background);
    }

    /**
     * 60 fixed steps per second, gravity -30 on y, and sleeping disabled by the false argument.
     * Registering the world on the scene steps it with the scene's updates.
     */
    private void initPhysics() {
        physicsWorld = new FixedStepPhysicsWorld(60, new Vector2(0, -30), false);
        physicsWorld.setContactListener(createContactListener());
        registerUpdateHandler(physicsWorld);
    }

    /**
     * Builds the listener that drives most interactions from the string user data on both bodies
     * of a contact. Changes that remove bodies or change damage are posted with runOnUpdateThread,
     * so they run outside the physics step.
     */
    private ContactListener createContactListener() {

        ContactListener contactListener = new ContactListener() {

            public void beginContact(Contact contact) {

                final Fixture fixtureA = contact.getFixtureA();
                final Fixture fixtureB = contact.getFixtureB();


                // Every rule below casts user data to String, so contacts that involve any
                // untagged body are ignored here.
                if (fixtureA.getBody().getUserData() == null || fixtureB.getBody().getUserData() == null) {
                    return;
                }


                // A falling arrow freezes as a static body on whatever it touches, except the
                // arrow block it fell from, which sits just above its spawn point.
                if (fixtureA.getBody().getUserData().equals("arrow") && !fixtureB.getBody().getUserData().equals("arrowblock")) {
                    fixtureA.getBody().setType(BodyDef.BodyType.StaticBody);
                }

                if (fixtureB.getBody().getUserData().equals("arrow") && !fixtureA.getBody().getUserData().equals("arrowblock")) {
                    fixtureB.getBody().setType(BodyDef.BodyType.StaticBody);
                }



                // A body tagged "life" bounces off walls, sensors and enemies by negating its x
                // velocity. An enemy it touches also turns around.
                if (fixtureB.getBody().getUserData().equals("life")) {
                    if (fixtureA.getBody().getUserData().equals("limit")
                            || fixtureA.getBody().getUserData().equals("sensor_platform")
                            || ((String) fixtureA.getBody().getUserData()).startsWith("enemy")) {
                        fixtureB.getBody().setLinearVelocity(-fixtureB.getBody().getLinearVelocity().x, fixtureB.getBody().getLinearVelocity().y);

                        if (((String) fixtureA.getBody().getUserData()).startsWith("enemy")) {
                            // substring(5) strips "enemy". For example, "enemy12" gives index 12
                            // in enemies.
                            int enemyIndex = Integer.valueOf(((String) fixtureA.getBody().getUserData()).substring(5));
                            enemies.get(enemyIndex).turnAround();
                        }
                    }
                }

                // A spring fires only when the player's body centre is more than 1 unit above the
                // spring top's centre. The top sprite and body switch off for 0.3 s and the base
                // shows tile 1. The player then lands on the "downSpring" body, whose elasticity
                // of 1.2 returns more speed than it received.
                if (fixtureA.getBody().getUserData().equals("player") && ((String) fixtureB.getBody().getUserData()).startsWith("spring")) {
                    // substring(6) strips "spring". For example, "spring3" indexes springSprites
                    // and springAnimatedSprites at 3.
                    final int springIndex = Integer.valueOf(((String) fixtureB.getBody().getUserData()).substring(6));

                    if (fixtureA.getBody().getPosition().y > fixtureB.getBody().getPosition().y + 1.f) {

                        springSprites.get(springIndex).setVisible(false);
                        physicsWorld.getPhysicsConnectorManager().findBodyByShape(springSprites.get(springIndex)).setActive(false);

                        springAnimatedSprites.get(springIndex).setCurrentTileIndex(1);
                        // After 0.3 s the sound plays and the spring top returns, with its body
                        // active again, so the next landing can fire it.
                        engine.registerUpdateHandler(new TimerHandler(.3f, new ITimerCallback() {
                            @Override
                            public void onTimePassed(TimerHandler handler) {
                                engine.unregisterUpdateHandler(handler);

                                if (gameContext.springSound != null && !gameContext.springSound.isReleased()) {
                                    gameContext.springSound.play();
                                }

                                springSprites.get(springIndex).setVisible(true);
                                physicsWorld.getPhysicsConnectorManager().findBodyByShape(springSprites.get(springIndex)).setActive(true);

                                springAnimatedSprites.get(springIndex).setCurrentTileIndex(0);
                            }
                        }));
                    }
                }

                // Landing on a solid body refills jumps. Walls, sensors, enemies, "life", springs
                // and the spring base do not count, and the player's centre must be more than 3
                // units above the other body's centre, which rules out side bumps.
                if (fixtureB.getBody().getUserData().equals("player")) {
                    if (!fixtureA.getBody().getUserData().equals("limit")
                            && !fixtureA.getBody().getUserData().equals("sensor_platform")
                            && !((String) fixtureA.getBody().getUserData()).startsWith("enemy")
                            && !fixtureA.getBody().getUserData().equals("life")
                            && !((String) fixtureA.getBody().getUserData()).startsWith("spring")
                            && !fixtureA.getBody().getUserData().equals("downSpring")) {
                        if (fixtureB.getBody().getPosition().y > fixtureA.getBody().getPosition().y + 3) {
                            player.refillJumps();
                        }
                    }

                    // The same spring rule for when Box2D reports the player as fixtureB.
                    if (((String) fixtureA.getBody().getUserData()).startsWith("spring")) {
                        final int springIndex = Integer.valueOf(((String) fixtureA.getBody().getUserData()).substring(6));

                        if (fixtureB.getBody().getPosition().y > fixtureA.getBody().getPosition().y + 1.f) {

                            springSprites.get(springIndex).setVisible(false);
                            physicsWorld.getPhysicsConnectorManager().findBodyByShape(springSprites.get(springIndex)).setActive(false);

                            springAnimatedSprites.get(springIndex).setCurrentTileIndex(1);
                            engine.registerUpdateHandler(new TimerHandler(.3f, new ITimerCallback() {
                                @Override
                                public void onTimePassed(TimerHandler handler) {
                                    engine.unregisterUpdateHandler(handler);

                                    if (gameContext.springSound != null && !gameContext.springSound.isReleased()) {
                                        gameContext.springSound.play();
                                    }

                                    springSprites.get(springIndex).setVisible(true);
                                    physicsWorld.getPhysicsConnectorManager().findBodyByShape(springSprites.get(springIndex)).setActive(true);

                                    springAnimatedSprites.get(springIndex).setCurrentTileIndex(0);
                                }
                            }));
                        }
                    }

                }


                // A platform hit from below. The player's sprite must be more than 120 px under
                // the block's. An upward-moving player gets a -50 impulse down, and the block
                // triggers once, because setCollidable(false) is set first.
                if (fixtureB.getBody().getUserData().equals("player")
                        && ((String) fixtureA.getBody().getUserData()).startsWith("platform")) {
                    // substring(8) strips "platform". Hidden twins carry their visible block's
                    // index, so either twin reaches the same list entry.
                    String platformIndex = ((String) fixtureA.getBody().getUserData()).substring(8);

                    if (player.getY() < platforms.get(Integer.valueOf(platformIndex)).getY() - 120) {
                        if (player.getBody().getLinearVelocity().y > 0) {
                            player.getBody().applyLinearImpulse(new Vector2(0, -50), player.getBody().getWorldCenter(), true);
                        }
                        if (platforms.get(Integer.valueOf(platformIndex)).isCollidable()) {
                            platforms.get(Integer.valueOf(platformIndex)).setCollidable(false);
                            platforms.get(Integer.valueOf(platformIndex)).trigger();
                        }
                    }
                }

                // A bullet contact with anything. For dynamic bullets, the oldest queued bullet is
                // hidden, deactivated and dequeued on the update thread. Charge-mode bullets skip
                // this and are removed by going off screen or hitting a boss.
                if (fixtureA.getBody().getUserData().equals("bullet") || fixtureB.getBody().getUserData().equals("bullet")) {

                    engine.runOnUpdateThread(new Runnable() {
                        @Override
                        public void run() {

                            if (kinematicBullet) {
                                return;
                            }

                            if (bullets.size() > 0) {
                                bullets.get(0).setVisible(false);

                                // The body is found through the sprite's physics connector,
                                // because the queue stores only sprites.
                                physicsWorld.getPhysicsConnectorManager().findPhysicsConnectorByShape(bullets.get(0)).getBody().setActive(false);
                                bullets.remove(0);
                            }
                        }
                    });

                    // An enemy hit by a bullet plays the hit sound, takes damage, is knocked in
                    // the direction of the bullet's x velocity and loses its body. The work is
                    // deferred to the update thread.
                    if (((String) fixtureA.getBody().getUserData()).startsWith("enemy")) {
                        final String enemyIndex = ((String) fixtureA.getBody().getUserData()).substring(5);

                        engine.runOnUpdateThread(new Runnable() {
                            @Override
                            public void run() {

                                if (gameContext.hitSound != null && !gameContext.hitSound.isReleased()) {
                                    gameContext.hitSound.play();
                                }

                                enemies.get(Integer.valueOf(enemyIndex)).takeDamage();

                                enemies.get(Integer.valueOf(enemyIndex)).
                                        bounceAway(fixtureB.getBody().getLinearVelocity().x);
                                enemies.get(Integer.valueOf(enemyIndex)).getBody().setActive(false);
                            }
                        });
                    }

                    if (((String) fixtureB.getBody().getUserData()).startsWith("enemy")) {
                        final String enemyIndex = ((String) fixtureB.getBody().getUserData()).substring(5);

                        engine.runOnUpdateThread(new Runnable() {
                            @Override
                            public void run() {

                                if (gameContext.hitSound != null && !gameContext.hitSound.isReleased()) {
                                    gameContext.hitSound.play();
                                }

                                enemies.get(Integer.valueOf(enemyIndex)).takeDamage();

                                enemies.get(Integer.valueOf(enemyIndex)).
                                        bounceAway(fixtureA.getBody().getLinearVelocity().x);
                                enemies.get(Integer.valueOf(enemyIndex)).getBody().setActive(false);
                            }
                        });
                    }



                    // substring(16) strips "finalflyingenemy" to index flyingEnemies. This damage
                    // is applied immediately rather than deferred.
                    if (((String) fixtureA.getBody().getUserData()).startsWith("finalflyingenemy")) {
                        final int flyingIndex = Integer.valueOf(((String) fixtureA.getBody().getUserData()).substring(16));
                        flyingEnemies.get(flyingIndex).takeDamage();
                    }

                    if (((String) fixtureB.getBody().getUserData()).startsWith("finalflyingenemy")) {
                        final int flyingIndex = Integer.valueOf(((String) fixtureB.getBody().getUserData()).substring(16));
                        flyingEnemies.get(flyingIndex).takeDamage();
                    }



                }

                // Player against an enemy. When the player's centre is less than 4.6 units above
                // the enemy's, it counts as a side hit: the player is hurt and the enemy turns.
                // Otherwise it is a stomp.
                if (fixtureB.getBody().getUserData().equals("player")
                        && ((String) fixtureA.getBody().getUserData()).startsWith("enemy")) {

                    if (fixtureB.getBody().getPosition().y < fixtureA.getBody().getPosition().y + 4.6f) {
                        player.onHurt();
                        String enemyIndex = ((String) fixtureA.getBody().getUserData()).substring(5);
                        enemies.get(Integer.valueOf(enemyIndex)).turnAround();
                    } else {
                        final String enemyIndex = ((String) fixtureA.getBody().getUserData()).substring(5);

                        // Stomp: the player is bounced to an upward speed of 8, the enemy shows
                        // tile 3, takes damage and loses its body, and it is hidden 1 s later.
                        engine.runOnUpdateThread(new Runnable() {
                            @Override
                            public void run() {

                                if (gameContext.hitSound != null && !gameContext.hitSound.isReleased()) {
                                    gameContext.hitSound.play();
                                }

                                player.getBody().setLinearVelocity(player.getBody().getLinearVelocity().x, 8);
                                enemies.get(Integer.valueOf(enemyIndex)).stopAnimation(3);
                                enemies.get(Integer.valueOf(enemyIndex)).takeDamage();
                                enemies.get(Integer.valueOf(enemyIndex)).getBody().setActive(false);

                                engine.registerUpdateHandler(new TimerHandler(1.0f, new ITimerCallback() {
                                    @Override
                                    public void onTimePassed(TimerHandler handler) {

                                        handler.reset();

                                        engine.unregisterUpdateHandler(handler);


                                        enemies.get(Integer.valueOf(enemyIndex)).setVisible(false);
                                    }
                                }));
                            }
                        });

                    }

                }

                // Enemies turn at walls, at invisible sensors placed on block edges, and at spring
                // bases, which keeps them pacing their ledge.
                if (fixtureA.getBody().getUserData().equals("sensor_platform")
                        || fixtureA.getBody().getUserData().equals("limit")
                        || fixtureA.getBody().getUserData().equals("downSpring")) {
                    if (((String) fixtureB.getBody().getUserData()).startsWith("enemy")) {
                        String enemyIndex = ((String) fixtureB.getBody().getUserData()).substring(5);
                        enemies.get(Integer.valueOf(enemyIndex)).turnAround();
                    }
                }

                if (fixtureB.getBody().getUserData().equals("sensor_platform")
                        || fixtureB.getBody().getUserData().equals("limit")
                        || fixtureB.getBody().getUserData().equals("downSpring")) {
                    if (((String) fixtureA.getBody().getUserData()).startsWith("enemy")) {
                        String enemyIndex = ((String) fixtureA.getBody().getUserData()).substring(5);
                        enemies.get(Integer.valueOf(enemyIndex)).turnAround();
                    }
                }

                // Two enemies meet. One more than 10 px higher than the other turns alone, and at
                // about the same height both turn. For example, at y 500 and 505 both reverse.
                if (((String) fixtureA.getBody().getUserData()).startsWith("enemy")
                        && ((String) fixtureB.getBody().getUserData()).startsWith("enemy")) {
                    String enemyIndex1 = ((String) fixtureA.getBody().getUserData()).substring(5);
                    String enemyIndex2 = ((String) fixtureB.getBody().getUserData()).substring(5);

                    if (enemies.get(Integer.valueOf(enemyIndex1)).getY() > enemies.get(Integer.valueOf(enemyIndex2)).getY() + 10) {
                        enemies.get(Integer.valueOf(enemyIndex1)).turnAround();
                    } else if (enemies.get(Integer.valueOf(enemyIndex2)).getY() > enemies.get(Integer.valueOf(enemyIndex1)).getY() + 10) {
                        enemies.get(Integer.valueOf(enemyIndex2)).turnAround();
                    } else {
                        enemies.get(Integer.valueOf(enemyIndex1)).turnAround();
                        enemies.get(Integer.valueOf(enemyIndex2)).turnAround();
                    }


                }

                // 0.3 s after the player touches a falling block, the block becomes kinematic and
                // sinks at 20 units per second, ignoring gravity.
                if (fixtureA.getBody().getUserData().equals("falling") && fixtureB.getBody().getUserData().equals("player")) {
                    engine.registerUpdateHandler(new TimerHandler(.3f, new ITimerCallback() {
                        @Override
                        public void onTimePassed(final TimerHandler handler) {
                            handler.reset();
                            engine.unregisterUpdateHandler(handler);
                            fixtureA.getBody().setType(BodyDef.BodyType.KinematicBody);
                            fixtureA.getBody().setLinearVelocity(0, -20);
                        }
                    }));
                }

                // An enemy bullet hurts the player on contact and is deactivated on the update
                // thread. This happens on any contact except with a "limit" wall.
                if (fixtureB.getBody().getUserData().equals("enembullet")
                        && !fixtureA.getBody().getUserData().equals("limit")) {
                    if (fixtureA.getBody().getUserData().equals("player")) {
                        player.onHurt();
                    }
                    engine.runOnUpdateThread(new Runnable() {
                        @Override
                        public void run() {

                            fixtureB.getBody().setActive(false);
                        }
                    });
                }

                if (fixtureA.getBody().getUserData().equals("enembullet")
                        && !fixtureB.getBody().getUserData().equals("limit")) {
                    if (fixtureB.getBody().getUserData().equals("player")) {
                        player.onHurt();
                    }
                    engine.runOnUpdateThread(new Runnable() {
                        @Override
                        public void run() {
                            fixtureA.getBody().setActive(false);
                        }
                    });
                }
            }

            // Separation events, read from the same string tags as beginContact.
            public void endContact(Contact contact) {
                final Fixture fixtureA = contact.getFixtureA();
                final Fixture fixtureB = contact.getFixtureB();


                if (fixtureA.getBody().getUserData() == null || fixtureB.getBody().getUserData() == null) {
                    return;
                }

                // A "life" body that separates from an enemy becomes kinematic, so it keeps its
                // velocity and is no longer pulled by gravity.
                if (fixtureA.getBody().getUserData().equals("life"
                )) {
                    if (((String) fixtureB.getBody().getUserData()).startsWith("enemy")) {
                        fixtureA.getBody().setType(BodyDef.BodyType.KinematicBody);
                    }
                }

                if (fixtureB.getBody().getUserData().equals("life"
                )) {
                    if (((String) fixtureA.getBody().getUserData()).startsWith("enemy")) {
                        fixtureB.getBody().setType(BodyDef.BodyType.KinematicBody);
                    }
                }

                // Leaving a solid surface uses up a jump. The exclusion list matches the landing
                // rule in beginContact except for "life".
                if (fixtureB.getBody().getUserData().equals("player")
                        && !fixtureA.getBody().getUserData().equals("limit")
                        && !fixtureA.getBody().getUserData().equals("sensor_platform")
                        && !((String) fixtureA.getBody().getUserData()).startsWith("enemy")
                        && !fixtureA.getBody().getUserData().equals("downSpring")
                        && !((String) fixtureA.getBody().getUserData()).startsWith("spring")) {
                    player.useJump();
                }
            }

            // Empty, but required by the ContactListener interface.
            public void postSolve(Contact contact, ContactImpulse impulse) {

            }

            public void preSolve(Contact contact, Manifold oldManifold) {

            }
        };
        return contactListener;
    }

    /**
     * Builds the four HUD buttons. Each overrides onAreaTouched for its action and preDraw to
     * enable dithering. Their touch areas are registered only after the loading delay.
     */
    private void createControls() {

        jumpButton = new Sprite(2940.0505f, 220, gameContext.jumpButtonRegion, vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(final TouchEvent sceneTouchEvent, final float touchAreaLocalX, final float touchAreaLocalY) {
                // Each press jumps, re-arms the idle comic and hides any comic shown. The release
                // starts the idle clock.
                if (sceneTouchEvent.isActionDown()) {
                    player.jump();
                    lastReleaseTime = -1;
                    comicPending = true;
                    if (comicSprite != null) {
                        comicSprite.setVisible(false);
                        comicText.setVisible(false);
                    }
                } else if (sceneTouchEvent.isActionUp()) {
                    lastReleaseTime = System.currentTimeMillis();
                }
                return super.onAreaTouched(sceneTouchEvent, touchAreaLocalX, touchAreaLocalY);
            }

            @Override
            protected void preDraw(GLState pGLState, Camera pCamera) {
                super.preDraw(pGLState, pCamera);
                pGLState.enableDither();
            }
        };

        shootButton = new Sprite(3500.1367f, 220, gameContext.shootButtonRegion, vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(final TouchEvent sceneTouchEvent, final float touchAreaLocalX, final float touchAreaLocalY) {
                // With dynamic bullets, a press fires at once. In charge mode it records the press
                // time and shows the growing aim sprite, and the release fires the shot.
                if (sceneTouchEvent.isActionDown()) {
                    if (!kinematicBullet) {
                        fireBullet(0);
                    } else {
                        if (canShoot) {
                            touchDownTime = System.currentTimeMillis();
                            createAimSprite();
                        }
                    }
                    lastReleaseTime = -1;
                    comicPending = true;
                    if (comicSprite != null) {
                        comicSprite.setVisible(false);
                        comicText.setVisible(false);
                    }
                } else if (sceneTouchEvent.isActionUp()) {

                    if (kinematicBullet && canShoot && touchDownTime != -1) {
                        // Charge length in units of 300 ms. For example, holding 900 ms gives 3.0.
                        // fireBullet raises values under 2 to 2 and caps them at 10, so holds
                        // shorter than 600 ms and longer than 3000 ms get the same size.
                        final float scaling = (System.currentTimeMillis() - touchDownTime) / 300f;
                        if (aimSprite != null) {
                            // The aim sprite is removed from the player on the update thread, in
                            // the same way other removals in this scene are deferred.
                            engine.runOnUpdateThread(new Runnable() {
                                @Override
                                public void run() {
                                    player.detachChild(aimSprite);
                                }
                            });
                        }


                        // Both charge sounds are paused and rewound to 0, so the next charge
                        // starts from the beginning.
                        if (gameContext.chargeSound != null && ! gameContext.chargeSound.isReleased() && gameContext.chargeSound.isPlaying()) {
                            gameContext.chargeSound.pause();
                            gameContext.chargeSound.seekTo(0);
                        }

                        if (gameContext.chargeLoopSound != null && ! gameContext.chargeLoopSound.isReleased() && gameContext.chargeLoopSound.isPlaying()) {
                            gameContext.chargeLoopSound.pause();
                            gameContext.chargeLoopSound.seekTo(0);
                        }

                        fireBullet(scaling);
                        touchDownTime = -1;
                    }
                    lastReleaseTime = System.currentTimeMillis();
                }
                return super.onAreaTouched(sceneTouchEvent, touchAreaLocalX, touchAreaLocalY);
            }

            @Override
            protected void preDraw(GLState pGLState, Camera pCamera) {
                super.preDraw(pGLState, pCamera);
                pGLState.enableDither();
            }
        };

        // Down and move events set the flag that onManagedUpdate repeats and face the aim sprite
        // left. Up and outside events clear the flag, stop the player and start the idle clock.
        leftButton = new Sprite(300, 220, gameContext.leftButtonRegion, vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(final TouchEvent touchEvent, final float touchAreaLocalX, final float touchAreaLocalY) {
                if (!touchEvent.isActionUp() && !touchEvent.isActionOutside()) {
                    if (touchEvent.isActionDown() || touchEvent.isActionMove()) {
                        movingLeft = true;
                        movingRight = false;
                        player.moveLeft();
                        if (aimSprite != null) {
                            // The aim sprite is the player's child. Its x is the player's centre
                            // minus 130 px, which puts it on the side the player now faces.
                            aimSprite.setPosition((player.getWidth() / 2) - 130f, player.getHeight() / 2);
                        }
                        lastReleaseTime = -1;
                        comicPending = true;
                        if (comicSprite != null) {
                            comicSprite.setVisible(false);
                            comicText.setVisible(false);
                        }
                    }
                } else {
                    movingLeft = false;
                    player.idle();
                    lastReleaseTime = System.currentTimeMillis();
                }
                return super.onAreaTouched(touchEvent, touchAreaLocalX, touchAreaLocalY);
            }

            @Override
            protected void preDraw(GLState pGLState, Camera pCamera) {
                super.preDraw(pGLState, pCamera);
                pGLState.enableDither();
            }
        };

        // Mirror of the left button: it sets movingRight, clears movingLeft, and puts the aim
        // sprite 130 px to the right of centre.
        rightButton = new Sprite(860.0032f, 220, gameContext.rightButtonRegion, vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(final TouchEvent touchEvent, final float touchAreaLocalX, final float touchAreaLocalY) {
                if (!touchEvent.isActionUp() && !touchEvent.isActionOutside()) {
                    if (touchEvent.isActionDown() || touchEvent.isActionMove()) {
                        movingRight = true;
                        movingLeft = false;
                        player.moveRight();
                        if (aimSprite != null) {
                            aimSprite.setPosition((player.getWidth() / 2) + 130f, player.getHeight() / 2);
                        }
                        lastReleaseTime = -1;
                        comicPending = true;
                        if (comicSprite != null) {
                            comicSprite.setVisible(false);
                            comicText.setVisible(false);
                        }
                    }
                } else {
                    movingRight = false;
                    player.idle();
                    lastReleaseTime = System.currentTimeMillis();
                }
                return super.onAreaTouched(touchEvent, touchAreaLocalX, touchAreaLocalY);
            }

            @Override
            protected void preDraw(GLState pGLState, Camera pCamera) {
                super.preDraw(pGLState, pCamera);
                pGLState.enableDither();
            }
        };

        // All buttons are enlarged ×1.6 and drawn at half opacity, so the level stays visible
        // under them.
        shootButton.setScale(1.6f);
        jumpButton.setScale(1.6f);
        leftButton.setScale(1.6f);
        rightButton.setScale(1.6f);

        shootButton.setAlpha(0.5f);
        jumpButton.setAlpha(0.5f);
        leftButton.setAlpha(0.5f);
        rightButton.setAlpha(0.5f);

        hud.attachChild(jumpButton);
        hud.attachChild(shootButton);
        hud.attachChild(leftButton);
        hud.attachChild(rightButton);
    }

    /**
     * Shows one HUD token per remaining life and the "xN" counter. In campaign it first restores
     * lives from elapsed time.
     */
    private void initLivesHud() {

        if (levelMode == 0) {
            SessionTimer timer = new SessionTimer();
            // One life is restored for every five minutes elapsed
            long livesToRestore = (System.currentTimeMillis() - timer.getTimestamp(activity)) / (1000 * 60 * 5);
            if (livesToRestore > 0 && timer.getTimestamp(activity) > 0) {
                // The timestamp is saved again before the lives are added, so the next count
                // starts from this save.
                timer.saveTimestamp(activity);
                for (int i = 0; i < livesToRestore; i++) {
                    LivesManager.getInstance(activity).addLife(0);
                }
            }
        }

        int iconY = 2050;
        float iconX = 100;
        // One token per life, tagged 1 to N and placed 100 px apart from x 100. Only the first is
        // visible, and the text at x 250 reports the count.
        for (int i = 0; i < LivesManager.getInstance(activity).getLives(levelMode); i++) {
            Sprite lifeToken = new Sprite(iconX, iconY, gameContext.tokenRegion, vertexBufferObjectManager) {

                @Override
                protected void preDraw(GLState pGLState, Camera pCamera) {
                    super.preDraw(pGLState, pCamera);
                    pGLState.enableDither();
                }
            };
            lifeToken.setTag(i + 1);
            lifeToken.setScale(1.5f);
            if (i != 0) {
                lifeToken.setVisible(false);
            }
            hud.attachChild(lifeToken);

            iconX = iconX + 100;
        }

        // Remaining lives counter
        livesText = new Text(250, iconY, gameContext.font, "0123456789", vertexBufferObjectManager);
        livesText.setText("x" + LivesManager.getInstance(activity).getLives(levelMode));
        livesText.setScale(1.5f);
        hud.attachChild(livesText);
    }

    /**
     * Maps the saved "bullet" id to a texture, a sound and a bullet mode: 0 and 1 give dynamic
     * bullets and 2 gives charge mode. Any other id returns null and leaves kinematicBullet and
     * shootSound unchanged.
     */
    private ITextureRegion getBulletRegion() {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(activity);

        long bulletId = preferences.getLong("bullet", 0);

        if (bulletId == 0) {
            kinematicBullet = false;
            shootSound = gameContext.normalShootSound;
            return gameContext.normalBulletRegion;
        } else if (bulletId == 1) {
            kinematicBullet = false;
            shootSound = gameContext.fastShootSound;
            return gameContext.fastBulletRegion;
        } else if (bulletId == 2) {
            kinematicBullet = true;
            shootSound = gameContext.laserShootSound;
            return gameContext.laserBulletRegion;
        }
        return null;
    }

    /**
     * Maps the saved "player" id to a texture and a jump count: id 1 gets 2 jumps, and ids 0 and 2
     * get 1. An unknown id returns null with 1 jump.
     */
    private ITiledTextureRegion getPlayerRegion() {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(activity);

        long playerId = preferences.getLong("player", 0);

        if (playerId == 0) {
            jumpsLeft = 1;
            return gameContext.playerRegion0;
        } else if (playerId == 1) {
            jumpsLeft = 2;
            return gameContext.playerRegion1;
        } else if (playerId == 2) {
            jumpsLeft = 1;
            return gameContext.playerRegion2;
        }
        jumpsLeft = 1;
        return null;
    }

    /**
     * Stars out of collectedCount / totalCount, using the same thresholds as the HUD icons. For
     * example, with 9 total, 9 gives 3 stars, 6 to 8 give 2, and 3 to 5 give 1 (since 9 × 0.33 =
     * 2.97). With 0 total, even 0 collected gives 3.
     */
    private int computeStars() {
        if (collectedCount >= totalCount) {
            return 3;
        } else if (collectedCount >= ((float) totalCount * 2) / 3) {
            return 2;
        } else if (collectedCount >= totalCount * 0.33f) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Starts the charge: it hides any previous aim sprite, plays the charge sound and, when that
     * completes, loops the second sound. It then attaches a new aim sprite to the player on the
     * side it faces.
     */
    private void createAimSprite() {
        if (aimSprite != null) {
            aimSprite.setVisible(false);
        }

        if (gameContext.chargeSound != null && ! gameContext.chargeSound.isReleased()) {
            gameContext.chargeSound.play();
            // MediaPlayer calls this listener when the first sound finishes, which is how the
            // looping sound follows without a gap check.
            gameContext.chargeSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {


                    if (gameContext.chargeLoopSound != null && ! gameContext.chargeLoopSound.isReleased()) {
                        gameContext.chargeLoopSound.play();
                        gameContext.chargeLoopSound.setLooping(true);
                    }

                }
            });
        }


        // Tile indices below 10 mean the player faces right, so the aim sprite goes 130 px right
        // of centre, and otherwise 130 px left.
        aimSprite = new Sprite(player.getCurrentTileIndex() < 10 ? (player.getWidth() / 2) + 130f : (player.getWidth() / 2) - 130f, player.getHeight() / 2, bulletTextureRegion, vertexBufferObjectManager) {
            @Override
            protected void onManagedUpdate(final float pSecondsElapsed) {
                // The aim sprite grows by 0.2 each frame until its scale reaches 2, so from 1 it
                // takes about five frames.
                if (getScaleX() < 2f) {
                    setScale(getScaleX() + 0.2f);
                }
                super.onManagedUpdate(pSecondsElapsed);
            }

            @Override
            protected void preDraw(GLState pGLState, Camera pCamera) {
                super.preDraw(pGLState, pCamera);
                pGLState.enableDither();
            }
        };
        aimSprite.setVisible(true);
        player.attachChild(aimSprite);
    }

    /**
     * Tutorial labels for level 0: two are attached to enemies 0 and 1 so they move with them, and
     * two are fixed at scene positions x 2270 and 4300.
     */
    private void addTutorialTexts() {

        Text first = new Text(100, 300, gameContext.font, activity.getString(R.string.shoot_me), vertexBufferObjectManager);
        first.setColor(Color.WHITE);
        first.setScale(2.0f);
        enemies.get(0).attachChild(first);

        Text second = new Text(100, 300, gameContext.font, activity.getString(R.string.crash_me), vertexBufferObjectManager);
        second.setColor(Color.WHITE);
        second.setScale(2.0f);
        enemies.get(1).attachChild(second);

        Text third = new Text(2270, 430, gameContext.font, activity.getString(R.string.jump), vertexBufferObjectManager);
        third.setColor(Color.WHITE);
        third.setScale(2.0f);
        attachChild(third);

        Text fourth = new Text(4300, 430, gameContext.font, activity.getString(R.string.double_jump), vertexBufferObjectManager);
        fourth.setColor(Color.WHITE);
        fourth.setScale(2.0f);
        attachChild(fourth);



    }

    /**
     * Level-31 event that runs once, when the player first reaches x 1000. It shows the hidden
     * twins and spawns a chaser 500 px behind the player that keeps moving toward the player.
     */
    private void triggerHiddenPlatforms() {
        if (revealPending
                && player.getX() >= 1000) {
            revealPending = false;

            for (final BounceBlock platform : platforms) {
            }

            // Reveal hidden platforms
            for (BounceBlock hiddenPlatform : hiddenPlatforms) {
                hiddenPlatform.setVisible(true);
            }

            // Each frame the chaser hides every visible block at or left of its own x, removing
            // the floor behind it, and hurts the player on overlap.
            Sprite chaser = new Sprite(player.getX() - 500, player.getY(), gameContext.chaserRegion, vertexBufferObjectManager) {

                protected void onManagedUpdate(float pSecondsElapsed) {
                    // Hide the platforms the chaser has already passed
                    for (BounceBlock platform : platforms) {

                        if (platform.getX() <= getX()
                                && platform.isVisible()) {
                            platform.setVisible(false);
                        }

                    }

                    if (collidesWith(player)) {
                        player.onHurt();
                    }

                    super.onManagedUpdate(pSecondsElapsed);
                }

            };

            // The chaser is scaled ×4 before the modifier moves it, so its collision box is the
            // scaled one.
            chaser.setScale(4.0f);
            attachChild(chaser);

            MoveModifier moveModifier = new MoveModifier(.7f, player.getX() - 500, player.getY(),
                    player.getX(), player.getY()) {

                protected void onChaseUpdate(float pSecondsElapsed, IEntity pItem) {
                    super.onManagedUpdate(pSecondsElapsed, pItem);
                }

                protected void onChaseFinished(IEntity pItem) {
                    // When a 0.7 s leg finishes, reset is called with the chaser's and the
                    // player's current coordinates before the base finish handling runs.
                    reset(.7f, pItem.getX(), player.getX(), pItem.getY(), player.getY());
                    super.onModifierFinished(pItem);
                }

                @Override
                protected void onManagedUpdate(float pSecondsElapsed, IEntity pItem) {
                    onChaseUpdate(pSecondsElapsed, pItem);
                }

                @Override
                protected void onModifierFinished(IEntity pItem) {
                    onChaseFinished(pItem);
                }
            };

            chaser.registerEntityModifier(moveModifier);
        }
    }

    /**
     * Does nothing unless canShoot is set, so one bullet exists at a time for this gate. It spawns
     * the bullet 180 px ahead of the player at the player's height and sends it at ±50 units per
     * second according to facing.
     */
    private void fireBullet(final float scaling) {
        if (canShoot) {
            canShoot = false;

            if (shootSound != null && ! shootSound.isReleased()) {
                shootSound.play();
            }

            float[] bulletPosition;

            int speed;

            // Tile index below 10 means facing right, the same test createAimSprite uses.
            if (player.getCurrentTileIndex() < 10) {
                bulletPosition = new float[]{player.getX() + 180, player.getY()};

                speed = 50;
            } else {
                bulletPosition = new float[]{player.getX() - 180, player.getY()};

                speed = -50;
            }

            bulletSprite = new Sprite(bulletPosition[0], bulletPosition[1], bulletTextureRegion, vertexBufferObjectManager) {
                @Override
                protected void onManagedUpdate(float pSecondsElapsed) {
                    // Charge-mode bullets end within 70 px of the view's edge, since the view is
                    // 3840 wide around the camera centre. For example, with the centre at 5000,
                    // the bullet ends at x ≥ 6850 or x ≤ 3150, and shooting is re-enabled.
                    if ((getX() >= camera.getCenterX() + 1920 - 70 || getX() <= camera.getCenterX() - 1920 + 70) && kinematicBullet && isVisible()) {
                        setVisible(false);

                        if (bulletBody != null) {
                            bulletBody.setActive(false);
                        }
                        bulletSprite = null;

                        canShoot = true;
                    }
                    super.onManagedUpdate(pSecondsElapsed);
                }

                @Override
                protected void preDraw(GLState pGLState, Camera pCamera) {
                    super.preDraw(pGLState, pCamera);
                    pGLState.enableDither();
                }
            };

            // Zero density, elasticity and friction. Charge-mode bullets are kinematic, so gravity
            // does not bend them, and dynamic bullets take the world's -30 gravity.
            bulletBody = PhysicsFactory.createBoxBody(physicsWorld, bulletSprite, kinematicBullet ? BodyDef.BodyType.KinematicBody : BodyDef.BodyType.DynamicBody, PhysicsFactory
                    .createFixtureDef(0f, 0f, 0f));

            if (kinematicBullet) {
                // Charge-mode bullet scale is the hold ratio clamped to the range 2 to 10.
                if (scaling < 2f) {
                    bulletSprite.setScale(2f);
                } else {
                    bulletSprite.setScale(scaling > 10 ? 10 : scaling);
                }
            }

            bulletBody.setUserData("bullet");
            bulletBody.setFixedRotation(true);

            // updatePosition true and updateRotation false, so the sprite follows the body's
            // position only. The camera is nudged on each connector update.
            physicsWorld.registerPhysicsConnector(new PhysicsConnector(bulletSprite, bulletBody, true,
                    false) {
                @Override
                public void onUpdate(float pSecondsElapsed) {
                    super.onUpdate(pSecondsElapsed);
                    camera.onUpdate(0.1f);
                }
            });

            // A left-moving bullet is turned 180° so its texture points the way it travels.
            if (speed < 0) {
                bulletSprite.setRotation(180);
            }

            bulletBody.setLinearVelocity(speed, 0f);

            bullets.add(bulletSprite);

            attachChild(bulletSprite);

            // Dynamic bullets reopen the gate after a fixed 1 s, whatever they hit. Charge-mode
            // bullets wait for the edge check or a boss hit instead.
            if (!kinematicBullet) {
                engine.registerUpdateHandler(new TimerHandler(1, new ITimerCallback() {
                    @Override
                    public void onTimePassed(final TimerHandler handler) {
                        engine.unregisterUpdateHandler(handler);
                        canShoot = true;
                    }
                }));
            }

        }
    }

    /**
     * Plays the blast sound, then after 0.2 s destroys blocks at the point and within two block
     * widths (384 px) in the same row or column. Any other armed TNT in that reach chain-explodes
     * 0.1 s later. The player and enemies within the reach are also affected.
     */
    private void explodeAt(final float x, final float y) {
        if (gameContext.explosionSound != null && ! gameContext.explosionSound.isReleased()) {
            gameContext.explosionSound.seekTo(0);
            gameContext.explosionSound.play();
        }

        engine.registerUpdateHandler(new TimerHandler(.2f, new ITimerCallback() {
            @Override
            public void onTimePassed(final TimerHandler handler) {
                engine.unregisterUpdateHandler(handler);
                for (final BounceBlock platform : platforms) {
                    // Exact float comparison works because blocks are placed at integer steps of
                    // 192. The exploding block itself matches here and loses its body, its sensors
                    // and its visibility.
                    if (platform.getX() == x && platform.getY() == y) {
                        platform.getBody().setActive(false);
                        platform.setVisible(false);

                        List<Body> bodies = platform.getBodies();
                        if (bodies != null && bodies.size() > 0) {
                            for (int i = 0; i < bodies.size(); i++) {
                                bodies.get(i).setActive(false);
                            }
                        }
                    } else if (platform.getX() == x
                            && platform.getY() <= y + 384
                            && platform.getY() >= y - 384) {

                        // Neighbouring TNT with one charge left is disarmed first, so a second
                        // blast cannot prime it again. It shows tile 2 and explodes at its own
                        // position 0.1 s later.
                        if (platform.getBody().getUserData().equals("tnt")) {
                            if (platform.getCharges() == 1) {
                                platform.disableCharges();
                                platform.setCurrentTileIndex(2);
                                engine.registerUpdateHandler(new TimerHandler(.1f, new ITimerCallback() {
                                    @Override
                                    public void onTimePassed(TimerHandler handler) {

                                        if (gameContext.explosionSound != null && ! gameContext.explosionSound.isReleased()) {
                                            gameContext.explosionSound.seekTo(0);
                                        }
                                        explodeAt(platform.getX(), platform.getY());
                                        engine.unregisterUpdateHandler(handler);
                                    }
                                }));
                            }
                        } else {
                            // Any other neighbour simply vanishes, along with the sensor bodies it
                            // owns through addBody.
                            platform.getBody().setActive(false);
                            platform.setVisible(false);
                            List<Body> bodies = platform.getBodies();
                            if (bodies != null && bodies.size() > 0) {
                                for (int i = 0; i < bodies.size(); i++) {
                                    bodies.get(i).setActive(false);
                                }
                            }
                        }
                    } else if (platform.getY() == y
                            && platform.getX() <= x + 384
                            && platform.getX() >= x - 384) {

                        if (platform.getBody().getUserData().equals("tnt")) {
                            if (platform.getCharges() == 1) {
                                platform.disableCharges();
                                platform.setCurrentTileIndex(2);
                                engine.registerUpdateHandler(new TimerHandler(.1f, new ITimerCallback() {
                                    @Override
                                    public void onTimePassed(TimerHandler handler) {

                                        explodeAt(platform.getX(), platform.getY());
                                        engine.unregisterUpdateHandler(handler);
                                    }
                                }));
                            }
                        } else {
                            platform.getBody().setActive(false);
                            platform.setVisible(false);
                            List<Body> bodies = platform.getBodies();
                            if (bodies != null && bodies.size() > 0) {
                                for (int i = 0; i < bodies.size(); i++) {
                                    bodies.get(i).setActive(false);
                                }
                            }
                        }
                    }
                }
                // The player is hurt within 390 px horizontally and 395 px vertically of the
                // blast.
                if (player.getX() >= x - 390 && player.getX() <= x + 390 && player.getY() >= y - 395 && player.getY() <= y + 395) {
                    player.onHurt();
                }
                for (int i = 0; i < enemies.size(); i++) {
                    Walker enemy = enemies.get(i);
                    // Enemies within 384 px horizontally but only 192 px vertically are
                    // deactivated and hidden. They are not damaged and are not removed from the
                    // list, so their indices stay valid.
                    if (enemy.getX() >= x - 384 && enemy.getX() <= x + 384 && enemy.getY() >= y - 192 && enemy.getY() <= y + 192) {
                        enemy.getBody().setActive(false);
                        enemy.setVisible(false);
                    }
                }
            }
        }));
    }

    /**
     * Fires one arrow from an arrow block. The block is tinted red while armed-off, and the arrow
     * falls at 35 units per second. After 3 s the arrow is removed and the block gets its "arrow"
     * label back, so it can fire again.
     */
    private void dropArrow(final LabeledSprite block) {
        block.setColor(Color.RED);
        final Sprite arrow = new Sprite(block.getX(), block.getY() - 96, gameContext.arrowRegion, vertexBufferObjectManager) {
            @Override
            protected void onManagedUpdate(float pSecondsElapsed) {
                // The arrow hurts the player only on overlap while the player's y is at least 100
                // px below the arrow's.
                if (player != null && player.collidesWith(this) && player.getY() <= getY() - 100) {
                    player.onHurt();
                }
                super.onManagedUpdate(pSecondsElapsed);
            }

            @Override
            protected void preDraw(GLState pGLState, Camera pCamera) {
                super.preDraw(pGLState, pCamera);
                pGLState.enableDither();
            }
        };
        final Body arrowBody = PhysicsFactory.createBoxBody(physicsWorld, arrow, BodyDef.BodyType.DynamicBody,
                PhysicsFactory.createFixtureDef(0f, 0f, 0f));

        arrowBody.setFixedRotation(true);

        physicsWorld.registerPhysicsConnector(new PhysicsConnector(arrow, arrowBody, true, false) {
            @Override
            public void onUpdate(float pSecondsElapsed) {
                super.onUpdate(pSecondsElapsed);
                camera.onUpdate(0.1f);
            }
        });
        // The "arrow" tag lets the contact listener freeze the arrow as static when it lands on
        // anything except an arrow block.
        arrowBody.setUserData("arrow");

        arrowBody.setLinearVelocity(0, -35f);

        attachChild(arrow);

        engine.registerUpdateHandler(new TimerHandler(3f, new ITimerCallback() {
            @Override
            public void onTimePassed(final TimerHandler handler) {
                // Removal is deferred to the update thread, like other detach and deactivate steps
                // here.
                engine.runOnUpdateThread(new Runnable() {
                    @Override
                    public void run() {
                        engine.unregisterUpdateHandler(handler);
                        detachChild(arrow);
                        arrowBody.setActive(false);
                        block.setLabel("arrow");
                        block.setColor(Color.WHITE);
                    }
                });

            }
        }));
    }

    /**
     * TNT countdown: tiles 1, 0 and 1 at 0.6 s intervals, then tile 2 and the blast, 2.4 s after
     * priming. Each timer unregisters itself before scheduling the next.
     */
    private void primeTnt(final BounceBlock tnt) {
        engine.registerUpdateHandler(new TimerHandler(0.6f, new ITimerCallback() {
            @Override
            public void onTimePassed(TimerHandler handler) {
                engine.unregisterUpdateHandler(handler);
                tnt.setCurrentTileIndex(1);
                engine.registerUpdateHandler(new TimerHandler(0.6f, new ITimerCallback() {
                    @Override
                    public void onTimePassed(TimerHandler handler) {
                        engine.unregisterUpdateHandler(handler);
                        tnt.setCurrentTileIndex(0);
                        engine.registerUpdateHandler(new TimerHandler(0.6f, new ITimerCallback() {
                            @Override
                            public void onTimePassed(TimerHandler handler) {
                                engine.unregisterUpdateHandler(handler);
                                tnt.setCurrentTileIndex(1);
                                engine.registerUpdateHandler(new TimerHandler(0.6f, new ITimerCallback() {
                                    @Override
                                    public void onTimePassed(TimerHandler handler) {
                                        engine.unregisterUpdateHandler(handler);
                                        tnt.setCurrentTileIndex(2);
                                        explodeAt(tnt.getX(), tnt.getY());
                                    }
                                }));
                            }
                        }));
                    }
                }));

            }
        }));
    }

    /**
     * Campaign only. On finishing the exact threshold level of a stage while maxUnlockedLevel is
     * still at or below it, shows that stage's icon ×2 with the "unlocked" text 250 px below. For
     * example, finishing level 10 with maxUnlockedLevel 10 shows the castle tile 0.
     */
    private void showUnlock(int levelIndex, int maxUnlockedLevel) {
        if (levelMode == 0) {
            Sprite unlockIcon = null;
            Text unlockMessage = null;

            if (levelIndex == LevelStage.PLATFORM2.getThreshold() && maxUnlockedLevel < LevelStage.PLATFORM2.getThreshold() + 1) {
                // Placed at the camera centre in scene coordinates, so it appears mid-screen
                // during the 5 s wait after the exit.
                AnimatedSprite icon = new AnimatedSprite(camera.getCenterX(), camera.getCenterY(), gameContext.castleRegion, vertexBufferObjectManager);
                unlockIcon = icon;
                icon.setCurrentTileIndex(2);
                icon.setScale(2.0f);

                unlockMessage = new Text(camera.getCenterX(), camera.getCenterY() - 250, gameContext.font, activity.getString(R.string.unlocked), vertexBufferObjectManager);
            } else if (levelIndex == LevelStage.COIN.getThreshold() && maxUnlockedLevel < LevelStage.COIN.getThreshold() + 1) {
                Sprite coinIcon = new Sprite(camera.getCenterX(), camera.getCenterY(), gameContext.coinIconRegion, vertexBufferObjectManager);

                unlockIcon = coinIcon;
                coinIcon.setScale(2.0f);

                unlockMessage = new Text(camera.getCenterX(), camera.getCenterY() - 250, gameContext.font, activity.getString(R.string.unlocked), vertexBufferObjectManager);
            } else if (levelIndex == LevelStage.PLATFORM1_3_4.getThreshold() && maxUnlockedLevel < LevelStage.PLATFORM1_3_4.getThreshold() + 1) {
                AnimatedSprite icon = new AnimatedSprite(camera.getCenterX(), camera.getCenterY(), gameContext.castleRegion, vertexBufferObjectManager);
                unlockIcon = icon;
                icon.setCurrentTileIndex(0);
                icon.setScale(2.0f);

                unlockMessage = new Text(camera.getCenterX(), camera.getCenterY() - 250, gameContext.font, activity.getString(R.string.unlocked), vertexBufferObjectManager);
            } else if (levelIndex == LevelStage.TNT.getThreshold() && maxUnlockedLevel < LevelStage.TNT.getThreshold() + 1) {
                AnimatedSprite icon = new AnimatedSprite(camera.getCenterX(), camera.getCenterY(), gameContext.tntRegion, vertexBufferObjectManager);
                unlockIcon = icon;
                icon.setCurrentTileIndex(0);
                icon.setScale(2.0f);

                unlockMessage = new Text(camera.getCenterX(), camera.getCenterY() - 250, gameContext.font, activity.getString(R.string.unlocked), vertexBufferObjectManager);
            } else if (levelIndex == LevelStage.LAVA.getThreshold() && maxUnlockedLevel < LevelStage.LAVA.getThreshold() + 1) {
                AnimatedSprite icon = new AnimatedSprite(camera.getCenterX(), camera.getCenterY(), gameContext.lavaRegion, vertexBufferObjectManager);
                unlockIcon = icon;
                icon.setCurrentTileIndex(0);
                icon.setScale(2.0f);

                unlockMessage = new Text(camera.getCenterX(), camera.getCenterY() - 250, gameContext.font, activity.getString(R.string.unlocked), vertexBufferObjectManager);
            } else if (levelIndex == LevelStage.GROUND2.getThreshold() && maxUnlockedLevel < LevelStage.GROUND2.getThreshold() + 1) {
                AnimatedSprite icon = new AnimatedSprite(camera.getCenterX(), camera.getCenterY(), gameContext.ground2AnimatedRegion, vertexBufferObjectManager);
                unlockIcon = icon;
                icon.setCurrentTileIndex(0);
                icon.setScale(2.0f);

                unlockMessage = new Text(camera.getCenterX(), camera.getCenterY() - 250, gameContext.font, activity.getString(R.string.unlocked), vertexBufferObjectManager);
            } else if (levelIndex == LevelStage.GROUND_FALLING.getThreshold() && maxUnlockedLevel < LevelStage.GROUND_FALLING.getThreshold() + 1) {
                AnimatedSprite icon = new AnimatedSprite(camera.getCenterX(), camera.getCenterY(), gameContext.fallingRegion, vertexBufferObjectManager);
                unlockIcon = icon;
                icon.setCurrentTileIndex(0);
                icon.setScale(2.0f);

                unlockMessage = new Text(camera.getCenterX(), camera.getCenterY() - 250, gameContext.font, activity.getString(R.string.unlocked), vertexBufferObjectManager);
            }

            // Any other level or an already-unlocked stage leaves both values null and shows
            // nothing.
            if (unlockIcon == null || unlockMessage == null) {
                return;
            }


            unlockMessage.setScale(4.0f);

            attachChild(unlockIcon);
            attachChild(unlockMessage);
        }
    }

    /**
     * Shows the speech bubble 200 px right of and 400 px above the player, with the comic string
     * at the given index. The first call creates the sprites and later calls reuse and move them.
     */
    private void showComic(int index) {

        final String[] comics = activity.getResources().getStringArray(R.array.comics);
        if (comicSprite == null) {
            comicSprite = new Sprite(player.getX() + 200, player.getY() + 400, gameContext.comicRegion, vertexBufferObjectManager) {
                @Override
                protected void preDraw(GLState pGLState, Camera pCamera) {
                    super.preDraw(pGLState, pCamera);
                    pGLState.enableDither();
                }
            };
            comicSprite.setScale(3.0f);


            // The text is created with a capacity of 100 characters, so longer comic strings would
            // not fit.
            comicText = new Text(comicSprite.getX(), comicSprite.getY() + 100, gameContext.font, comics[index], 100, vertexBufferObjectManager);

            comicText.setScale(2.0f);
            comicText.setColor(Color.BLACK);

            comicText.setTextOptions(new TextOptions(HorizontalAlign.CENTER));



            comicText.setText(comics[index]);

            attachChild(comicSprite);
            attachChild(comicText);

        } else {
            comicSprite.setPosition(player.getX() + 200, player.getY() + 400);
            comicSprite.setVisible(true);
            comicText.setText(comics[index]);
            comicText.setPosition(comicSprite.getX(), comicSprite.getY() + 100);
            comicText.setVisible(true);
        }
    }

    /**
     * Static access to the last constructed scene.
     */
    public static GameScene getInstance() {
        return instance;
    }

    /**
     * Creates an invisible static box at (x, y) tagged "sensor_platform". Enemies that touch it
     * turn around. It is returned so its block can own it through addBody, and explosions
     * deactivate it together with the block.
     */
    public Body createSensorPlatform(int x, int y) {
        Sprite sensorPlatform = new Sprite(x, y, GameContext.getInstance().sensorRegion, vertexBufferObjectManager) {
            @Override
            protected void preDraw(GLState pGLState, Camera pCamera) {
                super.preDraw(pGLState, pCamera);
                pGLState.enableDither();
            }
        };
        FixtureDef fixtureDef = PhysicsFactory.createFixtureDef(0f, 0f, 0f);
        Body body = PhysicsFactory.createBoxBody(physicsWorld, sensorPlatform, BodyDef.BodyType.StaticBody, fixtureDef);
        body.setUserData("sensor_platform");

        sensorPlatform.setVisible(false);

        attachChild(sensorPlatform);

        return body;
    }

    /**
     * Must run before the constructor body: it sets the 3840×2160 camera, creates the lists and
     * zeroes the counters, then builds the HUD, physics, background and controls in that order.
     * createControls attaches to the HUD made by initHud.
     */
    @Override
    public void init() {

        gameContext.prepareResources();

        camera.set(0, 0, 3840, 2160);

        flyingEnemies = new ArrayList<WalkingEnemy>();
        enemies = new ArrayList<Walker>();
        bullets = new ArrayList<Sprite>();
        platforms = new ArrayList<BounceBlock>();
        hiddenPlatforms = new ArrayList<BounceBlock>();
        springSprites = new ArrayList<Sprite>();
        springAnimatedSprites = new ArrayList<AnimatedSprite>();
        lifeIcons = new AnimatedSprite[3];
        springCount = 0;
        enemyCount = 0;
        platformCount = 0;
        initHud();
        initPhysics();
        initBackground();
        createGameOverText();
        createControls();
    }



    /**
     * Registers the "level" and "entity" handlers, then parses the level from a file or an asset.
     */
    public void loadLevel(final int level) {
        levelLoader = new SimpleLevelLoader(vertexBufferObjectManager);

        levelLoader.registerEntityLoader(new EntityLoader("level") {
            public List<IEntity> loadLevelBounds(final String entityName, final IEntity pEntity, final Attributes attributes, final SimpleLevelEntityLoaderData simpleLevelEntityLoaderData) {
                // Both attributes are required, and getIntAttributeOrThrow throws if either is
                // missing.
                final int w = SAXUtils.getIntAttributeOrThrow(attributes, "width");
                final int h = SAXUtils.getIntAttributeOrThrow(attributes, "height");

                // The camera bounds are at least one view wide. For example, a width of 2000 still
                // gets bounds from 0 to 3840, so the view never shows a narrower area than the
                // screen.
                if (w >= 3840) {
                    camera.setBounds(0, 0, w, h);
                } else {
                    camera.setBounds(0, 0, 3840, h);
                }
                camera.setBoundsEnabled(true);

                final List<IEntity> levelBounds = new ArrayList<IEntity>();
                // The scene itself is returned as the level root, so every entity loaded later is
                // attached directly to this scene.
                levelBounds.add(GameScene.this);

                // Walls are 2000 px taller than the level and centred at half its height, so they
                // also cover jumps above the top. For example, with h 2160 they span 3160 px.
                final int wallHeight = h + 2000;

                leftWall = new Rectangle(-5, h
                        / 2, 10, wallHeight, vertexBufferObjectManager) {
                    @Override
                    protected void preDraw(GLState pGLState, Camera pCamera) {
                        super.preDraw(pGLState, pCamera);
                        pGLState.enableDither();
                    }
                };
                leftWallBody = PhysicsFactory.createBoxBody(physicsWorld, leftWall, BodyDef.BodyType.StaticBody,
                        PhysicsFactory.createFixtureDef(0f, 0f, 0f));
                leftWallBody.setUserData("limit");
                physicsWorld.registerPhysicsConnector(new PhysicsConnector(leftWall, leftWallBody, true, false) {
                    @Override
                    public void onUpdate(float pSecondsElapsed) {
                        super.onUpdate(pSecondsElapsed);
                        camera.onUpdate(0.1f);
                    }
                });
                leftWall.setVisible(false);
                attachChild(leftWall);

                // Right wall at x equal to the level width, tagged "limit" like the left one.
                // Unlike the left wall, it is not kept in a field.
                final Rectangle rightWall = new Rectangle(w, h
                        / 2, 10, wallHeight, vertexBufferObjectManager) {
                    @Override
                    protected void preDraw(GLState pGLState, Camera pCamera) {
                        super.preDraw(pGLState, pCamera);
                        pGLState.enableDither();
                    }
                };
                Body rightWallBody = PhysicsFactory.createBoxBody(physicsWorld, rightWall, BodyDef.BodyType.StaticBody,
                        PhysicsFactory.createFixtureDef(0f, 0f, 0f));
                rightWallBody.setUserData("limit");
                physicsWorld.registerPhysicsConnector(new PhysicsConnector(rightWall, rightWallBody, true, false) {
                    @Override
                    public void onUpdate(float pSecondsElapsed) {
                        super.onUpdate(pSecondsElapsed);
                        camera.onUpdate(0.1f);
                    }
                });
                rightWall.setVisible(false);
                attachChild(rightWall);

                return levelBounds;
            }

            @Override
            public List<IEntity> onLoadEntity(final String pEntityName, final IEntity pParent, final Attributes pAttributes, final IEntityLoaderData simpleLevelEntityLoaderData) {
                return loadLevelBounds(pEntityName, pParent, pAttributes, (SimpleLevelEntityLoaderData) simpleLevelEntityLoaderData);
            }
        });

        levelLoader.registerEntityLoader(new EntityLoader("entity") {
            public List<IEntity> loadEntity(final String pEntityName, final IEntity pParent, final Attributes pAttributes, final SimpleLevelEntityLoaderData pSimpleLevelEntityLoaderData) {
                // Every entity needs x, y and type attributes. Most types also read "number", the
                // count of copies laid 192 px apart to the right.
                final int x = SAXUtils.getIntAttributeOrThrow(pAttributes, "x");
                final int y = SAXUtils.getIntAttributeOrThrow(pAttributes, "y");
                final String type = SAXUtils.getAttributeOrThrow(pAttributes, "type");

                final List<IEntity> entitiesToLoad = new ArrayList<IEntity>();

                // One block per copy, using the castle texture once maxUnlockedLevel is above 10.
                // Each block gets sensors at both edges, 96 px from its centre. For example, x
                // 1000 with 3 blocks gives blocks at 1000, 1192 and 1384, and sensors at 904,
                // 1096, 1096, 1288, 1288 and 1480.
                if (type.equals(TYPE_PLATFORM1)) {
                    final int count = SAXUtils.getIntAttributeOrThrow(pAttributes, "number");

                    for (int i = 0; i < count; i++) {
                        if (maxUnlockedLevel > LevelStage.PLATFORM1_3_4.getThreshold()) {
                            final BounceBlock platform = new BounceBlock(x + i * 192, y, vertexBufferObjectManager, camera, physicsWorld, 1, hud, gameContext.castleRegion, activity, levelMode) {
                                @Override
                                protected void preDraw(GLState pGLState, Camera pCamera) {
                                    super.preDraw(pGLState, pCamera);
                                    pGLState.enableDither();
                                }
                            };
                            platform.getBody().setUserData("platform" + platformCount);
                            entitiesToLoad.add(platform);
                            platforms.add(platform);
                            platformCount++;
                            platform.addBody(createSensorPlatform(x - 96 + i * 192, y));
                            platform.addBody(createSensorPlatform(x + 96 + i * 192, y));
                        } else {
                            final BounceBlock platform = new BounceBlock(x + i * 192, y, vertexBufferObjectManager, camera, physicsWorld, 1, hud, gameContext.platformRegion, activity, levelMode) {
                                @Override
                                protected void preDraw(GLState pGLState, Camera pCamera) {
                                    super.preDraw(pGLState, pCamera);
                                    pGLState.enableDither();
                                }
                            };
                            platform.getBody().setUserData("platform" + platformCount);
                            entitiesToLoad.add(platform);
                            platforms.add(platform);
                            platformCount++;
                            platform.addBody(createSensorPlatform(x - 96 + i * 192, y));
                            platform.addBody(createSensorPlatform(x + 96 + i * 192, y));
                        }
                    }
                } else if (type.equals(TYPE_GROUND)) {
                    final int count = SAXUtils.getIntAttributeOrThrow(pAttributes, "number");
                    for (int i = 0; i < count; i++) {
                        // The falling texture is used once maxUnlockedLevel is above 30, which
                        // means 31 or 32 after the modulo, and always in level 0. Levels 0 and 31
                        // also get an invisible plain ground twin tagged "ground" at the same
                        // spot.
                        if (maxUnlockedLevel > LevelStage.GROUND_FALLING.getThreshold() || level == 0) {

                            final BounceBlock ground = new BounceBlock(x + i * 192, y, vertexBufferObjectManager, camera, physicsWorld, 0, hud, gameContext.fallingRegion, activity, levelMode) {
                                @Override
                                protected void preDraw(GLState pGLState, Camera pCamera) {
                                    super.preDraw(pGLState, pCamera);
                                    pGLState.enableDither();
                                }
                            };
                            ground.getBody().setUserData("ground");
                            platforms.add(ground);

                            if (level == 0 || level == 31) {
                                final BounceBlock hiddenGround = new BounceBlock(x + i * 192, y, vertexBufferObjectManager, camera, physicsWorld, 0, hud, gameContext.groundRegion, activity, levelMode) {
                                    @Override
                                    protected void preDraw(GLState pGLState, Camera pCamera) {
                                        super.preDraw(pGLState, pCamera);
                                        pGLState.enableDither();
                                    }
                                };
                                hiddenGround.getBody().setUserData("ground");
                                hiddenGround.setVisible(false);
                                hiddenPlatforms.add(hiddenGround);
                                entitiesToLoad.add(hiddenGround);
                            }

                            platformCount++;
                            entitiesToLoad.add(ground);
                            ground.addBody(createSensorPlatform(x - 96 + i * 192, y));
                            ground.addBody(createSensorPlatform(x + 96 + i * 192, y));

                        } else {
                            final BounceBlock ground = new BounceBlock(x + i * 192, y, vertexBufferObjectManager, camera, physicsWorld, 0, hud, gameContext.groundRegion, activity, levelMode) {
                                @Override
                                protected void preDraw(GLState pGLState, Camera pCamera) {
                                    super.preDraw(pGLState, pCamera);
                                    pGLState.enableDither();
                                }
                            };
                            ground.getBody().setUserData("ground");
                            platforms.add(ground);
                            platformCount++;
                            entitiesToLoad.add(ground);
                            ground.addBody(createSensorPlatform(x - 96 + i * 192, y));
                            ground.addBody(createSensorPlatform(x + 96 + i * 192, y));
                        }
                    }
                } else if (type.equals(TYPE_GROUND2)) {
                    final int count = SAXUtils.getIntAttributeOrThrow(pAttributes, "number");
                    for (int i = 0; i < count; i++) {
                        // The plain texture is used until the GROUND2 stage is passed, except in
                        // level 0. After that the animated texture is used, and levels 0 and 31
                        // also get a hidden plain twin tagged "ground2".
                        if (maxUnlockedLevel <= LevelStage.GROUND2.getThreshold() && level != 0) {

                            final BounceBlock ground2 = new BounceBlock(x + i * 192, y, vertexBufferObjectManager, camera, physicsWorld, 6, hud, gameContext.ground2Region, activity, levelMode) {
                                @Override
                                protected void preDraw(GLState pGLState, Camera pCamera) {
                                    super.preDraw(pGLState, pCamera);
                                    pGLState.enableDither();
                                }
                            };
                            ground2.getBody().setUserData("ground");
                            ground2.setZIndex(0);
                            platforms.add(ground2);
                            platformCount++;
                            entitiesToLoad.add(ground2);
                            ground2.addBody(createSensorPlatform(x - 96 + i * 192, y));
                            ground2.addBody(createSensorPlatform(x + 96 + i * 192, y));
                        } else {
                            final BounceBlock ground2 = new BounceBlock(x + i * 192, y, vertexBufferObjectManager, camera, physicsWorld, 6, hud, gameContext.ground2AnimatedRegion, activity, levelMode) {
                                @Override
                                protected void preDraw(GLState pGLState, Camera pCamera) {
                                    super.preDraw(pGLState, pCamera);
                                    pGLState.enableDither();
                                }
                            };
                            ground2.getBody().setUserData("ground");
                            ground2.setZIndex(0);
                            platforms.add(ground2);
                            if (level == 0 || level == 31) {
                                final BounceBlock hiddenGround = new BounceBlock(x + i * 192, y, vertexBufferObjectManager, camera, physicsWorld, 0, hud, gameContext.ground2Region, activity, levelMode) {
                                    @Override
                                    protected void preDraw(GLState pGLState, Camera pCamera) {
                                        super.preDraw(pGLState, pCamera);
                                        pGLState.enableDither();
                                    }
                                };
                                hiddenGround.getBody().setUserData("ground2");
                                hiddenGround.setVisible(false);
                                hiddenPlatforms.add(hiddenGround);
                                entitiesToLoad.add(hiddenGround);
                            }
                            platformCount++;
                            entitiesToLoad.add(ground2);
                            ground2.addBody(createSensorPlatform(x - 96 + i * 192, y));
                            ground2.addBody(createSensorPlatform(x + 96 + i * 192, y));
                        }
                    }
                } else if (type.equals(TYPE_SPRING)) {

                    // A spring is two static bodies. The top sprite sits 130 px above the base, is
                    // tagged "springN" and triggers the bounce. The animated base at y has
                    // elasticity 1.2 and is tagged "downSpring". Both lists are appended together,
                    // so index N matches the tag.
                    springSprite = new Sprite(x, y + 130, gameContext.springRegion, vertexBufferObjectManager) {
                        @Override
                        protected void preDraw(GLState pGLState, Camera pCamera) {
                            super.preDraw(pGLState, pCamera);
                            pGLState.enableDither();
                        }
                    };
                    springAnimatedSprite = new AnimatedSprite(x, y, gameContext.springAnimatedRegion, vertexBufferObjectManager) {
                        @Override
                        protected void preDraw(GLState pGLState, Camera pCamera) {
                            super.preDraw(pGLState, pCamera);
                            pGLState.enableDither();
                        }
                    };
                    Body body = PhysicsFactory.createBoxBody(physicsWorld, springSprite, BodyDef.BodyType.StaticBody,
                            PhysicsFactory.createFixtureDef(0f, 0f, 0f));
                    physicsWorld.registerPhysicsConnector(new PhysicsConnector(springSprite, body, true, false));

                    Body bodyDown = PhysicsFactory.createBoxBody(physicsWorld, springAnimatedSprite, BodyDef.BodyType.StaticBody,
                            PhysicsFactory.createFixtureDef(0f, 1.2f, 0f));
                    physicsWorld.registerPhysicsConnector(new PhysicsConnector(springAnimatedSprite, bodyDown, true, false));

                    body.setUserData("spring" + springCount);
                    bodyDown.setUserData("downSpring");

                    springSprites.add(springSprite);
                    springAnimatedSprites.add(springAnimatedSprite);

                    entitiesToLoad.add(springSprite);
                    entitiesToLoad.add(springAnimatedSprite);

                    springCount++;
                } else if (type.equals(TYPE_LAVA)) {
                    // Lava has no body. It hurts on sprite overlap only while the player's x is
                    // within 76 px of its centre, which ignores corner touches. It uses the lava
                    // texture once maxUnlockedLevel is above 20.
                    final int count = SAXUtils.getIntAttributeOrThrow(pAttributes, "number");
                    for (int i = 0; i < count; i++) {
                        final AnimatedSprite lava;
                        if (maxUnlockedLevel > LevelStage.LAVA.getThreshold()) {
                            lava = new AnimatedSprite(x + i * 192, y, gameContext.lavaRegion, vertexBufferObjectManager) {
                                protected void onManagedUpdate(float pSecondsElapsed) {
                                    if (player != null && player.collidesWith(this)) {
                                        if (player.getX() >= getX() - 76 && player.getX() <= getX() + 76) {
                                            player.onHurt();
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

                        } else {
                            lava = new AnimatedSprite(x + i * 192, y, gameContext.lava2Region, vertexBufferObjectManager) {
                                protected void onManagedUpdate(float pSecondsElapsed) {
                                    if (player != null && player.collidesWith(this)) {
                                        if (player.getX() >= getX() - 76 && player.getX() <= getX() + 76) {
                                            player.onHurt();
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
                        }
                        // The animation shows tiles 0 and 1 for 300 ms each and loops.
                        lava.animate(new long[]{300, 300}, 0, 1, true);
                        entitiesToLoad.add(lava);
                    }

                } else if (type.equals(TYPE_LAVA2)) {
                    // Unlike the lava type, this one hurts on any overlap, with no x window.
                    final int count = SAXUtils.getIntAttributeOrThrow(pAttributes, "number");
                    for (int i = 0; i < count; i++) {
                        final AnimatedSprite lava = new AnimatedSprite(x + i * 192, y, gameContext.lava2Region, vertexBufferObjectManager) {
                            protected void onManagedUpdate(float pSecondsElapsed) {
                                if (player != null && player.collidesWith(this)) {
                                    player.onHurt();
                                }
                                super.onManagedUpdate(pSecondsElapsed);
                            }

                            @Override
                            protected void preDraw(GLState pGLState, Camera pCamera) {
                                super.preDraw(pGLState, pCamera);
                                pGLState.enableDither();
                            }
                        };
                        lava.animate(new long[]{300, 300}, 0, 1, true);
                        entitiesToLoad.add(lava);
                    }
                } else if (type.equals(TYPE_SPIKE)) {
                    final int count = SAXUtils.getIntAttributeOrThrow(pAttributes, "number");
                    for (int i = 0; i < count; i++) {
                        // Like lava, it hurts within 76 px of its centre on overlap, and it also
                        // switches to tile 1 when it does.
                        final AnimatedSprite spike = new AnimatedSprite(x + i * 192, y, gameContext.spikeRegion, vertexBufferObjectManager) {
                            protected void onManagedUpdate(float pSecondsElapsed) {
                                if (player != null) {
                                    if (player.collidesWith(this)) {
                                        if (player.getX() >= getX() - 76 && player.getX() <= getX() + 76) {
                                            setCurrentTileIndex(1);
                                            player.onHurt();
                                        }
                                    }
                                    super.onManagedUpdate(pSecondsElapsed);
                                }
                            }


                            @Override
                            protected void preDraw(GLState pGLState, Camera pCamera) {
                                super.preDraw(pGLState, pCamera);
                                pGLState.enableDither();
                            }
                        };
                        entitiesToLoad.add(spike);
                    }
                } else if (type.equals(TYPE_RAZOR)) {
                    final int count = SAXUtils.getIntAttributeOrThrow(pAttributes, "number");
                    for (int i = 0; i < count; i++) {
                        // Turns 7° each frame. It hurts only on overlap with the player inside a
                        // box of ±184 px in x and ±202 px in y around its centre.
                        final Sprite razor = new Sprite(x + i * 192, y, gameContext.razorRegion, vertexBufferObjectManager) {
                            protected void onManagedUpdate(float pSecondsElapsed) {
                                setRotation(getRotation() + 7f);
                                if (player != null
                                        && player.collidesWith(this)
                                        && player.getY() < getY() + 202
                                        && player.getY() > getY() - 202
                                        && player.getX() <= getX() + 184
                                        && player.getX() >= getX() - 184) {
                                    player.onHurt();
                                }
                                super.onManagedUpdate(pSecondsElapsed);
                            }

                            @Override
                            protected void preDraw(GLState pGLState, Camera pCamera) {
                                super.preDraw(pGLState, pCamera);
                                pGLState.enableDither();
                            }
                        };
                        // A z-index of 90 draws razors over blocks once sortChildren runs.
                        razor.setZIndex(90);
                        entitiesToLoad.add(razor);
                    }
                } else if (type.equals(TYPE_FALLING)) {
                    // Falling blocks are tagged "falling" and kept out of platforms, so explosions
                    // skip them and platformCount does not move. The contact listener makes them
                    // sink after the player touches them.
                    final int count = SAXUtils.getIntAttributeOrThrow(pAttributes, "number");
                    for (int i = 0; i < count; i++) {
                        if (maxUnlockedLevel > LevelStage.GROUND_FALLING.getThreshold()) {
                            final BounceBlock ground = new BounceBlock(x + i * 192, y, vertexBufferObjectManager, camera, physicsWorld, 0, hud, gameContext.fallingRegion, activity, levelMode) {
                                @Override
                                protected void preDraw(GLState pGLState, Camera pCamera) {
                                    super.preDraw(pGLState, pCamera);
                                    pGLState.enableDither();
                                }
                            };
                            ground.getBody().setUserData("falling");
                            entitiesToLoad.add(ground);
                        } else {
                            final BounceBlock ground = new BounceBlock(x + i * 192, y, vertexBufferObjectManager, camera, physicsWorld, 0, hud, gameContext.groundRegion, activity, levelMode) {
                                @Override
                                protected void preDraw(GLState pGLState, Camera pCamera) {
                                    super.preDraw(pGLState, pCamera);
                                    pGLState.enableDither();
                                }
                            };
                            ground.getBody().setUserData("falling");
                            entitiesToLoad.add(ground);
                        }
                    }

                } else if (type.equals(TYPE_PLATFORM2)) {
                    final int count = SAXUtils.getIntAttributeOrThrow(pAttributes, "number");
                    for (int i = 0; i < count; i++) {
                        // Each block is worth one pickup. It gets the plain texture until the
                        // PLATFORM2 stage is passed (except in level 0), and the castle texture
                        // otherwise. Levels 0 and 31 get a "hit" label 200 px above the entity's
                        // x.
                        if (maxUnlockedLevel <= LevelStage.PLATFORM2.getThreshold() && level != 0) {
                            final BounceBlock platform = new BounceBlock(x + i * 192, y, vertexBufferObjectManager, camera, physicsWorld, 2, hud, gameContext.platformRegion, activity, levelMode) {
                                @Override
                                protected void preDraw(GLState pGLState, Camera pCamera) {
                                    super.preDraw(pGLState, pCamera);
                                    pGLState.enableDither();
                                }
                            };
                            platform.getBody().setUserData("platform" + platformCount);
                            entitiesToLoad.add(platform);
                            platforms.add(platform);
                            totalCount++;
                            platformCount++;
                            if (level == 0 || level == 31) {
                                Text text = new Text(x, y + 200, gameContext.font, activity.getString(R.string.hit), vertexBufferObjectManager);
                                text.setColor(Color.WHITE);
                                text.setScale(2.f);
                                attachChild(text);
                            }
                        } else {
                            final BounceBlock platform = new BounceBlock(x + i * 192, y, vertexBufferObjectManager, camera, physicsWorld, 2, hud, gameContext.castleRegion, activity, levelMode) {
                                @Override
                                protected void preDraw(GLState pGLState, Camera pCamera) {
                                    super.preDraw(pGLState, pCamera);
                                    pGLState.enableDither();
                                }
                            };
                            platform.getBody().setUserData("platform" + platformCount);
                            entitiesToLoad.add(platform);
                            platforms.add(platform);
                            totalCount++;
                            platformCount++;
                            if (level == 0 || level == 31) {
                                Text text = new Text(x, y + 200, gameContext.font, activity.getString(R.string.hit), vertexBufferObjectManager);
                                text.setColor(Color.WHITE);
                                text.setScale(2.f);
                                attachChild(text);

                                final BounceBlock hiddenPlatform = new BounceBlock(x + i * 192, y, vertexBufferObjectManager, camera, physicsWorld, 2, hud, gameContext.platformRegion, activity, levelMode) {
                                    @Override
                                    protected void preDraw(GLState pGLState, Camera pCamera) {
                                        super.preDraw(pGLState, pCamera);
                                        pGLState.enableDither();
                                    }
                                };

                                // The hidden twin takes the tag of the block just added
                                // (platformCount - 1), so a contact with either one reaches the
                                // same platforms entry.
                                hiddenPlatform.getBody().setUserData("platform" + (platformCount - 1));
                                hiddenPlatform.setVisible(false);
                                hiddenPlatforms.add(hiddenPlatform);
                                entitiesToLoad.add(hiddenPlatform);
                            }


                            // Blocks are flipped once maxUnlockedLevel is above 5, or in level 0.
                            if (maxUnlockedLevel > LevelStage.COIN.getThreshold() || level == 0) {
                                platform.setFlipped(true);
                            }
                        }
                    }
                    // Sensors go only at the row's outer edges. platformCount - count is the first
                    // block of this row. For example, x 1000 with count 3 gives sensors at 904 and
                    // 1480, so enemies pace the whole row.
                    platforms.get(platformCount - count).addBody(createSensorPlatform(x - 96, y));
                    platforms.get(platformCount - 1).addBody(createSensorPlatform(x + count * 192 - 96, y));
                    // Each platform3 block is worth five collectibles
                } else if (type.equals(TYPE_PLATFORM3)) {
                    final int count = SAXUtils.getIntAttributeOrThrow(pAttributes, "number");
                    for (int i = 0; i < count; i++) {
                        // Each block is worth five pickups and is drawn at z-index 40. It uses the
                        // plain texture until the PLATFORM1_3_4 stage is passed, except in level
                        // 0.
                        if (maxUnlockedLevel <= LevelStage.PLATFORM1_3_4.getThreshold() && level != 0) {
                            final BounceBlock platform = new BounceBlock(x + i * 192, y, vertexBufferObjectManager, camera, physicsWorld, 3, hud, gameContext.platformRegion, activity, levelMode) {
                                @Override
                                protected void preDraw(GLState pGLState, Camera pCamera) {
                                    super.preDraw(pGLState, pCamera);
                                    pGLState.enableDither();
                                }
                            };
                            platform.getBody().setUserData("platform" + platformCount);
                            entitiesToLoad.add(platform);
                            platforms.add(platform);
                            platform.setZIndex(40);
                            platformCount++;
                            totalCount = totalCount + 5;
                            if (level == 0 || level == 31) {
                                Text text = new Text(x, y + 200, gameContext.font, activity.getString(R.string.hit_10), vertexBufferObjectManager);
                                text.setColor(Color.WHITE);
                                text.setScale(2.f);
                                attachChild(text);
                            }

                            // In this branch maxUnlockedLevel is at most 10, so blocks are flipped
                            // only for values 6 to 10.
                            if (maxUnlockedLevel > LevelStage.COIN.getThreshold()) {
                                platform.setFlipped(true);
                            }
                        } else {
                            final BounceBlock platform = new BounceBlock(x + i * 192, y, vertexBufferObjectManager, camera, physicsWorld, 3, hud, gameContext.castleRegion, activity, levelMode) {
                                @Override
                                protected void preDraw(GLState pGLState, Camera pCamera) {
                                    super.preDraw(pGLState, pCamera);
                                    pGLState.enableDither();
                                }
                            };
                            platform.getBody().setUserData("platform" + platformCount);
                            entitiesToLoad.add(platform);
                            platforms.add(platform);
                            platform.setZIndex(40);
                            platformCount++;

                            totalCount = totalCount + 5;

                            if (level == 0 || level == 31) {

                                Text text = new Text(x, y + 200, gameContext.font, activity.getString(R.string.hit_10), vertexBufferObjectManager);
                                text.setColor(Color.WHITE);
                                text.setScale(2.f);
                                attachChild(text);

                                final BounceBlock hiddenPlatform = new BounceBlock(x + i * 192, y, vertexBufferObjectManager, camera, physicsWorld, 3, hud, gameContext.platformRegion, activity, levelMode) {
                                    @Override
                                    protected void preDraw(GLState pGLState, Camera pCamera) {
                                        super.preDraw(pGLState, pCamera);
                                        pGLState.enableDither();
                                    }
                                };
                                hiddenPlatform.getBody().setUserData("platform" + (platformCount - 1));
                                hiddenPlatform.setVisible(false);
                                hiddenPlatforms.add(hiddenPlatform);
                                entitiesToLoad.add(hiddenPlatform);
                            }

                            if (maxUnlockedLevel > LevelStage.COIN.getThreshold() || level == 0) {
                                platform.setFlipped(true);
                            }
                        }
                    }
                    // Row-end sensors, placed the same way as for platform2.
                    platforms.get(platformCount - count).addBody(createSensorPlatform(x - 96, y));
                    platforms.get(platformCount - 1).addBody(createSensorPlatform(x + count * 192 - 96, y));
                } else if (type.equals(TYPE_PLATFORM4)) {
                    // These blocks add nothing to totalCount. They switch to the castle texture
                    // once maxUnlockedLevel is above 10, and they get sensors only at the row
                    // ends.
                    final int count = SAXUtils.getIntAttributeOrThrow(pAttributes, "number");
                    for (int i = 0; i < count; i++) {
                        if (maxUnlockedLevel > LevelStage.PLATFORM1_3_4.getThreshold()) {
                            final BounceBlock platform = new BounceBlock(x + i * 192, y, vertexBufferObjectManager, camera, physicsWorld, 4, hud, gameContext.castleRegion, activity, levelMode) {
                                @Override
                                protected void preDraw(GLState pGLState, Camera pCamera) {
                                    super.preDraw(pGLState, pCamera);
                                    pGLState.enableDither();
                                }
                            };
                            platform.getBody().setUserData("platform" + platformCount);
                            entitiesToLoad.add(platform);
                            platforms.add(platform);
                            platformCount++;
                        } else {
                            final BounceBlock platform = new BounceBlock(x + i * 192, y, vertexBufferObjectManager, camera, physicsWorld, 4, hud, gameContext.platformRegion, activity, levelMode) {
                                @Override
                                protected void preDraw(GLState pGLState, Camera pCamera) {
                                    super.preDraw(pGLState, pCamera);
                                    pGLState.enableDither();
                                }
                            };
                            platform.getBody().setUserData("platform" + platformCount);
                            entitiesToLoad.add(platform);
                            platforms.add(platform);
                            platformCount++;
                        }
                    }
                    platforms.get(platformCount - count).addBody(createSensorPlatform(x - 96, y));
                    platforms.get(platformCount - 1).addBody(createSensorPlatform(x + count * 192 - 96, y));

                } else if (type.equals(TYPE_CASTLE)) {
                    // The exit. It starts hidden and shows on its first update while exitEnabled
                    // is true. Overlapping it while visible starts the completion sequence once,
                    // guarded by levelCompletePending.
                    final Sprite castle = new Sprite(x, y, gameContext.exitRegion,
                            vertexBufferObjectManager) {
                        @Override
                        protected void onManagedUpdate(float pSecondsElapsed) {
                            if (player != null) {

                                if (exitEnabled && !isVisible()) {
                                    setVisible(true);
                                }

                                if (collidesWith(player) && isVisible()) {
                                    // Outside campaign, the player glides into the exit in 1 s.
                                    // After 5 s, a file-based level shows the vote panel and any
                                    // other level goes back to the menu, and nothing is saved.
                                    if (levelMode != 0 && levelCompletePending) {
                                        levelCompletePending = false;
                                        if (backgroundMusic != null && ! backgroundMusic.isReleased()) {
                                            backgroundMusic.stop();
                                        }

                                        if (gameContext.chargeSound != null && ! gameContext.chargeSound.isReleased() && gameContext.chargeSound.isPlaying()) {
                                            gameContext.chargeSound.pause();
                                            gameContext.chargeSound.seekTo(0);
                                        }

                                        if (gameContext.chargeLoopSound != null && ! gameContext.chargeLoopSound.isReleased() && gameContext.chargeLoopSound.isPlaying()) {
                                            gameContext.chargeLoopSound.pause();
                                            gameContext.chargeLoopSound.seekTo(0);
                                        }

                                        if (gameContext.levelCompleteSound != null && ! gameContext.levelCompleteSound.isReleased()) {
                                            gameContext.levelCompleteSound.play();
                                        }

                                        // The player's body is switched off and the HUD touch
                                        // areas are cleared, so the 1 s glide into the exit cannot
                                        // be disturbed by physics or input.
                                        player.getBody().setActive(false);
                                        hud.clearTouchAreas();
                                        final MoveModifier moveMod = new MoveModifier(1, player.getX(),
                                                player.getY(), getX(), getY());
                                        SequenceEntityModifier sequence = new SequenceEntityModifier(moveMod) {
                                            protected void onSequenceFinished(final IEntity pItem) {
                                                player.idle();
                                                player.setVisible(false);
                                                engine.registerUpdateHandler(new TimerHandler(5f, new ITimerCallback() {
                                                    public void onTimePassed(final TimerHandler handler) {
                                                        engine.unregisterUpdateHandler(handler);
                                                        camera.setBoundsEnabled(false);
                                                        camera.setChaseEntity(null);
                                                        camera.setCenter(1920, 1080);
                                                        hud.detachChildren();
                                                        hud.clearUpdateHandlers();
                                                        hud.clearTouchAreas();
                                                        hud.detachSelf();
                                                        comicPending = false;
                                                        detachChildren();

                                                        // A file-based level is voted on
                                                        if (editedLevelFile == null) {
                                                            SceneManager.getInstance().returnToMenu(engine);
                                                        } else {
                                                            new VoteSprite(vertexBufferObjectManager, activity).showIn(GameScene.this, camera);
                                                        }
                                                    }
                                                }));

                                            }

                                            @Override
                                            protected void onModifierFinished(IEntity pItem) {
                                                onSequenceFinished(pItem);
                                            }

                                        };
                                        sequence.setAutoUnregisterWhenFinished(true);
                                        player.registerEntityModifier(sequence);
                                    } else if (levelCompletePending) {
                                        levelCompletePending = false;
                                        if (backgroundMusic != null && ! backgroundMusic.isReleased()) {
                                            backgroundMusic.stop();
                                        }

                                        if (gameContext.chargeSound != null && ! gameContext.chargeSound.isReleased() && gameContext.chargeSound.isPlaying()) {
                                            gameContext.chargeSound.pause();
                                            gameContext.chargeSound.seekTo(0);
                                        }

                                        if (gameContext.chargeLoopSound != null && ! gameContext.chargeLoopSound.isReleased() && gameContext.chargeLoopSound.isPlaying()) {
                                            gameContext.chargeLoopSound.pause();
                                            gameContext.chargeLoopSound.seekTo(0);
                                        }

                                        if (gameContext.levelCompleteSound != null && ! gameContext.levelCompleteSound.isReleased()) {
                                            gameContext.levelCompleteSound.play();
                                        }

                                        player.getBody().setActive(false);
                                        hud.clearTouchAreas();
                                        final MoveModifier moveMod = new MoveModifier(1, player.getX(),
                                                player.getY(), getX(), getY());
                                        SequenceEntityModifier sequence = new SequenceEntityModifier(moveMod) {
                                            protected void onSequenceFinished(final IEntity pItem) {
                                                player.idle();
                                                player.setVisible(false);
                                                showUnlock(levelIndex, maxUnlockedLevel);
                                                engine.registerUpdateHandler(new TimerHandler(5f, new ITimerCallback() {
                                                    public void onTimePassed(final TimerHandler handler) {
                                                        engine.unregisterUpdateHandler(handler);
                                                        camera.setBoundsEnabled(false);
                                                        camera.setChaseEntity(null);
                                                        camera.setCenter(1920, 1080);
                                                        // The next level number is computed first, so the
                                                        // saved "level" and the key for this level both
                                                        // derive from it. For example, finishing level 7
                                                        // gives levelIndex 8, which is stored if it is above
                                                        // the saved value, and stars go under "7.lvl".
                                                        levelIndex++;
                                                        SharedPreferences preferences = PreferenceManager
                                                                .getDefaultSharedPreferences(activity);
                                                        int savedLevel = preferences.getInt("level", 0);
                                                        if (levelIndex > savedLevel) {
                                                            SharedPreferences.Editor edit = preferences.edit();
                                                            edit.putInt("level", levelIndex);
                                                            edit.apply();
                                                        }


                                                        long coins = preferences.getLong("coin", 0);

                                                        int previous = preferences.getInt((levelIndex - 1) + ".lvl", 0);
                                                        int computed = computeStars();

                                                        SharedPreferences.Editor editor = preferences.edit();
                                                        // Every pickup from this run is added to the stored
                                                        // coin total, even on a replay.
                                                        editor.putLong("coin", coins + collectedCount);
                                                        if (levelMode == 0) {
                                                            // Only the best result is kept. For example,
                                                            // previous 2 and computed 3 stores 3, while previous
                                                            // 3 and computed 1 keeps 3.
                                                            editor.putInt((levelIndex - 1) + ".lvl", computeStars() > previous ? computed : previous);
                                                        }
                                                        editor.apply();

                                                        hud.detachChildren();
                                                        hud.clearUpdateHandlers();
                                                        hud.clearTouchAreas();


                                                        if (editedLevelFile == null) {
                                                            SceneManager.getInstance().startLevel(engine, levelIndex, levelMode);
                                                        } else {
                                                            SceneManager.getInstance().returnToMenu(engine);
                                                        }
                                                    }
                                                }));

                                            }

                                            @Override
                                            protected void onModifierFinished(IEntity pItem) {
                                                onSequenceFinished(pItem);
                                            }

                                        };
                                        sequence.setAutoUnregisterWhenFinished(true);
                                        player.registerEntityModifier(sequence);
                                    }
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

                    // Level 0 adds an "exit" label attached to the exit, so it moves with it.
                    if (level == 0) {
                        Text text = new Text(200, 400, gameContext.font, activity.getString(R.string.exit), vertexBufferObjectManager);
                        text.setColor(Color.WHITE);
                        text.setScale(2.f);
                        castle.attachChild(text);
                    }

                    castle.setVisible(false);
                    // A z-index of -80 draws the exit behind the other children after
                    // sortChildren.
                    castle.setZIndex(-80);
                    entitiesToLoad.add(castle);
                } else if (type.equals(TYPE_COIN)) {
                    final int count = SAXUtils.getIntAttributeOrThrow(pAttributes, "number");
                    for (int i = 0; i < count; i++) {
                        final Sprite coin;
                        LoopEntityModifier mod;
                        // The plain coin texture is used until the COIN stage is passed (except in
                        // level 0). Either way, a coin counts one toward totalCount and
                        // collectedCount.
                        if (maxUnlockedLevel <= LevelStage.COIN.getThreshold() && level != 0) {
                            coin = new Sprite(x + i * 192, y, gameContext.coinRegion, vertexBufferObjectManager) {
                                @Override
                                protected void onManagedUpdate(float pSecondsElapsed) {
                                    super.onManagedUpdate(pSecondsElapsed);
                                    // On overlap the sound is rewound and replayed, the count
                                    // rises, and the coin is hidden. setIgnoreUpdate(true) stops
                                    // its updates, so the same coin cannot count again.
                                    if (player.collidesWith(this)) {

                                        if (gameContext.coinSound != null && ! gameContext.coinSound.isReleased()) {
                                            gameContext.coinSound.seekTo(0);
                                            gameContext.coinSound.play();
                                        }

                                        collectedCount++;
                                        setVisible(false);
                                        setIgnoreUpdate(true);
                                    }
                                }
                            };
                            // The coin pulses in scale from 0.7 to 1 over 1 s, in a loop.
                            mod = new LoopEntityModifier(new ScaleModifier(1, 0.7f, 1));
                        } else {
                            coin = new Sprite(x + i * 192, y, gameContext.coinIconRegion, vertexBufferObjectManager) {
                                @Override
                                protected void onManagedUpdate(float pSecondsElapsed) {
                                    super.onManagedUpdate(pSecondsElapsed);
                                    if (player.collidesWith(this)) {

                                        if (gameContext.coinSound != null && ! gameContext.coinSound.isReleased()) {
                                            gameContext.coinSound.seekTo(0);
                                            gameContext.coinSound.play();
                                        }
                                        collectedCount++;
                                        setVisible(false);
                                        setIgnoreUpdate(true);
                                    }
                                }
                            };
                            mod = new LoopEntityModifier(new ScaleModifier(1, 0.7f, 1));
                        }

                        coin.registerEntityModifier(mod);
                        entitiesToLoad.add(coin);
                        totalCount++;
                    }
                } else if (type.equals(TYPE_PLAYER)) {
                    // The player, with a custom onHurt that is the single path for all damage in
                    // this scene. It acts only while the body is active, so a frozen or finishing
                    // player cannot be hurt.
                    player = new BaseCharacter(x, y,
                            vertexBufferObjectManager, camera, physicsWorld, playerTextureRegion, hud, jumpsLeft) {
                        @Override
                        public void onHurt() {
                            if (getBody() != null && getBody().isActive()) {
                                // With more than one jump, a hit only takes the extra jump: the
                                // count drops to 1, the player pops up at speed 20, and after 0.5
                                // s it turns black and the cooldown ends.
                                if (jumpsLeft > 1) {
                                    if (actionReady) {

                                        if (GameContext.getInstance().gameMusic != null
                                                && ! GameContext.getInstance().gameMusic.isReleased()
                                                && GameContext.getInstance().gameMusic.isPlaying()) {
                                            GameContext.getInstance().gameMusic.pause();
                                            GameContext.getInstance().gameMusic.seekTo(0);
                                        }

                                        actionReady = false;
                                        jumpsLeft = 1;
                                        player.getBody().setLinearVelocity(player.getBody().getLinearVelocity().x, 20);
                                        engine.registerUpdateHandler(new TimerHandler(0.5f, new ITimerCallback() {
                                            @Override
                                            public void onTimePassed(final TimerHandler handler) {
                                                engine.unregisterUpdateHandler(handler);
                                                player.setColor(Color.BLACK);
                                                actionReady = true;
                                            }
                                        }));
                                    }

                                } else {
                                    if (actionReady) {

                                        if (GameContext.getInstance().gameMusic != null
                                                && ! GameContext.getInstance().gameMusic.isReleased()
                                                && GameContext.getInstance().gameMusic.isPlaying()) {
                                            GameContext.getInstance().gameMusic.pause();
                                            GameContext.getInstance().gameMusic.seekTo(0);
                                        }

                                        actionReady = false;

                                        // A lethal hit. Enemies stop and lose their bodies and the
                                        // music stops. If lives remain, the death hop plays and
                                        // the same level restarts. With no lives left, game over
                                        // runs once.
                                        engine.runOnUpdateThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                for (int i = 0; i < enemies.size(); i++) {
                                                    enemies.get(i).stop();
                                                    enemies.get(i).getBody().setActive(false);
                                                }

                                                if (backgroundMusic != null && ! backgroundMusic.isReleased()) {
                                                    backgroundMusic.stop();
                                                }

                                                // The life for this attempt was already spent at the
                                                // first touch, so a count above 0 here means another
                                                // attempt is allowed.
                                                if (LivesManager.getInstance(activity).getLives(levelMode) > 0) {
                                                    if (gameContext.lifeLostSound != null && ! gameContext.lifeLostSound.isReleased()) {
                                                        gameContext.lifeLostSound.play();
                                                    }

                                                    MoveModifier moveUp = new MoveModifier(0.5f, player.getX(), player.getY(), player.getX(), player.getY() + 200);
                                                    MoveModifier moveDown = new MoveModifier(0.5f, player.getX(), player.getY() + 200, player.getX(), -100);
                                                    SequenceEntityModifier sequence = new SequenceEntityModifier(moveUp, moveDown) {
                                                        protected void onSequenceFinished(final IEntity pItem) {

                                                            activity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    ((GameActivity) activity).showAdEveryThirdTime();
                                                                }
                                                            });

                                                            camera.setBoundsEnabled(false);
                                                            camera.setChaseEntity(null);
                                                            camera.setCenter(1920, 1080);
                                                            hud.detachChildren();
                                                            hud.clearTouchAreas();
                                                            hud.clearUpdateHandlers();

                                                            setVisible(false);
                                                            // A restart keeps the source: file-based levels
                                                            // reload from editedLevelFile and the others from
                                                            // their number.
                                                            if (editedLevelFile == null) {
                                                                SceneManager.getInstance().startLevel(engine, levelIndex, levelMode);
                                                            } else {
                                                                SceneManager.getInstance().startLevelFromFile(engine, levelIndex, levelMode, editedLevelFile);
                                                            }
                                                        }

                                                        @Override
                                                        protected void onModifierFinished(IEntity pItem) {
                                                            onSequenceFinished(pItem);
                                                        }
                                                    };
                                                    sequence.setAutoUnregisterWhenFinished(true);
                                                    player.registerEntityModifier(sequence);
                                                } else {

                                                    if (GameContext.getInstance().gameMusic != null
                                                            && ! GameContext.getInstance().gameMusic.isReleased()
                                                            && GameContext.getInstance().gameMusic.isPlaying()) {
                                                        GameContext.getInstance().gameMusic.pause();
                                                        GameContext.getInstance().gameMusic.seekTo(0);
                                                    }

                                                    if (!gameOver) {
                                                        player.idle();
                                                        playGameOverSequence();
                                                    }
                                                }
                                            }
                                        });
                                    }

                                }
                            }
                        }

                        @Override
                        protected void preDraw(GLState pGLState, Camera pCamera) {
                            super.preDraw(pGLState, pCamera);
                            pGLState.enableDither();
                        }
                    };
                    entitiesToLoad.add(player);
                    player.setCurrentTileIndex(0);
                    // The player is scaled ×1.6 by ×1.1 and made static, so it hangs in place
                    // during the loading delay until the first touch makes it dynamic.
                    player.setScale(1.6f, 1.1f);
                    player.getBody().setType(BodyDef.BodyType.StaticBody);
                } else if (type.equals(TYPE_ENEMY)) {
                    Walker enemy = new Walker(x, y, vertexBufferObjectManager, camera, physicsWorld) {
                        @Override
                        protected void onManagedUpdate(float pSecondsElapsed) {
                            // For charge-mode bullets, the sprite overlap is also checked each
                            // frame while this enemy's body is active. The hit is handled on the
                            // update thread with the same damage, knock-back and deactivation as
                            // the contact rule.
                            if (bulletSprite != null && kinematicBullet && collidesWith(bulletSprite) && getBody().isActive()) {
                                engine.runOnUpdateThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (gameContext.hitSound != null && ! gameContext.hitSound.isReleased()) {
                                            gameContext.hitSound.play();
                                        }

                                        takeDamage();
                                        bounceAway(getBody().getLinearVelocity().x);
                                        getBody().setActive(false);
                                    }
                                });
                            }
                            super.onManagedUpdate(pSecondsElapsed);
                        }

                        @Override
                        protected void preDraw(GLState pGLState, Camera pCamera) {
                            super.preDraw(pGLState, pCamera);
                            pGLState.enableDither();
                        }
                    };

                    enemy.getBody().setUserData("enemy" + enemyCount);

                    entitiesToLoad.add(enemy);

                    enemies.add(enemy);

                    enemyCount++;
                } else if (type.equals(TYPE_FINAL_ENEMY)) {
                    // A boss that raises totalEnemies and hides the exit until checkEnemiesCleared
                    // has counted every boss.
                    Hero enemy = new Hero(x, y, vertexBufferObjectManager, camera, physicsWorld, hud) {
                        @Override
                        protected void preDraw(GLState pGLState, Camera pCamera) {
                            super.preDraw(pGLState, pCamera);
                            pGLState.enableDither();
                        }
                    };

                    enemy.getBody().setUserData("finalenemy");

                    entitiesToLoad.add(enemy);

                    totalEnemies++;
                    exitEnabled = false;
                } else if (type.equals(TYPE_FINAL_STATIC_ENEMY)) {
                    ShootingEnemy enemy = new ShootingEnemy(x, y, vertexBufferObjectManager, camera, physicsWorld, hud) {
                        @Override
                        protected void onManagedUpdate(float pSecondsElapsed) {
                            // Any visible bullet that overlaps this boss is absorbed: it is
                            // hidden, its body is switched off, and bulletSprite is cleared. Only
                            // charge mode reopens the gate here, since dynamic bullets reopen it
                            // on their 1 s timer.
                            if (bulletSprite != null && bulletSprite.isVisible() && bulletSprite.collidesWith(this) && !isDefeated()) {
                                bulletSprite.setVisible(false);

                                if (bulletBody != null) {
                                    bulletBody.setActive(false);
                                }
                                bulletSprite = null;
                                if (kinematicBullet) {
                                    canShoot = true;
                                }

                                takeDamage();
                            }

                            super.onManagedUpdate(pSecondsElapsed);
                        }

                        @Override
                        protected void preDraw(GLState pGLState, Camera pCamera) {
                            super.preDraw(pGLState, pCamera);
                            pGLState.enableDither();
                        }
                    };
                    // The boss is scaled ×4, and the overlap test uses the scaled sprite.
                    enemy.setScale(4.0f);
                    enemy.getBody().setUserData("finalstaticenemy");

                    entitiesToLoad.add(enemy);

                    totalEnemies++;
                    exitEnabled = false;
                } else if (type.equals(TYPE_FINAL_FLYING_ENEMY)) {
                    WalkingEnemy enemy = new WalkingEnemy(x, y, vertexBufferObjectManager, camera, physicsWorld, hud) {

                        @Override
                        protected void onManagedUpdate(float pSecondsElapsed) {
                            // This boss reacts by overlap only to charge-mode bullets. Dynamic
                            // bullets reach it through the contact listener, using the index in
                            // its tag.
                            if (kinematicBullet && bulletSprite != null && bulletSprite.collidesWith(this) && !isDefeated()) {
                                bulletSprite.setVisible(false);
                                if (bulletBody != null) {
                                    bulletBody.setActive(false);
                                }
                                bulletSprite = null;
                                canShoot = true;

                                takeDamage();
                            }

                            super.onManagedUpdate(pSecondsElapsed);
                        }

                        @Override
                        protected void preDraw(GLState pGLState, Camera pCamera) {
                            super.preDraw(pGLState, pCamera);
                            pGLState.enableDither();
                        }
                    };
                    // The tag suffix is the index in flyingEnemies, which the contact listener
                    // parses after the 16-character prefix.
                    enemy.getBody().setUserData("finalflyingenemy" + flyingEnemyCount);

                    entitiesToLoad.add(enemy);
                    flyingEnemies.add(enemy);

                    flyingEnemyCount++;
                    totalEnemies++;
                    exitEnabled = false;
                } else if (type.equals(TYPE_PINGPONG)) {
                    final int count = SAXUtils.getIntAttributeOrThrow(pAttributes, "number");
                    // A patrolling enemy that acts only while its tag is 1, and sets the tag to 0
                    // when it is hit or stomped, so each event counts once.
                    final PatrolSprite pingpong = new PatrolSprite(x, y,
                            vertexBufferObjectManager, camera, physicsWorld) {
                        @Override
                        protected void onManagedUpdate(float pSecondsElapsed) {
                            if (bulletSprite != null && bulletSprite.collidesWith(this) && getTag() == 1) {
                                engine.runOnUpdateThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A charge-mode bullet knocks it along the bullet's
                                        // direction and passes through. A dynamic bullet knocks
                                        // it, is hidden and is taken off the queue. If the queue
                                        // is already empty, it is hidden itself, but only when the
                                        // bullet is still visible.
                                        if (kinematicBullet) {
                                            jumpTo(bulletBody.getLinearVelocity().x, bulletSprite != null ? bulletSprite.getX() : getX());
                                            if (gameContext.hitSound != null && ! gameContext.hitSound.isReleased()) {
                                                gameContext.hitSound.play();
                                            }
                                        } else {
                                            if (bullets.size() > 0) {
                                                jumpTo(bulletBody.getLinearVelocity().x, bulletSprite.getX());
                                                bulletSprite.setVisible(false);
                                                bulletBody.setActive(false);
                                                bullets.remove(0);
                                                if (gameContext.hitSound != null && ! gameContext.hitSound.isReleased()) {
                                                    gameContext.hitSound.play();
                                                }
                                            } else {
                                                if (bulletSprite.isVisible()) {
                                                    setVisible(false);
                                                    if (gameContext.hitSound != null && ! gameContext.hitSound.isReleased()) {
                                                        gameContext.hitSound.play();
                                                    }
                                                } else {
                                                    return;
                                                }

                                            }
                                        }
                                        setTag(0);
                                    }
                                });

                            }
                            if (player != null && player.collidesWith(this) && getTag() == 1) {
                                // Landing more than 92 px above its centre is a stomp: it shows
                                // its squashed tile (2 or 5, by the facing half of its tiles),
                                // stops patrolling, bounces the player at speed 8 and hides 1 s
                                // later. Any lower touch hurts the player.
                                if (player.getY() > getY() + 92) {
                                    setTag(0);
                                    engine.runOnUpdateThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (gameContext.hitSound != null && ! gameContext.hitSound.isReleased()) {
                                                gameContext.hitSound.play();
                                            }

                                            stopAnimation();
                                            setCurrentTileIndex(getCurrentTileIndex() < 3 ? 2 : 5);

                                            unregisterEntityModifier(getWalkModifier());

                                            player.getBody().setLinearVelocity(player.getBody().getLinearVelocity().x, 8);
                                            engine.registerUpdateHandler(new TimerHandler(1.0f, new ITimerCallback() {
                                                @Override
                                                public void onTimePassed(TimerHandler handler) {

                                                    handler.reset();

                                                    engine.unregisterUpdateHandler(handler);

                                                    setVisible(false);
                                                }
                                            }));
                                        }
                                    });

                                } else {
                                    player.onHurt();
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
                    entitiesToLoad.add(pingpong);

                    // The patrol length is the row length. For example, number 4 gives 768 px.
                    pingpong.patrol(count * 192);
                } else if (type.equals(TYPE_TNT)) {
                    final int count = SAXUtils.getIntAttributeOrThrow(pAttributes, "number");
                    for (int i = 0; i < count; i++) {
                        // The textured TNT appears once maxUnlockedLevel is above 15, and the
                        // plain one before that. Either way, touching it with one charge left
                        // disarms it and starts the countdown.
                        if (maxUnlockedLevel > LevelStage.TNT.getThreshold()) {
                            final BounceBlock platform = new BounceBlock(x + i * 192, y, vertexBufferObjectManager, camera, physicsWorld, -1, hud, gameContext.tntRegion, activity, levelMode) {
                                protected void onManagedUpdate(float pSecondsElapsed) {
                                    if (player != null && player.collidesWith(this)) {
                                        if (getCharges() == 1) {
                                            disableCharges();
                                            primeTnt(this);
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
                            // TNT goes into platforms tagged "tnt", so explodeAt can find it for
                            // chain reactions.
                            platform.getBody().setUserData("tnt");
                            platforms.add(platform);
                            platformCount++;
                            entitiesToLoad.add(platform);
                        } else {
                            final BounceBlock platform = new BounceBlock(x + i * 192, y, vertexBufferObjectManager, camera, physicsWorld, -1, hud, gameContext.tntPlainRegion, activity, levelMode) {
                                protected void onManagedUpdate(float pSecondsElapsed) {
                                    if (player != null && player.collidesWith(this)) {
                                        if (getCharges() == 1) {
                                            disableCharges();
                                            primeTnt(this);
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
                            platform.getBody().setUserData("tnt");
                            platforms.add(platform);
                            platformCount++;
                            entitiesToLoad.add(platform);
                        }
                    }
                } else if (type.equals(TYPE_ARROW_BLOCK)) {
                    final int count = SAXUtils.getIntAttributeOrThrow(pAttributes, "number");
                    for (int i = 0; i < count; i++) {
                        // The "arrow" label marks the block as armed.
                        final LabeledSprite arrowBlock = new LabeledSprite(x + i * 192, y, gameContext.arrowBlockRegion, vertexBufferObjectManager, "arrow") {
                            @Override
                            protected void onManagedUpdate(float pSecondsElapsed) {
                                // The block fires when the player is within 30 px horizontally and
                                // anywhere below it. Relabelling first stops it firing every frame
                                // until dropArrow re-arms it 3 s later.
                                if (player != null && (player.getX() <= getX() + 30 && player.getX() >= getX() - 30) && player.getY() < getY() && getLabel().equals("arrow")) {
                                    setLabel("shooted");
                                    dropArrow(this);
                                }
                                super.onManagedUpdate(pSecondsElapsed);
                            }

                            @Override
                            protected void preDraw(GLState pGLState, Camera pCamera) {
                                super.preDraw(pGLState, pCamera);
                                pGLState.enableDither();
                            }
                        };
                        final Body body = PhysicsFactory.createBoxBody(physicsWorld, arrowBlock, BodyDef.BodyType.StaticBody,

                                PhysicsFactory.createFixtureDef(0f, 0f, 0f));
                        body.setFixedRotation(true);
                        physicsWorld.registerPhysicsConnector(new PhysicsConnector(arrowBlock, body, true, false) {
                            @Override
                            public void onUpdate(float pSecondsElapsed) {
                                super.onUpdate(pSecondsElapsed);
                                camera.onUpdate(0.1f);
                            }
                        });

                        // The "arrowblock" tag is what makes the contact listener let its own
                        // arrow pass without freezing.
                        body.setUserData("arrowblock");

                        entitiesToLoad.add(arrowBlock);
                    }
                } else {
                    // An unknown type aborts the whole parse, and the exception propagates out of
                    // loadLevel.
                    throw new IllegalArgumentException();
                }


                // Culling skips drawing entities outside the camera, which matters for long
                // levels.
                for (IEntity entity : entitiesToLoad) {
                    entity.setCullingEnabled(true);
                }
                return entitiesToLoad;
            }

            @Override
            public List<IEntity> onLoadEntity(final String pEntityName, final IEntity pParent, final Attributes pAttributes, final IEntityLoaderData simpleLevelEntityLoaderData) {
                return loadEntity(pEntityName, pParent, pAttributes, (SimpleLevelEntityLoaderData) simpleLevelEntityLoaderData);
            }
        });

        FileInputStream levelIn;
        // The level source is the edited file when one is given, the bundled asset "level/<n>.lvl"
        // in campaign, and otherwise "EditedLevels/edited<n>.lvl" on external storage. A missing
        // file leaves the level empty and player null, and the start timer then returns to the menu.
        if (editedLevelFile != null) {
            try {
                levelIn = new FileInputStream(editedLevelFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                levelIn = null;
            }
            if (levelIn == null) {
                return;
            }
        } else {
            if (levelMode == 0) {
                // The asset path is built from the level number. For example, 12 loads
                // "level/12.lvl".
                levelLoader.loadLevelFromAsset(activity.getAssets(), "level/" + level + ".lvl");
                return;
            } else {
                File folder = new File(Environment.getExternalStorageDirectory(), "EditedLevels/");
                // For example, level 4 reads "EditedLevels/edited4.lvl" under the external storage
                // directory.
                File file = new File(folder + "/" + "edited" + level + ".lvl");
                try {
                    levelIn = new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    levelIn = null;
                }
                if (levelIn == null) {
                    return;
                }
            }
        }

        levelLoader.loadLevelFromStream(levelIn);
    }

    /**
     * Called once per defeated boss. When the count reaches totalEnemies, the exit is set to showExit,
     * the background turns white and the level music takes over. Later calls do not repeat this,
     * since the test is for equality.
     */
    public void checkEnemiesCleared(boolean showExit) {
        defeatedEnemies++;

        if (defeatedEnemies == totalEnemies) {
            exitEnabled = showExit;
            background.getSprite().setColor(Color.WHITE);

            if (GameContext.getInstance().levelMusic != null
                    && ! GameContext.getInstance().levelMusic.isReleased()) {
                GameContext.getInstance().levelMusic.play();
            }

            if (GameContext.getInstance().gameMusic != null
                    && ! GameContext.getInstance().gameMusic.isReleased()
                    && GameContext.getInstance().gameMusic.isPlaying()) {
                GameContext.getInstance().gameMusic.pause();
                GameContext.getInstance().gameMusic.seekTo(0);
            }
        }
    }

    /**
     * Leaves the level. It clears every engine update handler, including pending timers, stops the
     * music, and resets the camera to a 2880×1620 view centred at (1440, 810) before the menu
     * loads. The start timer (no player) and game over also end here.
     */
    @Override
    public void onBackKeyPressed() {
        engine.clearUpdateHandlers();

        if (backgroundMusic != null && ! backgroundMusic.isReleased()) {
            backgroundMusic.stop();
        }

        if (gameContext.levelCompleteSound != null && ! gameContext.levelCompleteSound.isReleased()) {
            gameContext.levelCompleteSound.stop();
        }

        camera.setBoundsEnabled(false);
        camera.setHUD(null);
        camera.setChaseEntity(null);
        camera.set(0, 0, 2880, 1620);
        camera.setCenter(2880 / 2, 1620 / 2);
        SceneManager.getInstance().returnToMenu(engine);
    }

    /**
     * Campaign only. It takes one life, and if the restore timer is not running (timestamp 0) it
     * starts it, so initLivesHud can later count 5-minute periods from it.
     */
    public void spendLife(int lives) {
        if (levelMode == 0) {
            LivesManager.getInstance(activity).removeLife(levelMode);
            SessionTimer timer = new SessionTimer();
            if (timer.getTimestamp(activity) == 0) {
                timer.saveTimestamp(activity);
            }
        }
    }

    @Override
    public SceneManager.SceneType getSceneType() {
        return SceneManager.SceneType.SCENE_GAME;
    }

    /**
     * The camera is released at once. Children are detached and the lists dropped on the update
     * thread, between updates, so no running update uses them.
     */
    @Override
    public void disposeScene() {
        camera.setBoundsEnabled(false);
        camera.setHUD(null);
        camera.setChaseEntity(null);
        camera.setCenter(3840 / 2, 2160 / 2);
        engine.runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
                detachChildren();

                bullets = null;
                enemies = null;
                platforms = null;
            }
        });
    }

    public BaseCharacter getPlayer() {
        return player;
    }

    public SpriteBackground getBackgroundSprite() {
        return background;
    }

    @Override
    public IBackground getBackground() {
        return getBackgroundSprite();
    }

    /**
     * Adds a pickup from outside the coin handlers. It counts toward the score, the stars and the
     * coins saved at the end.
     */
    public void incrementCollected() {
        collectedCount++;
    }

    public boolean isGameStarted() {
        return gameStarted;
    }

    /**
     * Per-frame game logic: the idle comic, the HUD counters and stars, the level-0 ending, the
     * level-31 chaser, held movement, and vertical speed limits.
     */
    @Override
    protected void onManagedUpdate(float pSecondsElapsed) {
        // 9 s with no input shows one random comic. comicPending stops it repeating until the next
        // press.
        if (lastReleaseTime != -1 && ((System.currentTimeMillis() - lastReleaseTime) >= 9000) && comicPending) {
            comicPending = false;
            if (comicSprite != null) {
                comicSprite.setVisible(false);
                comicText.setVisible(false);
            }
            final String[] comics = activity.getResources().getStringArray(R.array.comics);
            showComic(new Random().nextInt(comics.length));
        }

        if (livesText != null) {
            livesText.setText("x" + LivesManager.getInstance(activity).getLives(levelMode));
        }



        if (lifeIcons != null) {
            // Stars are re-checked only until the third is earned. For example, with 12 total and
            // 8 collected, 8 ≥ 8 earns the first two icons.
            if (lifeIcons[2].getCurrentTileIndex() != 0) {
                if (collectedCount >= totalCount) {
                    lifeIcons[2].setCurrentTileIndex(0);
                    lifeIcons[1].setCurrentTileIndex(0);
                    lifeIcons[0].setCurrentTileIndex(0);
                } else if (collectedCount >= ((float) totalCount * 2) / 3) {
                    lifeIcons[1].setCurrentTileIndex(0);
                    lifeIcons[0].setCurrentTileIndex(0);
                } else if (collectedCount >= totalCount * 0.33f) {
                    lifeIcons[0].setCurrentTileIndex(0);
                }
            }
        }

        if (scoreText != null) {
            scoreText.setText(collectedCount + "/" + totalCount);
        }

        if (player != null) {

            // Level 0 ending, started once when the player passes x 13000. Input is blocked, the
            // chaser sweeps the screen and the block sets flicker, then controls come back with
            // the first comic shown.
            if (levelIndex == 0
                    && player.getX() >= 13000
                    && !endSequenceStarted) {
                comicPending = false;
                endSequenceStarted = true;

                player.idle();

                movingLeft = false;
                movingRight = false;


                hud.clearTouchAreas();
                hud.unregisterTouchArea(shootButton);
                hud.unregisterTouchArea(leftButton);
                hud.unregisterTouchArea(rightButton);
                hud.unregisterTouchArea(jumpButton);

                // Hide normal platforms
                for (BounceBlock platform : platforms) {
                    platform.setVisible(false);
                }

                // Reveal hidden platforms
                for (BounceBlock hiddenPlatform : hiddenPlatforms) {
                    hiddenPlatform.setVisible(true);
                }

                Sprite chaser = new Sprite(11500, 0, gameContext.chaserRegion, vertexBufferObjectManager);
                chaser.setScale(4.0f);
                attachChild(chaser);

                // Four 0.7 s legs alternate between x 11500 and 15340, stepping down from y 1660
                // to 160 by 500 px each, for 2.8 s in all. The chaser is then hidden and detached.
                MoveModifier moveChaserRightModifier = new MoveModifier(.7f, 11500,
                        1660, 15340, 1660);
                MoveModifier moveChaserLeftModifier = new MoveModifier(.7f, 15340,
                        1160, 11500, 1160);

                MoveModifier moveChaserRightModifier2 = new MoveModifier(.7f, 11500,
                        660, 15340, 660);
                MoveModifier moveChaserLeftModifier2 = new MoveModifier(.7f, 15340,
                        160, 11500, 160);

                SequenceEntityModifier sequence = new SequenceEntityModifier(moveChaserRightModifier, moveChaserLeftModifier
                        , moveChaserRightModifier2, moveChaserLeftModifier2) {
                    protected void onSequenceFinished(final IEntity pItem) {
                        pItem.setVisible(false);
                        engine.runOnUpdateThread(new Runnable() {
                            @Override
                            public void run() {
                                detachChild(chaser);
                            }
                        });
                    }

                    @Override
                    protected void onModifierFinished(IEntity pItem) {
                        onSequenceFinished(pItem);
                    }
                };
                sequence.setAutoUnregisterWhenFinished(true);
                chaser.registerEntityModifier(sequence);
                // The block sets swap every 0.5 s, four times, ending with the hidden twins shown.
                // The touch areas are registered again only at the last step.
                engine.registerUpdateHandler(new TimerHandler(.5f, new ITimerCallback() {
                    @Override
                    public void onTimePassed(TimerHandler handler) {
                        engine.unregisterUpdateHandler(handler);

                        // Show normal platforms
                        for (BounceBlock platform : platforms) {
                            platform.setVisible(true);
                        }

                        // Hide hidden platforms
                        for (BounceBlock hiddenPlatform : hiddenPlatforms) {
                            hiddenPlatform.setVisible(false);
                        }

                        engine.registerUpdateHandler(new TimerHandler(.5f, new ITimerCallback() {
                            @Override
                            public void onTimePassed(TimerHandler handler) {
                                engine.unregisterUpdateHandler(handler);
                                // Hide normal platforms
                                for (BounceBlock platform : platforms) {
                                    platform.setVisible(false);
                                }

                                // Reveal hidden platforms
                                for (BounceBlock hiddenPlatform : hiddenPlatforms) {
                                    hiddenPlatform.setVisible(true);
                                }


                                engine.registerUpdateHandler(new TimerHandler(.5f, new ITimerCallback() {
                                    @Override
                                    public void onTimePassed(TimerHandler handler) {
                                        engine.unregisterUpdateHandler(handler);
                                        // Show normal platforms
                                        for (BounceBlock platform : platforms) {
                                            platform.setVisible(true);
                                        }

                                        // Hide hidden platforms
                                        for (BounceBlock hiddenPlatform : hiddenPlatforms) {
                                            hiddenPlatform.setVisible(false);
                                        }


                                        engine.registerUpdateHandler(new TimerHandler(.5f, new ITimerCallback() {
                                            @Override
                                            public void onTimePassed(TimerHandler handler) {
                                                engine.unregisterUpdateHandler(handler);

                                                // Hide normal platforms
                                                for (BounceBlock platform : platforms) {
                                                    platform.setVisible(false);
                                                }

                                                // Reveal hidden platforms
                                                for (BounceBlock hiddenPlatform : hiddenPlatforms) {
                                                    hiddenPlatform.setVisible(true);
                                                }

                                                //reveal tip
                                                showComic(0);
                                                hud.registerTouchArea(shootButton);
                                                hud.registerTouchArea(leftButton);
                                                hud.registerTouchArea(rightButton);
                                                hud.registerTouchArea(jumpButton);

                                            }
                                        }));
                                    }
                                }));
                            }
                        }));
                    }
                }));
            }

            // Level 31 is reached only outside campaign, because of the cap in the constructor.
            if (levelIndex == 31) {
                triggerHiddenPlatforms();
            }

            // Held buttons keep pushing every frame, since no touch event arrives while the finger
            // stays still.
            if (movingLeft) {
                player.moveLeft();
            }

            if (movingRight) {
                player.moveRight();
            }

            // Upward speed is capped at 60, whatever a spring gives.
            if (player.getBody().getLinearVelocity().y > 60) {
                player.getBody().setLinearVelocity(player.getBody().getLinearVelocity().x, 60);
            }

            // Upward speed between 0 and 6 is flipped to -20, so a rise that has nearly stopped
            // drops at once instead of hanging at the top.
            if (player.getBody().getLinearVelocity().y > 0 && player.getBody().getLinearVelocity().y < 6) {
                player.getBody().setLinearVelocity(player.getBody().getLinearVelocity().x, -20);
            }
        }
        super.onManagedUpdate(pSecondsElapsed);
    }


    /**
     * The first press on the scene starts play: the player becomes dynamic, the prompt goes, the
     * music starts looping, enemies get the player, the listener removes itself, and a life is
     * spent. It returns false, so the event is not consumed.
     */
    @Override
    public boolean onSceneTouchEvent(Scene scene, TouchEvent touchEvent) {
        if (touchEvent.isActionDown()) {
            if (!firstTouchDone) {

                player.getBody().setType(BodyDef.BodyType.DynamicBody);
                hud.detachChild(statusText);
                firstTouchDone = true;

                if (backgroundMusic != null && !backgroundMusic.isPlaying()) {
                    backgroundMusic.play();
                    backgroundMusic.setLooping(true);
                }
                for (int i = 0; i < enemies.size(); i++) {
                    enemies.get(i).setPlayer(player);
                }
                setOnSceneTouchListener(null);

                gameStarted = true;
                spendLife(LivesManager.getInstance(activity).getLives(levelMode));
            }
        }
        return false;
    }
}
