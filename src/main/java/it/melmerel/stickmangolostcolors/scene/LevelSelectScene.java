/*
 * Shows the bundled levels from the assets "level" folder as a scrollable three-column grid, and
 * starts the chosen level when the player has lives. init reads the unlocked level number from the
 * default shared preferences under "level" and sorts the .lvl names by their numeric prefix. It
 * builds one tile per file: lower numbers get a completed button with three stars, the equal
 * number gets a normal button with stars, and higher numbers get a faded tile that cannot be
 * touched. A coming-soon tile is appended last. Scrolling works as in EditedLevelsScene: the
 * detector moves levelContainer and the scroll bar, any scroll cancels a pending tap, and back
 * queues detaching before returning to the menu.
 */
package it.melmerel.stickmangolostcolors.scene;

import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import it.melmerel.stickmangolostcolors.GameActivity;
import it.melmerel.stickmangolostcolors.R;
import it.melmerel.stickmangolostcolors.common.BaseScene;
import it.melmerel.stickmangolostcolors.common.NumericPrefixComparator;
import it.melmerel.stickmangolostcolors.utils.LivesManager;
import it.melmerel.stickmangolostcolors.manager.SceneManager;

import java.io.IOException;
import java.util.Arrays;

import org.andengine.engine.camera.Camera;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.IOnSceneTouchListener;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.SpriteBackground;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.input.touch.TouchEvent;
import org.andengine.input.touch.detector.ScrollDetector;
import org.andengine.input.touch.detector.SurfaceScrollDetector;
import org.andengine.opengl.util.GLState;
import org.andengine.util.adt.color.Color;

public class LevelSelectScene extends BaseScene implements IOnSceneTouchListener, ScrollDetector.IScrollDetectorListener {
    /**
     * Parent of all tiles, texts and stars. Scrolling moves only this entity.
     */
    private IEntity levelContainer; // Container per spites e testi livelli
    private SurfaceScrollDetector scrollDetector; // Dichiara oggetto per scroll della pagina
    /**
     * Starts at 250 and gains 500 for each row filled with three tiles, counting the coming-soon
     * tile. It sets the bar height and the downward scroll limit.
     */
    private float contentHeight; // Altezza di tutti gli elementi sommati
    /**
     * Shared by all touchable tiles. A tap counts only if no scroll callback cleared the flag
     * between down and up.
     */
    private boolean pressed; // Indica se il livello corrente è stato premuto
    private Rectangle scrollBar;

    @Override
    public void init() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((GameActivity)activity).hideAdView();
            }
        });

        // Crea sfondo e imposta nella scena
        Sprite background = new Sprite(camera.getCenterX(), camera.getCenterY(), gameContext.levelsBackgroundRegion, vertexBufferObjectManager);
        background.setScale(4f);
        this.setBackground(new SpriteBackground(background));

        pressed = false;

        // Inizializza contenitore per scroll pagina con livelli di default
        levelContainer = new Entity();
        attachChild(levelContainer);
        contentHeight = 250;
        // Level numbers below this value count as completed, and the number equal to it is the
        // next playable level. With no saved value it is 0, so only level 0, shown as Tutorial, is
        // playable and every other level is faded.
        final int level = PreferenceManager.getDefaultSharedPreferences(activity).getInt("level", 0);
        // Imposto coda livelli
        int column, row;
        column = row = 0;
        AssetManager assetManager = activity.getAssets();
        String fileNames[] = null;
        try {
            // Lists the file names directly under the assets folder "level". Names that do not end
            // in lvl are skipped by the loop below.
            fileNames = assetManager.list("level");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // fileNames stays null when listing fails, and then only the coming-soon tile is built.
        if (fileNames != null) {
            // The sorted order becomes the tile order. The lock state does not depend on this
            // order, because each tile compares its own number with level.
            Arrays.sort(fileNames, new NumericPrefixComparator(fileNames));

            for (String fileName : fileNames) {
                // The level number is the text before the first dot, so "7.lvl" gives 7.
                if (fileName.endsWith("lvl")) {
                    final int levelNumber = Integer.valueOf(fileName.substring(0, fileName.indexOf(".")));
                    // Three cases follow: a number below level is completed, an equal number is
                    // current, and a higher number is locked. The first two share the same touch
                    // logic and differ in the button region.
                    if (levelNumber < level) {
                        // Column x = column*822 + 616.5 (616.5, 1438.5, 2260.5). Row y = 1370 -
                        // row*540.
                        Sprite sprite = new Sprite((column * 822) + 411 + (822 / 4f), (1620 - row * 540) - 200 - 50, gameContext.completedLevelButtonRegion, vertexBufferObjectManager) {
                            @Override
                            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                                // A down sets the shared flag. The up that finds it still set
                                // starts the level with 0 as the last argument, but only when
                                // LivesManager reports more than 0 lives for index 0. Otherwise a
                                // no-lives toast is shown, posted to the UI thread because it is
                                // an Android view.
                                if (pSceneTouchEvent.isActionDown()) pressed = true;
                                if (pSceneTouchEvent.isActionUp() && pressed) {
                                    pressed = false;
                                    if (LivesManager.getInstance(activity).getLives(0) > 0) {
                                        SceneManager.getInstance().startLevel(engine, levelNumber, 0);
                                    } else {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.no_lives), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                                return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
                            }
                        };
                        // Level 0 is labelled Tutorial instead of its number, while locked tiles
                        // always show the number.
                        Text text = new Text(sprite.getX(), sprite.getY(), gameContext.font, levelNumber != 0 ? String.valueOf(levelNumber) : "Tutorial", vertexBufferObjectManager);
                        text.setScale(2);
                        text.setColor(Color.WHITE);

                        // Ridimensiona sprite corrente
                        sprite.setScale(2f);
                        levelContainer.attachChild(sprite);

                        // Controlla posizione livello corrente
                        column++;
                        // Se 3 elementi messi su una linea, vado a capo
                        if (column == 3) {
                            // Calcola altezza contenuto
                            contentHeight += 500;

                            row++;

                            column = 0;
                        }
                        // sprite.getX and getY still hold the position the tile was created with,
                        // so the text and stars below land on this tile even though column and row
                        // have already advanced.
                        registerTouchArea(sprite);
                        levelContainer.attachChild(text);
                        // The star count is stored in the default preferences under the file name
                        // itself, such as the key "7.lvl". A missing key reads as 0, so the tile
                        // shows three empty stars.
                        final int stars = PreferenceManager.getDefaultSharedPreferences(activity).getInt(fileName, 0);
                        for (int j = 0; j < 3; j++) {
                            // The stars sit at x offsets -190, 0 and +190 from the tile centre,
                            // 160 below it. Each star enables dithering before it is drawn.
                            AnimatedSprite star = new AnimatedSprite(sprite.getX() - 190 + (j * 190), sprite.getY() - 160, gameContext.starTiledRegion, vertexBufferObjectManager) {
                                @Override
                                protected void preDraw(GLState pGLState, Camera pCamera) {
                                    super.preDraw(pGLState, pCamera);
                                    pGLState.enableDither();
                                }
                            };
                            // Tile 0 of the star region marks an earned star and tile 1 an
                            // unearned one. For example, stars 2 gives tiles 0, 0 and 1.
                            if (stars >= j + 1) star.setCurrentTileIndex(0);
                            else star.setCurrentTileIndex(1);
                            levelContainer.attachChild(star);
                        }
                    } else { // Crea il prossimo livello
                        if (levelNumber == level) {
                            // The current level uses the normal button region but is otherwise
                            // built like a completed tile, with the same touch check and stars
                            // read from the same preference key.
                            Sprite sprite = new Sprite((column * 822) + 411 + (822 / 4f), (1620 - row * 540) - 200 - 50, gameContext.levelButtonRegion, vertexBufferObjectManager) {
                                @Override
                                public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                                    if (pSceneTouchEvent.isActionDown()) pressed = true;
                                    if (pSceneTouchEvent.isActionUp() && pressed) {
                                        pressed = false;
                                        if (LivesManager.getInstance(activity).getLives(0) > 0) {
                                            SceneManager.getInstance().startLevel(engine, levelNumber, 0);
                                        } else {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.no_lives), Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                    return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
                                }
                            };
                            Text text = new Text(sprite.getX(), sprite.getY(), gameContext.font, levelNumber != 0 ? String.valueOf(levelNumber) : "Tutorial", vertexBufferObjectManager);
                            text.setScale(2);
                            text.setColor(Color.WHITE);

                            // Ridimensiona sprite corrente
                            sprite.setScale(2f);
                            levelContainer.attachChild(sprite);

                            // Controlla posizione livello corrente
                            column++;
                            // Se 3 elementi messi su una linea, vado a capo
                            if (column == 3) {
                                contentHeight += 500;
                                row++;
                                column = 0;
                            }
                            registerTouchArea(sprite);
                            levelContainer.attachChild(text);
                            final int stars = PreferenceManager.getDefaultSharedPreferences(activity).getInt(fileName, 0);
                            for (int j = 0; j < 3; j++) {
                                AnimatedSprite star = new AnimatedSprite(sprite.getX() - 190 + (j * 190), sprite.getY() - 160, gameContext.starTiledRegion, vertexBufferObjectManager) {
                                    @Override
                                    protected void preDraw(GLState pGLState, Camera pCamera) {
                                        super.preDraw(pGLState, pCamera);
                                        pGLState.enableDither();
                                    }
                                };
                                if (stars >= j + 1) star.setCurrentTileIndex(0);
                                else star.setCurrentTileIndex(1);
                                levelContainer.attachChild(star);
                            }
                        } else { // Imposta livelli successivi
                            // Locked tiles fade both the button and the number to 20% alpha. They
                            // are never registered as touch areas, so they ignore taps.
                            Sprite sprite = new Sprite((column * 822) + 411 + (822 / 4f), (1620 - row * 540) - 200 - 50, gameContext.levelButtonRegion, vertexBufferObjectManager);
                            sprite.setAlpha(0.2f);
                            Text text = new Text(sprite.getX(), sprite.getY(), gameContext.font, String.valueOf(levelNumber), vertexBufferObjectManager);
                            text.setScale(2);
                            text.setColor(Color.WHITE);
                            text.setAlpha(0.2f);

                            // Ridimensiona sprite corrente
                            sprite.setScale(2f);
                            levelContainer.attachChild(sprite);

                            // Controlla posizione livello corrente
                            column++;
                            // Se 3 elementi messi su una linea, vado a capo
                            if (column == 3) {
                                row++;
                                contentHeight += 500;
                                column = 0;
                            }
                            levelContainer.attachChild(text);
                        }
                    }
                }
            }
        }
        // The coming-soon tile always takes the next free cell after the last level, and it is
        // built even when the asset listing failed. It is neither touchable nor faded.
        Sprite sprite = new Sprite((column * 822) + 411 + (822 / 4f), (1620 - row * 540) - 200 - 50, gameContext.levelButtonRegion, vertexBufferObjectManager);
        Text text = new Text(sprite.getX(), sprite.getY(), gameContext.font, activity.getString(R.string.coming_soon), vertexBufferObjectManager);
        text.setScale(2);
        text.setColor(Color.WHITE);

        // Ridimensiona sprite corrente
        sprite.setScale(2f);
        levelContainer.attachChild(sprite);

        // Controlla posizione livello corrente
        column++;
        // Se 3 elementi messi su una linea, vado a capo
        if (column == 3) contentHeight += 500;
        // No tile follows this one, so only contentHeight is updated by the column check. For
        // example, 5 levels put coming-soon in the third cell of row 2, completing that row and
        // giving 250 + 500 + 500 = 1250.
        levelContainer.attachChild(text);

        // Calcola la proporzione dello scroller per grandezza schermo
        float scrollerHeight = 1620 / ((contentHeight + 1620) / 1620);

        // Crea scroller parte destra schermo
        scrollBar = new Rectangle(2880 - 20, 1620, 20, scrollerHeight, vertexBufferObjectManager);
        scrollBar.setColor(1.0f, 0.0f, .0f);
        // The bar uses the same sizing as the edited list: for contentHeight 250 it is 1620 * 1620
        // / 1870, about 1403 tall. It is attached to the scene, so it does not move with the
        // container.
        this.attachChild(scrollBar);

        // Inizializza oggetto per scroll contenitore livelli
        scrollDetector = new SurfaceScrollDetector(LevelSelectScene.this);
        // Touches reach onSceneTouchEvent only from this point on.
        enableSceneTouch();
    }

    @Override
    public void onBackKeyPressed() {
        // The detaching is queued for the update thread, so the camera reset, the touch cleanup
        // and the menu request run before it.
        engine.runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
                levelContainer.detachChildren();
                levelContainer.detachSelf();
                LevelSelectScene.this.detachChildren();
            }
        });
        camera.set(0, 0, 2880, 1620);
        clearTouchAreas();
        setOnSceneTouchListener(null);
        SceneManager.getInstance().returnToMenu(engine);
    }

    @Override
    public SceneManager.SceneType getSceneType() {
        return SceneManager.SceneType.SCENE_CREATE;
    }

    @Override
    public void disposeScene() {

    }

    @Override
    public boolean onSceneTouchEvent(Scene pScene, final TouchEvent pSceneTouchEvent) {
        // Controlla se il tocco è stato fatto durante lo scroll
        scrollDetector.onTouchEvent(pSceneTouchEvent);
        // Every touch goes to the detector first, and returning true marks it as handled.
        return true;
    }

    @Override
    public void onScroll(ScrollDetector pScrollDetector, int pPointerID, float pDistanceX, float pDistanceY) {
        // Any scroll cancels a pending tap. The container moves 2.5 times the finger distance in
        // the opposite sign, and the bar moves by the plain distance.
        pressed = false;
        // Controlla se deve andare verso sopra
        if (pDistanceY >= 0) {
            // When scrolling upward, container y 300 with pDistanceY 40 gives 200 and raises the
            // bar by 40. A result below 0 instead pins the container at 0 and the bar at its top,
            // 1620.
            if (levelContainer.getY() - (pDistanceY * 2.5f) >= 0) {
                levelContainer.setPosition(levelContainer.getX(), levelContainer.getY() - (pDistanceY * 2.5f));
                scrollBar.setPosition(scrollBar.getX(), scrollBar.getY() + pDistanceY);
            } else {
                levelContainer.setPosition(levelContainer.getX(), 0);
                scrollBar.setPosition(scrollBar.getX(), 1620);
            }
        }
        // Controlla se deve andare verso giu
        if (pDistanceY <= 0) {
            if (levelContainer.getY() - (pDistanceY * 2.5f) <= contentHeight - 1000) {
                levelContainer.setPosition(levelContainer.getX(), levelContainer.getY() - (pDistanceY * 2.5f));
                // The bar follows the finger down but never goes below 0.
                if (scrollBar.getY() + pDistanceY >= 0)
                    scrollBar.setPosition(scrollBar.getX(), scrollBar.getY() + pDistanceY);
                else scrollBar.setPosition(scrollBar.getX(), 0);
            } else {
                levelContainer.setPosition(levelContainer.getX(), contentHeight - 1000);
                scrollBar.setPosition(scrollBar.getX(), 0);
            }
        }
    }

    @Override
    public void onScrollFinished(ScrollDetector pScrollDetector, int pPointerID, float pDistanceX, float pDistanceY) {
        // Ending a scroll also clears the shared flag, so a tap cannot survive a drag.
        pressed = false;
    }

    @Override
    public void onScrollStarted(ScrollDetector pScrollDetector, int pPointerID, float pDistanceX, float pDistanceY) {
        // A scroll that begins after a down on a tile cancels that pending tap.
        pressed = false;
    }

    private void enableSceneTouch() {
        // Routes all scene touches to onSceneTouchEvent, and onBackKeyPressed removes the route
        // again.
        this.setOnSceneTouchListener(this);
    }
}
