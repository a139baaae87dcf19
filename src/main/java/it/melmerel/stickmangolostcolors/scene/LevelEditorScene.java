/*
 * Runs a grid-based level editor: the user picks an entity type from a two-page HUD palette, taps
 * the scene to place it snapped to a 192-unit grid, scrolls the camera, erases cells, and saves
 * the result as an XML level file that can then be uploaded. Palette buttons write the shared
 * selection state (selectedTexture, selectedIndex, eraseMode), and onSceneTouchEvent reads it to
 * add sprites to placedEntities. That list is the editor's whole model: the save button walks it
 * to build levelXml, and saveLevel writes and then empties that buffer. init must run first,
 * because it creates the HUD, the lists, the palette, the type names and the buffer that every
 * handler dereferences.
 */
package it.melmerel.stickmangolostcolors.scene;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import it.melmerel.stickmangolostcolors.GameActivity;
import it.melmerel.stickmangolostcolors.R;
import it.melmerel.stickmangolostcolors.common.BaseScene;
import it.melmerel.stickmangolostcolors.common.LabeledSprite;
import it.melmerel.stickmangolostcolors.common.NumericPrefixComparator;
import it.melmerel.stickmangolostcolors.common.SpriteXComparator;
import it.melmerel.stickmangolostcolors.manager.SceneManager;
import it.melmerel.stickmangolostcolors.network.ServerApi;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.andengine.engine.camera.Camera;
import org.andengine.engine.camera.hud.HUD;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.scene.IOnSceneTouchListener;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.SpriteBackground;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.util.GLState;
import org.andengine.util.adt.color.Color;

/**
 * Registers itself as the scene touch listener in initLabels, so taps that reach the scene arrive
 * in onSceneTouchEvent.
 */
public class LevelEditorScene extends BaseScene implements IOnSceneTouchListener {

	// palette array
	private List<LabeledSprite> paletteButtons;

	// palette entities types names, used in level description
	private List<String> typeNames;

	// These are the entities currently selected from palette to be placed
	// when the player clicks the screen

	// texture (image) for current palette entry
	private ITextureRegion selectedTexture = null;

	// index of selected palette entry
	private int selectedIndex = -1;
	
	// false normally, if true, touch in level will erase entities in that cell
	private boolean eraseMode = false;

	// Drawn in the palette to show which entry is currently selected
	private org.andengine.entity.sprite.Sprite cursor;

	// These are the current scrolling in the level, shown in the coordinates labels
	private int scrollColumns = 0;
	private int scrollRows = 0;

	// HUD holding the palette, the coordinates and the editor buttons
	private HUD hud;

	// This is the textual representation of level, used in save operations
	private StringBuilder levelXml;

	// This is the list of the entities currently placed in the level editor
	private List<LabeledSprite> placedEntities;

	// Vertical limit for placing entities, grows when scrolling
	private int levelHeight;

	// Horizontal limit for placing entities, grows when scrolling
	private int levelWidth;

	// The button in the enemy palette that goes back to the main palette
	private LabeledSprite backButton;

	// The coordinates text, in hud
	private Text xLabel;
	private Text yLabel;

	// The button in the main palette that opens the enemy palette
	private LabeledSprite enemyPaletteButton;

	// Index used in the saved file name
	private int fileIndex = -1;

	// Y of the automatically added castle, and whether a castle was placed
	private int castleY;
	private boolean hasCastle;

	/**
	 * Scratch list rebuilt by each nextEditedIndex call; it holds only the folder entries whose
	 * names start with "edited".
	 */
	private List<String> editedNames;

	/**
	 * Leaves every list and the HUD null; init has to run before any palette, touch or save
	 * handler is used.
	 */
	public LevelEditorScene() {
	}

	// This constructor takes a list of entities and shows them in sandbox
	public LevelEditorScene(List<LabeledSprite> entities, int fileIndex) {
		// Starts from entities that already exist and keeps the given fileIndex, so saveLevel
		// skips the free-index search and reuses that file name.
		super();
		hasCastle = false;
		this.fileIndex = fileIndex;
		this.placedEntities = entities;
		// The list is used as given rather than copied, so later placements and erasures change
		// the caller's list too.
		Iterator<LabeledSprite> it = placedEntities.iterator();
		// all entities are attached
		while (it.hasNext()) {
			LabeledSprite entity = it.next();
			// Razor and finalstaticenemy sprites are shown at double scale, matching the scaling
			// onSceneTouchEvent applies when they are placed by hand.
			if (entity.getLabel().equals("razor")) {
				entity.setScale(2);
			}
			if (entity.getLabel().equals("finalstaticenemy")) {
				entity.setScale(2);
			}
			// Attaching makes each preloaded entity visible on this scene, the same way
			// hand-placed entities are attached.
			attachChild(entity);
		}
	}

	// Counts the occupied cells in a row starting at (x, y), walking right in steps of 192,
	// until a cell after the first has an entity on top of it; used as the pingpong number
	private int countStackedAt(float x, float y) {
		// This is a single pass over the list that advances cellX on each hit, so cells are found
		// only when they appear in left-to-right order. The save handler sorts by X before calling
		// it.
		Iterator<LabeledSprite> it = placedEntities.iterator();
		// Example, with the pingpong at (288, 480) so the method gets x=288, y=288: the cells at
		// 288, 480 and 672 in row 288 are found in that order, giving count 3, and nothing is at
		// (480, 480) or (672, 480). The result is 3 - 1 = 2. If (672, 480) were occupied, count
		// would drop back to 2 and the walk would stop, returning 1.
		int count = 0;
		float cellX = x;
		while (it.hasNext()) {
			LabeledSprite entity = it.next();
			// consider only the entity in the current cell of the row
			if (entity.getX() == cellX && entity.getY() == y) {
				count++;
				Iterator<LabeledSprite> otherIt = placedEntities.iterator();
				boolean stop = false;
				while (otherIt.hasNext()) {
					LabeledSprite other = otherIt.next();
					if (other.getX() == cellX && other.getY() == y + 192f) {
						// The first cell is exempt because the cell directly above it is where the
						// pingpong itself sits, at y + 192.
						if (cellX != x) {
							count--;
							stop = true;
							break;
						}
					}
				}
				// Stopping here ends the row at the first covered cell, and the decrement above
				// leaves that cell out of the count.
				if (stop == true) break;
				cellX += 192f;
			}
		}
		// The -1 removes one cell from the total. An empty first cell gives -1 and a single cell
		// gives 0, and the save handler writes the pingpong only when the result is above 0.
		return count - 1;
	}
	
	// Returns the first available index for new saved files
	private int nextEditedIndex(String[] files) {
		// Indexes start at 1. With no "edited" files the loop below never runs and 1 is returned.
		int currIndex = 1;
		// Arrays.asList is fixed-size, so it is wrapped in an ArrayList to allow the removals
		// below.
		editedNames = new ArrayList<String>(Arrays.asList(files));
		// builds the list of edited names already in filesystem
		for (int i = 0; i < editedNames.size(); i++) {
			if (!(editedNames.get(i).startsWith("edited"))) {
				// After a removal the following element shifts into slot i, so i is stepped back
				// to check that slot again.
				editedNames.remove(i);
				i--;
			}
		}
		// converts list into vector
		files = new String[editedNames.size()];
		// Passing the String[] class makes copyOf return a String[] instead of the Object[] that
		// toArray() gives.
		files = Arrays.copyOf(editedNames.toArray(),
							  editedNames.toArray().length,
							  files.getClass());
		// copies edited names into new array, without "edited" prefix
		String[] suffixes = new String[files.length];
		for (int i = 0; i < suffixes.length; i++) {
			// Drops the six characters of "edited", so "edited3.lvl" becomes "3.lvl".
			suffixes[i] = files[i].substring(6);
		}
		// sorts array as numbers (not as strings!)
		Arrays.sort(suffixes, new NumericPrefixComparator(suffixes));
		// now the first lowest number available needs to be found
		// and it will be returned as next index available
		int matched = 0;
		// Walks the sorted suffixes while each one begins with the next expected number. For
		// "1.lvl", "2.lvl", "4.lvl" it matches 1 and 2, fails on "4.lvl", and returns 3.
		while (matched < suffixes.length && suffixes[matched].startsWith(String.valueOf(currIndex))) {
			currIndex++; matched++;
		}
		return currIndex;
	}
	
	// Returns true if the x and y specified were associated to an empty cell
	private boolean isCellFree(int x, int y) {
		// place for player
		if (x == 672 && y == 672) return false;
		// The player cell is (672, 672) because 672 = 3 * 192 + 96 is a grid center, and init
		// draws the player sprite there. Comparing with == works because placed entities always
		// sit exactly on grid centers.
		if (placedEntities.size() > 0) {
			Iterator<LabeledSprite> it = placedEntities.iterator();
			while(it.hasNext()){
				LabeledSprite entity = it.next();
				// Returns at the first match, so one occupant is enough to make the cell busy.
				if (entity.getX() == x && entity.getY() == y) {
					// cell is busy
					return false;
				}
			}
		}
		// cell is free to use!
		return true;
	}

	private void initLabels() {

		// background and Coordinates
		org.andengine.entity.sprite.Sprite background = new org.andengine.entity.sprite.Sprite(
				camera.getCenterX(), camera.getCenterY(), gameContext.editorBackgroundRegion,
				vertexBufferObjectManager);
		// The background is centered on the camera, so init calls camera.set first to center it at
		// (1440, 810).
		background.setScale(4);
		setBackground(new SpriteBackground(background));
		// The trailing spaces make the starting text longer, and an AndEngine Text can hold no
		// more characters than its starting string. This leaves room for multi-digit counters in
		// onManagedUpdate.
		xLabel = new Text(2730, 320, gameContext.font, "x=" + String.valueOf(scrollColumns) + "   ", vertexBufferObjectManager);
		yLabel = new Text(2730, 120, gameContext.font, "y=" + String.valueOf(scrollRows) + "   ", vertexBufferObjectManager);
		xLabel.setColor(Color.RED);
		yLabel.setColor(Color.RED);
		hud.attachChild(xLabel);
		hud.attachChild(yLabel);
		// From here on, taps that are not taken by a HUD touch area reach onSceneTouchEvent.
		setOnSceneTouchListener(this);

	}

	// Builds main palette and handles selection of every object to be placed in level
	private void buildPalette() {

		// detaches old palette from HUD
		for (int i = 0; i < paletteButtons.size(); i++) {
			// Each button is unregistered as well as detached, so the hidden page cannot still be
			// tapped.
			hud.unregisterTouchArea(paletteButtons.get(i));
			hud.detachChild(paletteButtons.get(i));
		}
		// removes also the enemy palette button
		if (enemyPaletteButton != null) {
			hud.unregisterTouchArea(enemyPaletteButton);
			hud.detachChild(enemyPaletteButton);
		}
		// Clearing matters because every button's x is computed from the list's current size.
		paletteButtons.clear();

		// cursor starts off screen and is moved onto the selected palette entry
		cursor = new org.andengine.entity.sprite.Sprite(-500, 100, gameContext.cursorRegion, vertexBufferObjectManager);

		// buttons regarding different kind of ground
		LabeledSprite ground;
		// The first button sits at x=100. Each later one is placed at size * 200 + 100, so they
		// line up 200 apart along y=1520.
		ground = new LabeledSprite(100, 1520, gameContext.groundRegion, vertexBufferObjectManager, "ground") {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX,
					final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					selectedTexture = gameContext.groundRegion;
					// selectedIndex is a position in typeNames and becomes the placed entity's
					// label, so it must match the order in registerTypeNames, not the order of the
					// palette.
					selectedIndex = 0;
					// The cursor sprite jumps onto the tapped button to show which entry is
					// selected.
					cursor.setPosition(this.getX(),this.getY());
					eraseMode = false;
				}
				// The event is passed to the superclass after the selection change rather than
				// being consumed here.
				return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			}
			// Dithering is switched on before each draw of this button; every palette button
			// repeats the same override.
			@Override protected void preDraw(final GLState pGLState, final Camera pCamera) {
				super.preDraw(pGLState, pCamera);
				pGLState.enableDither();
			}
		};
		paletteButtons.add(ground);
		hud.registerTouchArea(ground);

		LabeledSprite ground2;
		// With one button already in the list, this one lands at 1 * 200 + 100 = 300.
		ground2 = new LabeledSprite(this.paletteButtons.size() * 200 + 100, 1520, gameContext.ground2Region, vertexBufferObjectManager, "ground2") {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX,
					final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					selectedTexture = gameContext.ground2Region;
					selectedIndex = 1;
					cursor.setPosition(this.getX(),this.getY());
					eraseMode = false;
				}
				return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			}
			@Override protected void preDraw(final GLState pGLState, final Camera pCamera) {
				super.preDraw(pGLState, pCamera);
				pGLState.enableDither();
			}
		};
		paletteButtons.add(ground2);
		hud.registerTouchArea(ground2);

		LabeledSprite platform;
		platform = new LabeledSprite(this.paletteButtons.size() * 200 + 100, 1520, gameContext.platform1Region, vertexBufferObjectManager, "platform1") {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX,
					final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					selectedTexture = gameContext.platform1Region;
					selectedIndex = 2;
					cursor.setPosition(this.getX(),this.getY());
					eraseMode = false;
				}
				return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			}
			@Override protected void preDraw(final GLState pGLState, final Camera pCamera) {
				super.preDraw(pGLState, pCamera);
				pGLState.enableDither();
			}
		};
		paletteButtons.add(platform);
		hud.registerTouchArea(platform);

		LabeledSprite platform2;
		platform2 = new LabeledSprite(this.paletteButtons.size() * 200 + 100, 1520, gameContext.platform2Region, vertexBufferObjectManager, "platform2") {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX,
					final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					selectedTexture = gameContext.platform2Region;
					selectedIndex = 3;
					cursor.setPosition(this.getX(),this.getY());
					eraseMode = false;
				}
				return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			}
			@Override protected void preDraw(final GLState pGLState, final Camera pCamera) {
				super.preDraw(pGLState, pCamera);
				pGLState.enableDither();
			}
		};
		paletteButtons.add(platform2);
		hud.registerTouchArea(platform2);

		LabeledSprite platform3;
		platform3 = new LabeledSprite(this.paletteButtons.size() * 200 + 100, 1520, gameContext.platform3Region, vertexBufferObjectManager, "platform3") {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX,
					final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					selectedTexture = gameContext.platform3Region;
					// Index 16 because platform3 comes near the end of registerTypeNames, although
					// its button is fifth in the palette.
					selectedIndex = 16;
					cursor.setPosition(this.getX(),this.getY());
					eraseMode = false;
				}
				return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			}
			@Override protected void preDraw(final GLState pGLState, final Camera pCamera) {
				super.preDraw(pGLState, pCamera);
				pGLState.enableDither();
			}
		};
		paletteButtons.add(platform3);
		hud.registerTouchArea(platform3);

		LabeledSprite platform4;
		platform4 = new LabeledSprite(this.paletteButtons.size() * 200 + 100, 1520, gameContext.platform4Region, vertexBufferObjectManager, "platform4") {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX,
					final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					selectedTexture = gameContext.platform4Region;
					// Index 10 matches platform4's place in typeNames, not its place in the
					// palette.
					selectedIndex = 10;
					cursor.setPosition(this.getX(),this.getY());
					eraseMode = false;
				}
				return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			}
			@Override protected void preDraw(final GLState pGLState, final Camera pCamera) {
				super.preDraw(pGLState, pCamera);
				pGLState.enableDither();
			}
		};
		paletteButtons.add(platform4);
		hud.registerTouchArea(platform4);

		LabeledSprite coin;
		coin = new LabeledSprite(this.paletteButtons.size() * 200 + 100, 1520, gameContext.coinRegion, vertexBufferObjectManager, "coin") {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX,
					final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					selectedTexture = gameContext.coinRegion;
					selectedIndex = 4;
					cursor.setPosition(getX(),getY());
					eraseMode = false;
				}
				return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			}
			@Override protected void preDraw(final GLState pGLState, final Camera pCamera) {
				super.preDraw(pGLState, pCamera);
				pGLState.enableDither();
			}
		};
		paletteButtons.add(coin);
		hud.registerTouchArea(coin);

		LabeledSprite lava;
		lava = new LabeledSprite(this.paletteButtons.size() * 200 + 100, 1520, gameContext.lavaRegion, vertexBufferObjectManager, "lava") {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX,
					final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					selectedTexture = gameContext.lavaRegion;
					selectedIndex = 6;
					cursor.setPosition(this.getX(),this.getY());
					eraseMode = false;
				}
				return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			}
			@Override protected void preDraw(final GLState pGLState, final Camera pCamera) {
				super.preDraw(pGLState, pCamera);
				pGLState.enableDither();
			}
		};
		paletteButtons.add(lava);
		hud.registerTouchArea(lava);

		LabeledSprite tnt;
		tnt = new LabeledSprite(this.paletteButtons.size() * 200 + 100, 1520, gameContext.tntRegion, vertexBufferObjectManager, "tnt") {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX,
					final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					selectedTexture = gameContext.tntRegion;
					selectedIndex = 8;
					cursor.setPosition(this.getX(),this.getY());
					eraseMode = false;
				}
				return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			}
			@Override protected void preDraw(final GLState pGLState, final Camera pCamera) {
				super.preDraw(pGLState, pCamera);
				pGLState.enableDither();
			}
		};
		paletteButtons.add(tnt);
		hud.registerTouchArea(tnt);

		LabeledSprite falling;
		falling = new LabeledSprite(this.paletteButtons.size() * 200 + 100, 1520, gameContext.fallingRegion, vertexBufferObjectManager, "falling") {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX,
					final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					selectedTexture = gameContext.fallingRegion;
					selectedIndex = 9;
					cursor.setPosition(this.getX(),this.getY());
					eraseMode = false;
				}
				return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			}
			@Override protected void preDraw(final GLState pGLState, final Camera pCamera) {
				super.preDraw(pGLState, pCamera);
				pGLState.enableDither();
			}
		};
		paletteButtons.add(falling);
		hud.registerTouchArea(falling);

		Text fallingLabel;
		// The arrow text is attached to the falling button, so (96, 110) is relative to that
		// sprite and the text moves with it.
		fallingLabel = new Text(96, 110,
								gameContext.font,
								"|\nV",
								vertexBufferObjectManager);
		fallingLabel.setColor(Color.BLACK);
		// Only the label is attached here; the button itself is attached to the HUD in the loop
		// below.
		falling.attachChild(fallingLabel);

		// button to show the enemy palette
		enemyPaletteButton = new LabeledSprite(this.paletteButtons.size() * 200 + 300, 1520, gameContext.rightArrowRegion, vertexBufferObjectManager, "load") {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX,
					final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					// Moving the cursor to (-500, 100) takes it off screen, since no entry is
					// selected on the new page.
					cursor.setPosition(-500, 100);
					buildEnemyPalette();
					// With no texture selected, scene taps place nothing until an entry on the
					// enemy page is chosen.
					selectedTexture = null;
				}
				return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			}
			@Override protected void preDraw(final GLState pGLState, final Camera pCamera) {
				super.preDraw(pGLState, pCamera);
				pGLState.enableDither();
			}
		};
		// Ten buttons come before it, so it sits at 10 * 200 + 300 = 2300. It is kept out of
		// paletteButtons and removed on its own at the start of each rebuild.
		hud.registerTouchArea(enemyPaletteButton);
		hud.attachChild(enemyPaletteButton);

		// All buttons are attached at the end, after their positions were computed from the
		// growing list size.
		for (LabeledSprite paletteButton : paletteButtons) {
			hud.attachChild(paletteButton);
		}

		// The cursor is attached last, so it is drawn over the palette buttons.
		hud.attachChild(cursor);
	}

	// Stores names for each kind of entity, used to build level representation
	private void registerTypeNames() {
		// Each list position is the selectedIndex a palette button assigns, and the string is
		// written as the entity type in saved files. Reordering these entries would change the
		// type every button produces.
		typeNames.add("ground"); // 0
		typeNames.add("ground2"); // 1
		typeNames.add("platform1"); // 2
		typeNames.add("platform2"); // 3
		typeNames.add("coin"); // 4
		typeNames.add("enemy"); // 5
		typeNames.add("lava"); // 6
		typeNames.add("spring"); // 7
		typeNames.add("tnt"); // 8
		typeNames.add("falling"); // 9
		typeNames.add("platform4"); // 10
		typeNames.add("spike"); // 11
		typeNames.add("razor"); // 12
		typeNames.add("pingpong"); // 13
		typeNames.add("finalenemy"); // 14
		typeNames.add("finalflyingenemy"); // 15
		typeNames.add("platform3"); // 16
		typeNames.add("arrowblock"); // 17
		typeNames.add("finalstaticenemy"); // 18
		typeNames.add("castle"); // 19
	}

	// Sets up HUD with buttons to save, erase and scroll level
	private void initHud() {
		// All HUD controls sit in a column at x=2780, and the HUD moves with the camera, so they
		// stay in place while the level scrolls.
		hud = new HUD();

		org.andengine.entity.sprite.Sprite saveButton;
		saveButton = new org.andengine.entity.sprite.Sprite(2780, 520, gameContext.saveRegion, vertexBufferObjectManager) {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX,
					final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					eraseMode = false;
					cursor.setPosition(this.getX(),this.getY());
					// boundaries for level size
					int maxX = findRightmostX();
					// findRightmostX has to run before the sort and the castle step, because it
					// also sets castleY.
					int maxY = findMaxY();
					// Sorting reorders placedEntities in place. countStackedAt depends on this
					// order when scanning a row.
					sortEntities();
					// maxX is a cell center, so adding 96 (half a cell) reaches the right edge of
					// the last column. For a rightmost entity at 2592 the width is 2688.
					levelXml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<level width=\"" +
							   (maxX + 96) + "\" height=\"" + (maxY + 800) + "\">\r\n");
					Iterator<LabeledSprite> it = placedEntities.iterator();
					while(it.hasNext()){
						LabeledSprite entity = it.next();
						if (entity.getLabel().equals("spring")) {
							// Springs are saved 32 units below their cell center, so a spring in
							// cell 288 is written with y=256.
							levelXml.append("\t<entity x=\"" + (int) entity.getX() +
									"\" y=\"" + (int) (entity.getY() - 32) +
									"\" type=\"" + entity.getLabel() +
									"\" number=\"1\"/>\r\n");
						// final flying enemy is saved with a vertical offset
						} else if (entity.getLabel().equals("finalflyingenemy")) {
							// A final flying enemy in cell 480 is written with y = 480 + 362 =
							// 842.
							levelXml.append("\t<entity x=\"" + (int) entity.getX() +
									"\" y=\"" + (int) (entity.getY() + 362) +
									"\" type=\"" + entity.getLabel() +
									"\" number=\"1\"/>\r\n");
						} else if (entity.getLabel().equals("pingpong")) {
							// The row checked is the one directly below the pingpong (y - 192).
							// The number of cells found there is saved as the entity's number
							// attribute.
							int pingpongCount = countStackedAt(entity.getX(), entity.getY() - 192);
							// A pingpong with zero or fewer cells under it is left out of the file
							// altogether.
							if (pingpongCount > 0) {
								levelXml.append("\t<entity x=\"" + (int) entity.getX() +
										"\" y=\"" + (int) entity.getY() +
										"\" type=\"" + entity.getLabel() +
										"\" number=\"" + pingpongCount + "\"/>\r\n");
							}
						} else {
							levelXml.append("\t<entity x=\"" + (int) entity.getX() +
										"\" y=\"" + (int) entity.getY() +
										"\" type=\"" + entity.getLabel() +
										"\" number=\"1\"/>\r\n");
						}
					}
					// if the level already has a castle, builds XML without the castle
					// otherwise appends castle to make sure the level can be played
					hasCastle = false;
					// Scanning again for a hand-placed castle decides whether one must be added
					// automatically.
					Iterator<LabeledSprite> it2 = placedEntities.iterator();
					while(it2.hasNext()){
						LabeledSprite entity = it2.next();
						if (entity.getLabel().equals("castle")) {
							hasCastle = true;
							break;
						}
					}
					// The added castle goes one cell above the highest entity in the rightmost
					// column. With (672, 96) and (672, 480) placed, it lands at (672, 672).
					if (!hasCastle) {
						// Unlike the other entities, this castle line has no number attribute.
						levelXml.append("    <entity x=\"" + maxX +
							       "\" y=\"" + (castleY+192) +
							       "\" type=\"castle\"/>\r\n");
					}
					// The player is always written at (672, 672), the cell isCellFree reserves and
					// where init draws the player sprite.
					levelXml.append("<entity x=\"" + 672 +
						       "\" y=\"" + 672 +
						       "\" type=\"" + "player" + "\"/>\r\n");
					levelXml.append("\r\n</level>");
					// The handler only appends to levelXml, so the buffer must be empty when it
					// starts; saveLevel empties it after each write, whether it succeeds or not.
					saveLevel("level", levelXml.toString());
				}
				return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			}
		};
		hud.registerTouchArea(saveButton);
		hud.attachChild(saveButton);

		org.andengine.entity.sprite.Sprite rightButton;
		rightButton = new org.andengine.entity.sprite.Sprite(2780, 1320, gameContext.rightArrowRegion, vertexBufferObjectManager) {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX,
					final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					// A shift of 1440 is half the 2880-unit camera width. levelWidth grows by the
					// same amount, so it always equals the camera's right edge.
					camera.setCenter(camera.getCenterX() + 1440, camera.getCenterY());
					// The first scroll raises levelWidth from 2880 to 4320, so taps up to x=4120
					// can place entities.
					levelWidth += 1440;
					scrollColumns++;
				}
				return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			}
		};
		hud.registerTouchArea(rightButton);
		hud.attachChild(rightButton);

		org.andengine.entity.sprite.Sprite leftButton;
		leftButton = new org.andengine.entity.sprite.Sprite(2780, 1120, gameContext.leftArrowRegion, vertexBufferObjectManager) {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX,
					final float pTouchAreaLocalY) {
				// The scrollColumns check keeps the view from moving left of where the editor
				// started.
				if (pSceneTouchEvent.isActionUp() && scrollColumns > 0) {
					camera.setCenter(camera.getCenterX() - 1440, camera.getCenterY());
					levelWidth -= 1440;
					scrollColumns--;
				}
				return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			}
		};
		hud.registerTouchArea(leftButton);
		hud.attachChild(leftButton);

		org.andengine.entity.sprite.Sprite downButton;
		downButton = new org.andengine.entity.sprite.Sprite(2780, 920, gameContext.rightArrowRegion, vertexBufferObjectManager) {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX,
					final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					// 810 is half the 1620-unit camera height. levelHeight tracks the camera's top
					// edge the same way levelWidth tracks its right edge.
					camera.setCenter(camera.getCenterX(), camera.getCenterY() + 810);
					levelHeight += 810;
					scrollRows++;
				}
				return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			}
		};
		// This button and the next reuse the right-arrow image, rotated -90 and 90 degrees.
		downButton.setRotation(-90);
		hud.registerTouchArea(downButton);
		hud.attachChild(downButton);

		org.andengine.entity.sprite.Sprite upButton;
		upButton = new org.andengine.entity.sprite.Sprite(2780, 720, gameContext.rightArrowRegion, vertexBufferObjectManager) {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX,
					final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp() && scrollRows > 0) {
					camera.setCenter(camera.getCenterX(), camera.getCenterY() - 810);
					levelHeight -= 810;
					scrollRows--;
				}
				return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			}
		};
		upButton.setRotation(90);
		hud.registerTouchArea(upButton);
		hud.attachChild(upButton);
		
		org.andengine.entity.sprite.Sprite eraseButton;
		eraseButton = new org.andengine.entity.sprite.Sprite(2780, 1520, gameContext.eraseRegion, vertexBufferObjectManager) {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX,
					final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					// Erase mode stays on until a palette entry is tapped, because only the
					// palette handlers set it back to false. The current texture selection is kept
					// meanwhile.
					eraseMode = true;
					cursor.setPosition(this.getX(),this.getY());
				}
				return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			}
		};
		hud.registerTouchArea(eraseButton);
		hud.attachChild(eraseButton);

		// Setting the HUD on the camera is what makes the palette and buttons draw and receive
		// touches.
		camera.setHUD(hud);

	}

	// finds the rightmost X among placed entities, used for the level width;
	// castleY is set along to the highest Y in that column
	private int findRightmostX() {
		// An empty list returns 0 and leaves castleY unchanged from any earlier save.
		int max = 0;
		if (placedEntities.size() > 0) {
			max = (int) placedEntities.get(0).getX();
			for (int i = 1; i < placedEntities.size(); i++) {
				// Using >= means the last entity in the list at the maximum X sets the first
				// castleY candidate.
				if (placedEntities.get(i).getX() >= max) {
					max = (int) placedEntities.get(i).getX();
					castleY = (int) placedEntities.get(i).getY();
				}
			}
			// in case of a stack, highest one is the last one to keep
			for (int i = 0; i < placedEntities.size(); i++) {
				// This second pass can only raise castleY, so it ends at the largest Y in the
				// rightmost column. With (672, 96) and (672, 480), castleY ends at 480.
				if (placedEntities.get(i).getX() == max && (placedEntities.get(i).getY() >= castleY)) {
					castleY = (int) placedEntities.get(i).getY();
				}
			}
		}
		return max;
	}

	private int findMaxY() {
		// Returns the largest Y, or 0 when nothing is placed, in which case the saved height is 0
		// + 800.
		int max = 0;
		if (placedEntities.size() > 0) {
			max = (int) placedEntities.get(0).getY();
			for (int i = 1; i < placedEntities.size(); i++) {
				if (placedEntities.get(i).getY() > max) {
					max = (int) placedEntities.get(i).getY();
				}
			}
		}
		return max;
	}

	private void sortEntities() {
		// The sort changes the order of placedEntities, which also changes the order of entities
		// in the saved file.
		Collections.sort(placedEntities, new SpriteXComparator(placedEntities));
	}

	// Builds the second palette, with enemies and other level elements
	private void buildEnemyPalette() {

		// Mirrors buildPalette: the current page is cleared and ten new buttons are laid out 200
		// apart from x=100 at y=1520.
		LabeledSprite enemy;

		for (int i = 0; i < paletteButtons.size(); i++) {
			hud.unregisterTouchArea(paletteButtons.get(i));
			hud.detachChild(paletteButtons.get(i));
		}
		
		// The list is cleared before the first button is made, so the enemy button starts again at
		// x=100.
		paletteButtons.clear();
		
		// removes the previous back button
		if (backButton != null) {
			hud.unregisterTouchArea(backButton);
			hud.detachChild(backButton);
		}

		// buttons regarding level elements
		enemy = new LabeledSprite(this.paletteButtons.size() * 200 + 100, 1520, gameContext.enemyRegion, vertexBufferObjectManager, "enemy") {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX,
					final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					selectedTexture = gameContext.enemyRegion;
					selectedIndex = 5;
					cursor.setPosition(this.getX(),this.getY());
					eraseMode = false;
				}
				return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			}
			@Override protected void preDraw(final GLState pGLState, final Camera pCamera) {
				super.preDraw(pGLState, pCamera);
				pGLState.enableDither();
			}
		};
		paletteButtons.add(enemy);
		hud.registerTouchArea(enemy);

		LabeledSprite spring;

		spring = new LabeledSprite(this.paletteButtons.size() * 200 + 100, 1520, gameContext.springRegion, vertexBufferObjectManager, "spring") {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX,
					final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					selectedTexture = gameContext.springRegion;
					selectedIndex = 7;
					cursor.setPosition(this.getX(),this.getY());
					eraseMode = false;
				}
				return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			}
			@Override protected void preDraw(final GLState pGLState, final Camera pCamera) {
				super.preDraw(pGLState, pCamera);
				pGLState.enableDither();
			}
		};
		paletteButtons.add(spring);
		hud.registerTouchArea(spring);

		LabeledSprite spike;

		spike = new LabeledSprite(this.paletteButtons.size() * 200 + 100, 1520, gameContext.spikeRegion, vertexBufferObjectManager, "spike") {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX,
					final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					selectedTexture = gameContext.spikeRegion;
					selectedIndex = 11;
					cursor.setPosition(this.getX(),this.getY());
					eraseMode = false;
				}
				return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			}
			@Override protected void preDraw(final GLState pGLState, final Camera pCamera) {
				super.preDraw(pGLState, pCamera);
				pGLState.enableDither();
			}
		};
		paletteButtons.add(spike);
		hud.registerTouchArea(spike);

		LabeledSprite razor;

		razor = new LabeledSprite(this.paletteButtons.size() * 200 + 100, 1520, gameContext.razorRegion, vertexBufferObjectManager, "razor") {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX,
					final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					selectedTexture = gameContext.razorRegion;
					selectedIndex = 12;
					cursor.setPosition(this.getX(),this.getY());
					eraseMode = false;
				}
				return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			}
			@Override protected void preDraw(final GLState pGLState, final Camera pCamera) {
				super.preDraw(pGLState, pCamera);
				pGLState.enableDither();
			}
		};
		paletteButtons.add(razor);
		hud.registerTouchArea(razor);

		LabeledSprite pingpong;

		pingpong = new LabeledSprite(this.paletteButtons.size() * 200 + 100, 1520, gameContext.pingpongRegion, vertexBufferObjectManager, "pingpong") {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX,
					final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					selectedTexture = gameContext.pingpongRegion;
					selectedIndex = 13;
					cursor.setPosition(this.getX(),this.getY());
					eraseMode = false;
				}
				return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			}
			@Override protected void preDraw(final GLState pGLState, final Camera pCamera) {
				super.preDraw(pGLState, pCamera);
				pGLState.enableDither();
			}
		};
		paletteButtons.add(pingpong);
		hud.registerTouchArea(pingpong);

		LabeledSprite finalEnemy;

		finalEnemy = new LabeledSprite(this.paletteButtons.size() * 200 + 100, 1520, gameContext.finalEnemyRegion, vertexBufferObjectManager, "finalenemy") {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX,
					final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					selectedTexture = gameContext.finalEnemyRegion;
					selectedIndex = 14;
					cursor.setPosition(this.getX(),this.getY());
					eraseMode = false;
				}
				return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			}
			@Override protected void preDraw(final GLState pGLState, final Camera pCamera) {
				super.preDraw(pGLState, pCamera);
				pGLState.enableDither();
			}
		};
		paletteButtons.add(finalEnemy);
		hud.registerTouchArea(finalEnemy);

		LabeledSprite finalFlyingEnemy;

		finalFlyingEnemy = new LabeledSprite(this.paletteButtons.size() * 200 + 100, 1520, gameContext.finalFlyingEnemyRegion, vertexBufferObjectManager, "finalflyingenemy") {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX,
					final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					selectedTexture = gameContext.finalFlyingEnemyRegion;
					selectedIndex = 15;
					cursor.setPosition(this.getX(),this.getY());
					eraseMode = false;
				}
				return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			}
			@Override protected void preDraw(final GLState pGLState, final Camera pCamera) {
				super.preDraw(pGLState, pCamera);
				pGLState.enableDither();
			}
		};
		paletteButtons.add(finalFlyingEnemy);
		hud.registerTouchArea(finalFlyingEnemy);

		LabeledSprite arrowBlock;

		arrowBlock = new LabeledSprite(this.paletteButtons.size() * 200 + 100, 1520, gameContext.arrowBlockRegion, vertexBufferObjectManager, "arrowblock") {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX,
					final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					selectedTexture = gameContext.arrowBlockRegion;
					selectedIndex = 17;
					cursor.setPosition(this.getX(),this.getY());
					eraseMode = false;
				}
				return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			}
			@Override protected void preDraw(final GLState pGLState, final Camera pCamera) {
				super.preDraw(pGLState, pCamera);
				pGLState.enableDither();
			}
		};
		paletteButtons.add(arrowBlock);
		hud.registerTouchArea(arrowBlock);

		LabeledSprite finalStaticEnemy;

		finalStaticEnemy = new LabeledSprite(this.paletteButtons.size() * 200 + 100, 1520, gameContext.finalStaticEnemyRegion, vertexBufferObjectManager, "finalstaticenemy") {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX,
					final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					selectedTexture = gameContext.finalStaticEnemyRegion;
					selectedIndex = 18;
					cursor.setPosition(getX(), getY());
					eraseMode = false;
				}
				return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			}
			@Override protected void preDraw(final GLState pGLState, final Camera pCamera) {
				super.preDraw(pGLState, pCamera);
				pGLState.enableDither();
			}
		};
		// Shown at double scale in the palette, matching the scale this entity gets when placed.
		finalStaticEnemy.setScale(2);
		paletteButtons.add(finalStaticEnemy);
		hud.registerTouchArea(finalStaticEnemy);

		LabeledSprite castle;

		castle = new LabeledSprite(this.paletteButtons.size() * 200 + 100, 1520, gameContext.castleRegion, vertexBufferObjectManager, "castle") {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX,
					final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					selectedTexture = gameContext.castleRegion;
					selectedIndex = 19;
					cursor.setPosition(getX(), getY());
					eraseMode = false;
				}
				return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			}
			@Override protected void preDraw(final GLState pGLState, final Camera pCamera) {
				super.preDraw(pGLState, pCamera);
				pGLState.enableDither();
			}
		};
		paletteButtons.add(castle);
		hud.registerTouchArea(castle);

		// The back button sits at x=2300, the slot the enemy-page button uses on the main palette.
		backButton = new LabeledSprite(2300, 1520, gameContext.leftArrowRegion, vertexBufferObjectManager, "load") {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX,
					final float pTouchAreaLocalY) {
				// Going back rebuilds the main palette from scratch and drops the current
				// selection, so the next tap places nothing.
				if (pSceneTouchEvent.isActionUp()) {
					cursor.setPosition(-500, 100);
					buildPalette();
					selectedTexture = null;
				}
				return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			}
			@Override protected void preDraw(final GLState pGLState, final Camera pCamera) {
				super.preDraw(pGLState, pCamera);
				pGLState.enableDither();
			}
		};
		
		for (LabeledSprite paletteButton : paletteButtons) {
			hud.attachChild(paletteButton);
		}
		
		hud.registerTouchArea(backButton);
		hud.attachChild(backButton);

	}

	@Override
	public void init() {
		// The ad view belongs to the Android view hierarchy, so it is hidden on the UI thread, not
		// the engine thread.
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((GameActivity)activity).hideAdView();
			}
		});
		// The HUD must exist before buildPalette and initLabels attach children to it.
		initHud();
		levelWidth = 2 * 1440;
		levelHeight = 1620;
		// The lists are created here, after initHud; initHud's handlers only reach them once they
		// are tapped.
		paletteButtons = new ArrayList<LabeledSprite>();
		typeNames = new ArrayList<String>();
		placedEntities = new ArrayList<LabeledSprite>();
		// buildPalette dereferences paletteButtons, so it has to follow the list creation above.
		buildPalette();
		// Type names only need to be present before the first scene tap, which is why they can be
		// filled in after the palette is built.
		registerTypeNames();
		// This sets the view to 2880 x 1620 at the origin. It must happen before initLabels, which
		// centers the background on the camera.
		camera.set(0, 0, 2880, 1620);
		initLabels();
		// The save handler appends to this buffer, so it has to exist before the first save.
		levelXml = new StringBuilder();
		// The player sprite is not added to placedEntities, so erasing a cell never removes it.
		// Saving writes the player from fixed coordinates instead.
		attachChild(new org.andengine.entity.sprite.Sprite(672, 672, gameContext.playerRegion, vertexBufferObjectManager));
	}

	// This method is called whenever the save button in the editor is pressed
	// It writes the level to external storage and offers to upload it
	public boolean saveLevel(String fileName, String contentToWrite) {
		// The fileName argument is not used in building the path; the file is always named from
		// fileIndex.
		try {
			File editedFolder = new File(Environment.getExternalStorageDirectory(), "EditedLevels");
			if (!editedFolder.exists()) {
				editedFolder.mkdir();
			}
			// The listing feeds nextEditedIndex, which scans existing names for the lowest free
			// number.
			String[] files = editedFolder.list();
			// A folder that can't be listed counts as empty; the write below then reports the error.
			if (files == null) {
				files = new String[0];
			}
			
			
			// The index is chosen once per scene and kept in the field, so later saves in the same
			// session overwrite the same file.
			if (fileIndex == -1) {
				// finds the index to use when saving file:
				// the lowest index available
				fileIndex = nextEditedIndex(files);
			}
			
			// file on sdCard in specified folder is built, it is this one to be saved
			final StringBuilder updatedName = new StringBuilder();
			// For fileIndex 3 the file is edited3.lvl in the EditedLevels folder.
			updatedName.append("edited" + fileIndex + ".lvl");
			final File file = new File(editedFolder, updatedName.toString());

			// if file in path doesn't exist, create statement will create it
			if (!file.exists()) {
				file.createNewFile();
			}

			// FileWriter opened this way replaces any existing contents, so each save holds one
			// whole document.
			FileWriter fw = new FileWriter(file.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			// The writer is closed in finally, so a failed write still releases the file before
			// the IOException reaches the catch below.
			try {
				bw.write(contentToWrite);
			} finally {
				bw.close();
			}

			// Emptying the buffer after a successful write lets the next save start a fresh
			// document.
			levelXml.delete(0, levelXml.length());
			
			this.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity.getApplicationContext(),
							activity.getString(R.string.level_saved),
							Toast.LENGTH_LONG).show();
					
				}
			});
			
			this.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					final AlertDialog.Builder builder;
					AlertDialog alertDialog;
					// Both the toast and the dialog are built inside runOnUiThread, because
					// saveLevel runs from a touch handler on the engine side.
					builder = new AlertDialog.Builder(activity);
					builder.setTitle(activity.getString(R.string.want_to_upload));
					builder.setMessage(activity.getString(R.string.rename));
					
					final EditText nameField = new EditText(activity);
					nameField.setTextSize(20);
					// The name field starts with the saved file name, and the user may edit it
					// before uploading.
					nameField.setText(updatedName.toString());
					nameField.setGravity(Gravity.CENTER_HORIZONTAL);
					builder.setView(nameField);
					
					builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							
							// An empty stored username means the user is not logged in, so the
							// upload is refused with a toast.
							final String userName = PreferenceManager.getDefaultSharedPreferences(activity).getString("username", "");
							// Every character other than letters, digits, dot and underscore is
							// stripped, so "my level!.lvl" becomes "mylevel.lvl".
							final String levelName = nameField.getText().toString().replaceAll("[^A-Za-z0-9._]","");
							
							if (userName.equals("")) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(activity.getApplicationContext(),
												activity.getString(R.string.please_login),
												Toast.LENGTH_LONG).show();
									}
								});
							} else {
								((GameActivity) activity).showLoadingDialog();
								// uploads after one second, if the network is available
								TimerHandler timerHandler = new TimerHandler(1f, new ITimerCallback() {                      
									// Runs on the engine's update thread after one second, while
									// the loading dialog shown just before is on screen.
									public void onTimePassed(final TimerHandler pTimerHandler) {
										// The handler unregisters itself, so it fires only once.
										engine.unregisterUpdateHandler(pTimerHandler);
										// With no connection the loading dialog is dismissed here,
										// and the user sees a toast instead of an upload attempt.
										if (isNetworkConnected()) {
											// uploads selected level file to server
											ServerApi.getInstance().uploadLevel(userName, file, levelName, true);
										} else {
											((GameActivity) activity).dismissLoadingDialog();
											activity.runOnUiThread(new Runnable() {						
												@Override
												public void run() {
													Toast.makeText(activity, "Check Internet connection",
																   Toast.LENGTH_LONG).show();						
												}
											});
										}
									}
								});
								// The timer only starts once it is registered with the engine.
								engine.registerUpdateHandler(timerHandler);
							}
						}
					});
					builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					
					alertDialog = builder.create();
					// When the dialog appears, the name field takes focus and the soft keyboard is
					// requested for it.
					alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					    @Override
					    public void onShow(DialogInterface dialog) {
					    	nameField.requestFocus();
					    	InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					    	imm.showSoftInput(nameField, InputMethodManager.SHOW_IMPLICIT);
					    }
					});
					alertDialog.show();
					
				}
			});
			
			// Returns true once the file is written, whatever the user later picks in the dialog.
			return true;
		} catch (IOException e) {
			// Emptied on failure too, so the next save does not append a second document.
			levelXml.delete(0, levelXml.length());
			// The error toast also goes through the UI thread.
			this.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity.getApplicationContext(),
							"Error saving level",
				                   Toast.LENGTH_LONG).show();
				}
			});
			e.printStackTrace();
		}
		// Reached only after an IOException; no file was fully saved.
		return false;
	}

	@Override
	public void onBackKeyPressed() {
		// Entities are detached on the update thread so the scene graph does not change in the
		// middle of an engine update.
		engine.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				hud.detachChildren();
				hud.detachSelf();
				detachChildren();
			}
		});
		// Touch areas and the scene listener are removed right away, so no taps reach this scene
		// while it is being left.
		clearTouchAreas();
		hud.clearTouchAreas();
		setOnSceneTouchListener(null);
		// The camera goes back to the origin, so the next scene is not shown at the editor's
		// scrolled position.
		camera.set(0, 0, 2880, 1620);
		// Returning to the menu is the only way out shown here, and it ends the editor session.
		SceneManager.getInstance().returnToMenu(engine);
	}

	@Override
	public SceneManager.SceneType getSceneType() {
		return SceneManager.SceneType.SCENE_MENU;
	}

	@Override
	public void disposeScene() {

	}
	
	/**
	 * getActiveNetworkInfo returns null when no network is active, which counts as not connected.
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager cm =
		        (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
	
	@Override
	protected void onManagedUpdate(float pSecondsElapsed) {
		// Labels exist only after init, so updates that run before it are skipped. Afterwards the
		// counters are rewritten every frame, so scrolling shows without an explicit refresh.
		if (hud != null) {
			xLabel.setText("x=" + String.valueOf(scrollColumns));
			yLabel.setText("y=" + String.valueOf(scrollRows));
		}
		super.onManagedUpdate(pSecondsElapsed);
	}

	@Override
	public boolean onSceneTouchEvent(Scene pScene, TouchEvent pSceneTouchEvent) {
		if (pSceneTouchEvent.isActionUp()) {
			// Integer division snaps to the cell's center. A tap at x=500 gives 500 / 192 = 2,
			// then 2 * 192 + 96 = 480.
			int x = ((int) (pSceneTouchEvent.getX() / 192)) * 192 + 96;
			int y = ((int) (pSceneTouchEvent.getY() / 192)) * 192 + 96;
			// erase mode builds a not clickable map mark
			if (eraseMode == true) {
				// An erase mark is left in every tapped cell, whether or not anything was there to
				// remove.
				attachChild(new org.andengine.entity.sprite.Sprite(x, y, gameContext.eraseMarkRegion, vertexBufferObjectManager));
				// hides and removes the entities in that cell
				for (int i = 0; i < placedEntities.size(); i++) {
					// Matching uses the snapped center, so any entity whose position equals that
					// cell is removed.
					LabeledSprite entity = placedEntities.get(i);
					if (entity.getX() == x && entity.getY() == y) {
						entity.setVisible(false);
						placedEntities.remove(entity);
					}
				}
			} else if ((selectedTexture != null) &&
					   (pSceneTouchEvent.getY() < (levelHeight - 200)) &&
					   (pSceneTouchEvent.getX() < (levelWidth - 200))) {
				// levelHeight and levelWidth track the camera's top and right edges. The bounds on
				// the tap therefore keep out a 200-unit band along those edges, where the HUD
				// palette row (y=1520) and button column (x=2780) are drawn.
				final LabeledSprite newObject = new LabeledSprite(x, y, selectedTexture, vertexBufferObjectManager, typeNames.get(selectedIndex));
				// first checks for free space, then renders objects
				// (will later be serialized and saved)
				if (isCellFree(x, y)) {
					// Only entities in free cells are added. Otherwise the new sprite is dropped
					// and the existing occupant stays.
					placedEntities.add(newObject);
					// Razor and finalstaticenemy are drawn at double scale here and in the
					// preloading constructor, so the two look the same.
					if (newObject.getLabel().equals("razor")) {
						newObject.setScale(2);
					}
					if (newObject.getLabel().equals("finalstaticenemy")) {
						newObject.setScale(2);
					}
					// Placed entities are attached to the scene, not the HUD, so they scroll with
					// the camera.
					this.attachChild(newObject);
				}
			}
		}
		// Returning false leaves the event unconsumed.
		return false;
	}

}
