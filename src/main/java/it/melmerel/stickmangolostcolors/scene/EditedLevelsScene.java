/*
 * Lists the level files in an EditedLevels folder on external storage as a scrollable grid of
 * buttons, and starts the level that is tapped. init creates the folder if it is absent and keeps
 * only names made of "edited", digits, a dot and anything after it. It sorts those names with
 * LevelFileComparator and lays them out three per row inside levelContainer, each tile labelled
 * with its number and the file's modification date and time. A SurfaceScrollDetector fed by
 * onSceneTouchEvent moves levelContainer and the red scrollBar together. Every scroll callback
 * clears the pressed flag that the tile handlers share, so a drag does not also start a level.
 */
package it.melmerel.stickmangolostcolors.scene;

import android.os.Environment;

import it.melmerel.stickmangolostcolors.GameActivity;
import it.melmerel.stickmangolostcolors.common.BaseScene;
import it.melmerel.stickmangolostcolors.common.LevelFileComparator;
import it.melmerel.stickmangolostcolors.manager.SceneManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.IOnSceneTouchListener;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.SpriteBackground;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.input.touch.TouchEvent;
import org.andengine.input.touch.detector.ScrollDetector;
import org.andengine.input.touch.detector.SurfaceScrollDetector;
import org.andengine.util.adt.color.Color;

public class EditedLevelsScene extends BaseScene implements IOnSceneTouchListener, ScrollDetector.IScrollDetectorListener {

    /**
     * Parent of every tile and its texts. Scrolling moves only this entity, so its y offset is the
     * scroll position.
     */
    private IEntity levelContainer; // Container per spites e testi livelli
    private SurfaceScrollDetector scrollDetector; // Dichiara oggetto per scroll della pagina

    /**
     * Starts at 250 and grows by 500 for each completed row of three. It sizes the scroll bar and
     * caps how far the container may move down.
     */
    private float contentHeight; // Altezza di tutti gli elementi sommati
    /**
     * One flag shared by all tiles. A down sets it and an up consumes it, and scroll callbacks
     * clear it, so an up starts a level only after a down with no scroll in between.
     */
    private boolean pressed; // Indica se il livello corrente è stato premuto

    /**
     * Holds the raw folder listing first, then the filtered and sorted array that the layout loop
     * walks.
     */
    private File[] files;
    private List<File> editedFiles;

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

        // Inizializza contenitore per scroll pagina
        levelContainer = new Entity();
        attachChild(levelContainer);
        // 250 is the base height before any full row is counted. With 7 files there are two full
        // rows, giving 1250.
        contentHeight = 250;

        final File levelsDir;

        // Cartella dei livelli modificati
        levelsDir = new File(Environment.getExternalStorageDirectory(), "EditedLevels");

        if (!levelsDir.exists()) {
            levelsDir.mkdir();
        }

        files = levelsDir.listFiles();
        // listFiles gives null when the folder is missing or unreadable. The empty array that
        // replaces it yields no tiles, only the scroll bar.
        if (files == null) {
            files = new File[0];
        }

        editedFiles = new ArrayList<>(Arrays.asList(files));

        // Removing at count and then decrementing count makes the next pass re-check the element
        // that slid into the same index, so adjacent mismatches are not skipped. The regex must
        // match the whole name: "edited12.lvl" stays, while "edited.lvl" and "notes.txt" are
        // removed.
        for (int count = 0; count < editedFiles.size(); count++){
            if (!editedFiles.get(count).getName().matches("edited[0-9]+\\..*")){
                editedFiles.remove(count--);
            }
        }

        files = new File[editedFiles.size()];

        // copyOf with File[].class turns the Object array from toArray into a typed File array.
        files = Arrays.copyOf(editedFiles.toArray(), editedFiles.toArray().length, File[].class);

        // The sorted order becomes the tile order, filled left to right and then row by row.
        Arrays.sort(files, new LevelFileComparator(files));

        if (files != null) {
            // Variabili di appoggio per colonna e riga
            int column = 0;
            int row = 0;
            for (File file : files) {
                if (file.getName().startsWith("edited")) {
                    String fileName = file.getName();
                    // Both strings come from the same lastModified timestamp, formatted as
                    // day-month-year and as 24-hour hours:minutes in the default time zone.
                    String modifiedDate = new SimpleDateFormat("dd-MM-yyyy").format(new Date(file.lastModified()));
                    String modifiedTime = new SimpleDateFormat("HH:mm").format(new Date(file.lastModified()));
                    // The text between the prefix and the first dot, e.g. "edited12.lvl" gives 12.
                    // The filter above has dropped names with no dot or with non-digits there.
                    final int levelNumber = Integer.valueOf(fileName.substring(6, fileName.indexOf(".")));

                    // Column x = column*822 + 616.5 (616.5, 1438.5, 2260.5). Row y = 1370 - row*540
                    // (1370, 830, 290, then -250, visible only after scrolling).
                    Sprite sprite = new Sprite((column * 822) + 411 + (822 / 4f), (1620 - row * 540) - 200 - 50, gameContext.levelButtonRegion, vertexBufferObjectManager) {
                        @Override
                        public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                            // A down on this tile sets the shared flag. Only an up that finds the
                            // flag still set starts the level, and it passes 1 as the last
                            // argument, where the bundled level list passes 0.
                            if (pSceneTouchEvent.isActionDown())
                                pressed = true;
                            if (pSceneTouchEvent.isActionUp() && pressed) {
                                pressed = false;

                                SceneManager.getInstance().startLevel(engine, levelNumber, 1);


                            }
                            return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
                        }
                    };
                    // Number, date and time are placed from the sprite's centre, with the date 100
                    // and the time 150 below it. They are siblings in levelContainer, not children
                    // of the sprite, so the sprite's later scale of 2 does not enlarge them.
                    Text text = new Text(sprite.getX(), sprite.getY(), gameContext.font, String.valueOf(levelNumber), vertexBufferObjectManager);
                    text.setScale(2);
                    text.setColor(Color.WHITE);
                    Text date = new Text(sprite.getX(), sprite.getY() - 100, gameContext.font, modifiedDate, vertexBufferObjectManager);
                    date.setColor(Color.WHITE);
                    Text time = new Text(sprite.getX(), sprite.getY() - 150, gameContext.font, modifiedTime, vertexBufferObjectManager);
                    time.setColor(Color.WHITE);
                    levelContainer.attachChild(sprite);

                    // Controlla posizione livello corrente
                    column++;

                    // Se 3 elementi messi su una linea, vado a capo
                    if (column == 3) {
                        // After the third tile of a row, the next tile starts a new row 540 lower
                        // and contentHeight grows by 500. A partly filled last row adds nothing.
                        row++;

                        // Calcola altezza contenuto
                        contentHeight += 500;

                        column = 0;
                    }

                    // Ridimensiona sprite corrente
                    sprite.setScale(2f);
                    // Registration lets the tile's onAreaTouched receive events, while the scene
                    // listener still gets every touch for scrolling.
                    registerTouchArea(sprite);

                    levelContainer.attachChild(text);
                    levelContainer.attachChild(date);
                    levelContainer.attachChild(time);
                }
            }
        }

        // Calcola la proporzione dello scroller per grandezza schermo
        float scrollerHeight = 1620 / ((contentHeight + 1620) / 1620);

        // Crea scroller parte destra schermo
        scrollBar = new Rectangle(2880 - 20, 1620, 20, scrollerHeight, vertexBufferObjectManager);
        scrollBar.setColor(1.0f, 0.0f, .0f);
        // The bar height is 1620 divided by (contentHeight + 1620) / 1620. For contentHeight 1250
        // that is 1620 * 1620 / 2870, about 914. The bar starts at y 1620 and is attached to the
        // scene rather than the container, so it stays on screen while the list moves.
        this.attachChild(scrollBar);

        // Inizializza oggetto per scroll contiennte livelli
        scrollDetector = new SurfaceScrollDetector(EditedLevelsScene.this);

        // From here on, every scene touch reaches the scroll detector through onSceneTouchEvent.
        enableSceneTouch();
    }

    @Override
    public void onBackKeyPressed() {
        // The detaching runs later on the update thread. The camera reset, the touch cleanup and
        // the menu request below run straight away, before it.
        engine.runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
                levelContainer.detachChildren();
                levelContainer.detachSelf();
                EditedLevelsScene.this.detachChildren();
            }
        });
        camera.set(0, 0, 2880, 1620);
        // Clearing the touch areas and the scene listener stops the old tiles and the detector
        // from reacting once the menu takes over.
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
        // Returning true reports every scene touch as handled once the detector has seen it.
        return true;
    }


    @Override
    public void onScroll(ScrollDetector pScrollDetector, int pPointerID, float pDistanceX, float pDistanceY) {
        // Any scroll movement cancels a pending tap on a tile.
        pressed = false;

        // Controlla se deve andare verso sopra
        if (pDistanceY >= 0) {
            // The container moves 2.5 times the finger distance in the opposite sign, while the
            // bar moves by the plain distance. For example, pDistanceY 40 at container y 200 gives
            // 100 and raises the bar by 40. At y 50 the result would be -50, so the container
            // snaps to 0 and the bar to its top limit, 1620.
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
            // Container Y is capped at contentHeight - 1000, e.g. 250 when contentHeight is 1250,
            // and at 0 when the content is shorter. The bar stops at 0.
            if (levelContainer.getY() - (pDistanceY * 2.5f) <= Math.max(0, contentHeight - 1000)) {
                levelContainer.setPosition(levelContainer.getX(), levelContainer.getY() - (pDistanceY * 2.5f));
                // The bar follows the finger down but stops at 0, its bottom limit, even while the
                // container can still move.
                if (scrollBar.getY() + pDistanceY >= 0)
                    scrollBar.setPosition(scrollBar.getX(), scrollBar.getY() + pDistanceY);

                else
                    scrollBar.setPosition(scrollBar.getX(), 0);

            } else {
                // Past the cap, the container is pinned at the cap and the bar drops to 0. For
                // example, with contentHeight 1750, a move that would reach 800 stops at 750.
                levelContainer.setPosition(levelContainer.getX(), Math.max(0, contentHeight - 1000));
                scrollBar.setPosition(scrollBar.getX(), 0);
            }
        }
    }

    @Override
    public void onScrollFinished(ScrollDetector pScrollDetector, int pPointerID, float pDistanceX, float pDistanceY) {
        // Ending a scroll clears the shared flag as well, so a tap cannot survive a drag.
        pressed = false;
    }

    @Override
    public void onScrollStarted(ScrollDetector pScrollDetector, int pPointerID, float pDistanceX, float pDistanceY) {
        // A scroll that starts after a down on a tile clears the flag, so that down no longer
        // leads to a level start on up.
        pressed = false;
    }

    private void enableSceneTouch() {
        // Makes this scene its own touch listener, which routes touches to onSceneTouchEvent.
        // onBackKeyPressed undoes this by setting the listener to null.
        this.setOnSceneTouchListener(this);
    }
}
