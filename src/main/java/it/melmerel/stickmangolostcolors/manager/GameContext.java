/*
 * Keeps one shared set of engine objects, image regions and sounds, which the scenes read through
 * public fields, and loads or frees them by screen group. Each load method builds its TextureGroup
 * on the first call and then loads it. Building creates or reuses one AssetBitmapTexture per file
 * name and cuts regions from it. Unloading lowers each texture's user count, so a file still used
 * by another loaded group stays in memory. Sounds are Music objects from the sfx folder: the menu
 * music stands alone, while game sounds are gathered in gameAudio so they can be released
 * together.
 */
package it.melmerel.stickmangolostcolors.manager;

import android.app.Activity;

import it.melmerel.stickmangolostcolors.common.ChaseCamera;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.andengine.audio.music.Music;
import org.andengine.audio.music.MusicFactory;
import org.andengine.engine.Engine;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.bitmap.AssetBitmapTexture;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.texture.region.TextureRegionFactory;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * Singleton holding the engine objects and every image and sound the scenes read. GameActivity
 * sets engine, activity, camera, vertexBufferObjectManager and font before anything loads.
 * Images load in groups: splash, loading screen, menu, game, and the secondary screens (level
 * select, my levels, editor, shop, credits, online lists). An image that several groups show is
 * one texture that stays loaded while any of those groups is loaded. Every load call may be
 * repeated.
 */
public class GameContext {
    /**
     * Built eagerly when the class loads, so getInstance never returns null, but the fields it
     * holds stay null until GameActivity or a load method fills them.
     */
    private static final GameContext instance = new GameContext();

    /**
     * texture() and music() dereference engine and activity, so these must be set before any load
     * call.
     */
    public Engine engine;
    public Activity activity;
    public ChaseCamera camera;
    public VertexBufferObjectManager vertexBufferObjectManager;
    public Font font;

    // Splash and loading screen
    public ITextureRegion logoRegion;
    public ITextureRegion loadingBackgroundRegion;

    // Main menu
    public ITextureRegion trackRegion;
    public ITextureRegion bg;
    public ITextureRegion playRegion;
    public ITextureRegion loginRegion;
    public ITextureRegion uploadRegion;
    public ITextureRegion optionsRegion;
    public ITextureRegion helpRegion;
    public ITextureRegion logoutRegion;
    public ITextureRegion shopRegion;
    public ITextureRegion livesRegion;
    public ITextureRegion liveTimerRegion;
    /**
     * Two tiles in one row; loadGameResources later overwrites this field with a region of the
     * same "life" texture.
     */
    public ITiledTextureRegion lifeRegion;

    // Level: HUD, player, bullets, blocks, hazards, enemies and the vote panel
    public ITextureRegion backgroundRegion;
    public ITiledTextureRegion lifeIconRegion;
    public ITextureRegion coinIconRegion;
    public ITextureRegion coinRegion;
    public ITextureRegion coinFlippedRegion;
    public ITextureRegion tokenRegion;
    public ITextureRegion jumpButtonRegion;
    public ITextureRegion shootButtonRegion;
    public ITextureRegion leftButtonRegion;
    public ITextureRegion rightButtonRegion;
    public ITextureRegion normalBulletRegion;
    public ITextureRegion fastBulletRegion;
    public ITextureRegion laserBulletRegion;
    public ITiledTextureRegion playerRegion0;
    public ITiledTextureRegion playerRegion1;
    public ITiledTextureRegion playerRegion2;
    public ITiledTextureRegion groundRegion;
    public ITiledTextureRegion ground2Region;
    public ITiledTextureRegion ground2AnimatedRegion;
    public ITiledTextureRegion fallingRegion;
    public ITiledTextureRegion platformRegion;
    public ITiledTextureRegion castleRegion;
    public ITiledTextureRegion tntRegion;
    public ITiledTextureRegion tntPlainRegion;
    public ITiledTextureRegion lavaRegion;
    public ITiledTextureRegion lava2Region;
    public ITiledTextureRegion spikeRegion;
    public ITextureRegion razorRegion;
    public ITextureRegion springRegion;
    public ITiledTextureRegion springAnimatedRegion;
    public ITextureRegion arrowBlockRegion;
    public ITextureRegion arrowRegion;
    public ITextureRegion exitRegion;
    public ITextureRegion sensorRegion;
    public ITextureRegion comicRegion;
    public ITextureRegion chaserRegion;
    public ITiledTextureRegion walkerRegion;
    public ITiledTextureRegion patrolRegion;
    public ITiledTextureRegion bossRegion;
    public ITiledTextureRegion walkingEnemyTextureRegion;
    public ITiledTextureRegion shootingEnemyTextureRegion;
    public ITextureRegion enemyBulletTextureRegion;
    public ITextureRegion voteBackgroundRegion;
    public ITiledTextureRegion voteOptionRegion;
    public ITextureRegion submitButtonRegion;

    // Level select, my levels, credits
    public ITextureRegion levelsBackgroundRegion;
    public ITextureRegion levelButtonRegion;
    public ITextureRegion completedLevelButtonRegion;
    public ITiledTextureRegion starTiledRegion;
    public ITextureRegion creditsBackgroundRegion;
    public ITextureRegion menuBackgroundRegion;
    public ITextureRegion deleteIconRegion;
    public ITextureRegion shareIconRegion;
    public ITextureRegion deleteButtonRegion;
    public ITextureRegion shareButtonRegion;

    // Level editor and the previews of each entity type
    public ITextureRegion editorBackgroundRegion;
    public ITextureRegion cursorRegion;
    public ITextureRegion leftArrowRegion;
    public ITextureRegion rightArrowRegion;
    public ITextureRegion saveRegion;
    public ITextureRegion eraseRegion;
    public ITextureRegion eraseMarkRegion;
    /**
     * A single-image editor preview, separate from the tiled playerRegion0 to playerRegion2 used
     * in a level.
     */
    public ITextureRegion playerRegion;
    public ITextureRegion platform1Region;
    public ITextureRegion platform2Region;
    public ITextureRegion platform3Region;
    public ITextureRegion platform4Region;
    public ITextureRegion enemyRegion;
    public ITextureRegion pingpongRegion;
    public ITextureRegion finalEnemyRegion;
    public ITextureRegion finalFlyingEnemyRegion;
    public ITextureRegion finalStaticEnemyRegion;

    // Shop
    public ITextureRegion fireballRegion;
    public ITextureRegion spellRegion;
    public ITextureRegion beltPlayerRegion;
    public ITextureRegion facePlayerRegion;
    public ITextureRegion equipRegion;
    public ITextureRegion comingSoonRegion;

    // Online lists
    public ITextureRegion titleBarRegion;
    public ITextureRegion searchRegion;
    public ITextureRegion rankRegion;
    public ITextureRegion levelBarRegion;
    public ITextureRegion headerRegion;
    public ITextureRegion levelItemRegion;
    public ITiledTextureRegion starRegion;

    // Sounds, all played as Music
    public Music menuMusic;
    public Music levelMusic;
    public Music gameMusic;
    public Music bossMusic;
    public Music battleMusic;
    public Music jumpSound;
    public Music normalShootSound;
    public Music fastShootSound;
    public Music laserShootSound;
    public Music chargeSound;
    public Music chargeLoopSound;
    public Music coinSound;
    public Music hitSound;
    public Music explosionSound;
    public Music springSound;
    public Music bumpSound;
    public Music breakSound;
    public Music lifeCollectSound;
    public Music lifeSpawnSound;
    public Music lifeLostSound;
    public Music levelCompleteSound;
    public Music gameOverSound;

    /**
     * Maps a file name to its texture, and entries are never removed, so a file opened by two
     * groups gives both the same ITexture.
     */
    private final Map<String, ITexture> textures = new HashMap<String, ITexture>();
    /**
     * Counts how many loaded groups list each texture; it starts at 0 when the texture is created
     * and changes by one per listing on each group load or unload.
     */
    private final Map<ITexture, Integer> textureUsers = new HashMap<ITexture, Integer>();
    /**
     * Holds every Music made by gameSound; when empty, loadGameResources creates the sounds again
     * and areGameResourcesLoaded returns false.
     */
    private final List<Music> gameAudio = new ArrayList<Music>();
    /**
     * Each group is null until its load method first runs; after that it keeps its regions and is
     * only loaded or unloaded again.
     */
    private TextureGroup splashTextures;
    private TextureGroup loadingTextures;
    private TextureGroup menuTextures;
    private TextureGroup gameTextures;
    private TextureGroup secondaryTextures;

    public static GameContext getInstance() {
        return instance;
    }

    public void loadSplashScreen() {
        if (splashTextures == null) {
            splashTextures = new TextureGroup();
            logoRegion = splashTextures.region("logo");
        }
        // Runs on every call, but TextureGroup.load does nothing for a group that is already
        // loaded, so a second call changes no count.
        splashTextures.load();
    }

    public void unloadSplashScreen() {
        // unload() skips a group that was never built, so this may run before loadSplashScreen.
        unload(splashTextures);
    }

    public void loadLoadingScreen() {
        if (loadingTextures == null) {
            loadingTextures = new TextureGroup();
            loadingBackgroundRegion = loadingTextures.region("loading_background");
        }
        loadingTextures.load();
    }

    public void unloadLoadingScreen() {
        unload(loadingTextures);
    }

    /**
     * Menu textures and the menu music. Runs twice for each menu build (SceneManager and
     * MainMenuScene.init).
     */
    public void loadMenuResources() {
        loadMenuTextures();
        // A released Music cannot play again; after unloadMenuResources the field still holds the
        // old object, so a new one is made from the asset.
        if (menuMusic == null || menuMusic.isReleased()) {
            menuMusic = music("menu");
        }
    }

    public void unloadMenuResources() {
        unloadMenuTextures();
        // The field keeps the released object, and loadMenuResources checks isReleased to replace
        // it.
        release(menuMusic);
    }

    public void loadMenuTextures() {
        if (menuTextures == null) {
            menuTextures = new TextureGroup();
            trackRegion = menuTextures.region("track");
            bg = menuTextures.region("bg");
            playRegion = menuTextures.region("play");
            loginRegion = menuTextures.region("login");
            uploadRegion = menuTextures.region("upload");
            optionsRegion = menuTextures.region("options");
            helpRegion = menuTextures.region("help");
            logoutRegion = menuTextures.region("logout");
            shopRegion = menuTextures.region("shop");
            livesRegion = menuTextures.region("lives");
            liveTimerRegion = menuTextures.region("live_timer");
            // Also a level's extra life, so the game group shares it.
            lifeRegion = menuTextures.tiled("life", 2);
        }
        menuTextures.load();
    }

    /**
     * Frees only the menu textures and leaves the menu music as it is.
     */
    public void unloadMenuTextures() {
        unload(menuTextures);
    }

    public void loadGameResources() {
        if (gameTextures == null) {
            gameTextures = new TextureGroup();
            // The shared regions are listed here and in the secondary group; texture() reuses
            // textures by name, so both groups cut from the same textures.
            addSharedRegions(gameTextures);
            // This overwrites the field set by loadMenuTextures with a region of the same "life"
            // texture, so while both groups are loaded that texture has two users.
            lifeRegion = gameTextures.tiled("life", 2);
            lifeIconRegion = gameTextures.tiled("life_icon", 2);
            coinIconRegion = gameTextures.region("coin_icon");
            coinFlippedRegion = gameTextures.region("coin_flipped");
            tokenRegion = gameTextures.region("token");
            jumpButtonRegion = gameTextures.region("jump_button");
            shootButtonRegion = gameTextures.region("shoot_button");
            leftButtonRegion = gameTextures.region("left_button");
            rightButtonRegion = gameTextures.region("right_button");
            normalBulletRegion = gameTextures.region("bullet_normal");
            fastBulletRegion = gameTextures.region("bullet_fast");
            laserBulletRegion = gameTextures.region("bullet_laser");
            playerRegion0 = gameTextures.tiled("player0", 20);
            playerRegion1 = gameTextures.tiled("player1", 20);
            playerRegion2 = gameTextures.tiled("player2", 20);
            ground2AnimatedRegion = gameTextures.tiled("ground2_animated", 5);
            platformRegion = gameTextures.tiled("platform", 4);
            tntPlainRegion = gameTextures.tiled("tnt_plain", 3);
            lava2Region = gameTextures.tiled("lava2", 2);
            springAnimatedRegion = gameTextures.tiled("spring_animated", 2);
            arrowRegion = gameTextures.region("arrow");
            exitRegion = gameTextures.region("exit");
            sensorRegion = gameTextures.region("sensor");
            comicRegion = gameTextures.region("comic");
            chaserRegion = gameTextures.region("chaser");
            walkerRegion = gameTextures.tiled("walker", 4);
            patrolRegion = gameTextures.tiled("patrol", 6);
            bossRegion = gameTextures.tiled("boss", 8);
            walkingEnemyTextureRegion = gameTextures.tiled("walking_enemy", 8);
            shootingEnemyTextureRegion = gameTextures.tiled("shooting_enemy", 4);
            enemyBulletTextureRegion = gameTextures.region("enemy_bullet");
            voteBackgroundRegion = gameTextures.region("vote_background");
            voteOptionRegion = gameTextures.tiled("vote_option", 2);
            submitButtonRegion = gameTextures.region("submit");
        }
        // Textures are loaded on every call, but sounds are only created when gameAudio is empty,
        // that is on first use or after unloadGameAudio has cleared it.
        gameTextures.load();
        if (gameAudio.isEmpty()) {
            levelMusic = gameSound("level");
            gameMusic = gameSound("game");
            bossMusic = gameSound("boss");
            battleMusic = gameSound("battle");
            jumpSound = gameSound("jump");
            normalShootSound = gameSound("normal_shoot");
            fastShootSound = gameSound("fast_shoot");
            laserShootSound = gameSound("laser_shoot");
            chargeSound = gameSound("charge");
            chargeLoopSound = gameSound("charge_loop");
            coinSound = gameSound("coin");
            hitSound = gameSound("hit");
            explosionSound = gameSound("explosion");
            springSound = gameSound("spring");
            bumpSound = gameSound("bump");
            breakSound = gameSound("break");
            lifeCollectSound = gameSound("life_collect");
            lifeSpawnSound = gameSound("life_spawn");
            lifeLostSound = gameSound("life_lost");
            levelCompleteSound = gameSound("level_complete");
            gameOverSound = gameSound("game_over");
        }
    }

    public boolean areGameResourcesLoaded() {
        // True only when both halves are present: after unloadGameTextures alone, or
        // unloadGameAudio alone, it returns false.
        return gameTextures != null && gameTextures.loaded && !gameAudio.isEmpty();
    }

    public void unloadGameResources() {
        unloadGameTextures();
        unloadGameAudio();
    }

    public void unloadGameTextures() {
        unload(gameTextures);
    }

    public void unloadGameAudio() {
        // release skips objects that are already released, so this loop can follow other release
        // calls.
        for (Music music : gameAudio) {
            release(music);
        }
        // Clearing the list lets the next loadGameResources create fresh sounds; until then the
        // public fields still point at the released objects.
        gameAudio.clear();
    }

    /**
     * Releases every sound, the menu music included.
     */
    public void unloadAudio() {
        unloadGameAudio();
        release(menuMusic);
    }

    public void loadSecondaryResources() {
        if (secondaryTextures == null) {
            secondaryTextures = new TextureGroup();
            // Listing the shared regions again gives their textures one user for this group and
            // one for the game group.
            addSharedRegions(secondaryTextures);
            levelsBackgroundRegion = secondaryTextures.region("levels_background");
            levelButtonRegion = secondaryTextures.region("level_button");
            completedLevelButtonRegion = secondaryTextures.region("level_button_completed");
            starTiledRegion = secondaryTextures.tiled("star_tiled", 2);
            creditsBackgroundRegion = secondaryTextures.region("credits_background");
            menuBackgroundRegion = secondaryTextures.region("menu_background");
            deleteIconRegion = secondaryTextures.region("delete_icon");
            shareIconRegion = secondaryTextures.region("share_icon");
            deleteButtonRegion = secondaryTextures.region("delete_button");
            shareButtonRegion = secondaryTextures.region("share_button");
            editorBackgroundRegion = secondaryTextures.region("editor_background");
            cursorRegion = secondaryTextures.region("cursor");
            leftArrowRegion = secondaryTextures.region("left_arrow");
            rightArrowRegion = secondaryTextures.region("right_arrow");
            saveRegion = secondaryTextures.region("save");
            eraseRegion = secondaryTextures.region("erase");
            eraseMarkRegion = secondaryTextures.region("erase_mark");
            playerRegion = secondaryTextures.region("player");
            platform1Region = secondaryTextures.region("platform1");
            platform2Region = secondaryTextures.region("platform2");
            platform3Region = secondaryTextures.region("platform3");
            platform4Region = secondaryTextures.region("platform4");
            enemyRegion = secondaryTextures.region("enemy");
            pingpongRegion = secondaryTextures.region("pingpong");
            finalEnemyRegion = secondaryTextures.region("final_enemy");
            finalFlyingEnemyRegion = secondaryTextures.region("final_flying_enemy");
            finalStaticEnemyRegion = secondaryTextures.region("final_static_enemy");
            fireballRegion = secondaryTextures.region("fireball");
            spellRegion = secondaryTextures.region("spell");
            beltPlayerRegion = secondaryTextures.region("belt_player");
            facePlayerRegion = secondaryTextures.region("face_player");
            equipRegion = secondaryTextures.region("equip");
            comingSoonRegion = secondaryTextures.region("coming_soon");
            titleBarRegion = secondaryTextures.region("title_bar");
            searchRegion = secondaryTextures.region("search");
            rankRegion = secondaryTextures.region("rank");
            levelBarRegion = secondaryTextures.region("level_bar");
            headerRegion = secondaryTextures.region("header");
            levelItemRegion = secondaryTextures.region("level_item");
            starRegion = secondaryTextures.tiled("star", 2);
        }
        secondaryTextures.load();
    }

    public boolean areSecondaryResourcesLoaded() {
        // Unlike the game check, it looks at no sounds, because this group has none.
        return secondaryTextures != null && secondaryTextures.loaded;
    }

    /**
     * GameScene runs this before it reads any game region.
     */
    public void prepareResources() {
        // It only forwards to loadGameResources, so once the game group and its sounds are loaded
        // a repeated call changes nothing.
        loadGameResources();
    }

    /**
     * Per-level audio reset: boss and battle music a previous try left playing start over.
     */
    public void reset() {
        // Only these two are rewound; every other game sound keeps its position.
        rewind(bossMusic);
        rewind(battleMusic);
    }

    /**
     * Regions that a level and the editor, list or shop screens both show.
     */
    private void addSharedRegions(final TextureGroup group) {
        // These fields are overwritten whenever a new group is built; both groups cut them from
        // the same textures, and scenes read whichever was assigned last.
        backgroundRegion = group.region("background");
        coinRegion = group.region("coin");
        castleRegion = group.tiled("castle", 4);
        groundRegion = group.tiled("ground", 5);
        ground2Region = group.tiled("ground2", 5);
        fallingRegion = group.tiled("falling", 5);
        lavaRegion = group.tiled("lava", 2);
        tntRegion = group.tiled("tnt", 3);
        spikeRegion = group.tiled("spike", 2);
        razorRegion = group.region("razor");
        springRegion = group.region("spring");
        arrowBlockRegion = group.region("arrow_block");
    }

    private Music music(final String name) {
        try {
            // Paths are sfx/<name>.wav in the assets; a missing file becomes an unchecked
            // RuntimeException, so a bad name stops the load at once instead of leaving a null
            // field.
            return MusicFactory.createMusicFromAsset(engine.getMusicManager(), activity, "sfx/" + name + ".wav");
        } catch (final IOException e) {
            throw new RuntimeException("Cannot open sfx/" + name + ".wav", e);
        }
    }

    private Music gameSound(final String name) {
        final Music music = music(name);
        // The sound is recorded here so unloadGameAudio can release it; the menu music is made
        // through music() directly and is not in this list.
        gameAudio.add(music);
        return music;
    }

    private static void release(final Music music) {
        // The null check covers a sound never created, and isReleased keeps the same object from
        // being released twice.
        if (music != null && !music.isReleased()) {
            music.release();
        }
    }

    private static void rewind(final Music music) {
        if (music != null && !music.isReleased()) {
            // Pausing before seekTo(0) leaves the sound silent at its start until it is played
            // again.
            if (music.isPlaying()) {
                music.pause();
            }
            music.seekTo(0);
        }
    }

    private static void unload(final TextureGroup group) {
        if (group != null) {
            group.unload();
        }
    }

    /**
     * The textures of one load group. Each texture counts the loaded groups that use it, and is
     * unloaded only when the last of them is.
     */
    private final class TextureGroup {
        private final List<ITexture> members = new ArrayList<ITexture>();
        private boolean loaded;

        /**
         * Cuts a region that covers the whole image.
         */
        ITextureRegion region(final String name) {
            return TextureRegionFactory.extractFromTexture(texture(name));
        }

        /**
         * A sheet of one row of tiles, tile 0 on the left.
         */
        ITiledTextureRegion tiled(final String name, final int columns) {
            // For example, tiled("player0", 20) splits a one-row sheet into 20 equal tiles,
            // numbered left to right.
            return TextureRegionFactory.extractTiledFromTexture(texture(name), columns, 1);
        }

        private ITexture texture(final String name) {
            // A file name that any group has already used returns the existing texture, so each
            // image is opened only once.
            ITexture texture = textures.get(name);
            if (texture == null) {
                try {
                    // The texture exists from here on, but load() only runs when the first group
                    // that lists it is loaded.
                    texture = new AssetBitmapTexture(engine.getTextureManager(), activity.getAssets(), "gfx/" + name + ".png");
                } catch (final IOException e) {
                    throw new RuntimeException("Cannot open gfx/" + name + ".png", e);
                }
                textures.put(name, texture);
                // A new texture starts with no users; only a group's load() raises the count.
                textureUsers.put(texture, 0);
            }
            // Added on every call, even for a reused texture, so a file listed twice in one group
            // is counted twice, by load and unload alike.
            members.add(texture);
            return texture;
        }

        void load() {
            // The loaded flag makes a repeated load count nothing.
            if (!loaded) {
                loaded = true;
                for (ITexture texture : members) {
                    // For the shared "coin" texture, loading the game group moves its count from 0
                    // to 1 and loads it; loading the secondary group then moves it from 1 to 2
                    // without loading it again.
                    final int users = textureUsers.get(texture) + 1;
                    textureUsers.put(texture, users);
                    if (users == 1) {
                        texture.load();
                    }
                }
            }
        }

        void unload() {
            // Unloading a group that is not loaded does nothing, so repeated calls never push a
            // count below its loaded users.
            if (loaded) {
                loaded = false;
                for (ITexture texture : members) {
                    final int users = textureUsers.get(texture) - 1;
                    textureUsers.put(texture, users);
                    // Only the last user frees the texture: in the coin example, unloading the
                    // game group takes the count from 2 to 1 and keeps it, and unloading the
                    // secondary group then takes it to 0 and unloads it.
                    if (users == 0) {
                        texture.unload();
                    }
                }
            }
        }
    }
}
