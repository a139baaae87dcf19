/*
 * Builds a scrolling grid of the level files saved under the external-storage folder EditedLevels,
 * with a "+" tile for a new level and, per level, its number, date and time. A tap on a tile
 * clears the HUD and opens the level editor with sprites parsed from that file's lines. Two HUD
 * buttons switch between delete mode and share mode, which show per-tile icons that delete the
 * file or start an upload dialog. The shared touchActive flag is set on press, needed on release
 * and cleared by every scroll callback, so a drag is never taken as a tap. Vertical drags move the
 * world layer and a red indicator within limits derived from contentHeight.
 */
package it.melmerel.stickmangolostcolors.scene;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import it.melmerel.stickmangolostcolors.common.LevelFileComparator;
import it.melmerel.stickmangolostcolors.manager.SceneManager;
import it.melmerel.stickmangolostcolors.manager.SceneManager.SceneType;
import it.melmerel.stickmangolostcolors.network.ServerApi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.andengine.engine.camera.hud.HUD;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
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
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.util.adt.color.Color;

public class LevelSelectScene2 extends BaseScene implements IOnSceneTouchListener, ScrollDetector.IScrollDetectorListener {
	
	/**
	 * Parent of every tile, icon and label, so scrolling moves the whole list by moving this one
	 * entity.
	 */
	private IEntity worldLayer;
	/**
	 * Holds the fixed delete and share mode buttons, set on the camera so they stay put while the
	 * list scrolls.
	 */
	private HUD hud;
	/**
	 * Sorted level files after filtering; reused first for the raw folder listing.
	 */
	private File[] levelFiles;
	private List<File> editedFiles;
	/**
	 * Starts at 250 and grows by 500 for each completed row; it sizes the scroll indicator and
	 * sets the lower scroll limit.
	 */
	private float contentHeight;
	/**
	 * Shared by all buttons: a press sets it, a release acts only while it is still set, and
	 * scroll callbacks clear it.
	 */
	private boolean touchActive;
	/**
	 * Each HUD button turns the other mode off, so at most one of these two flags is true after
	 * any button release.
	 */
	private boolean deleteMode;
	private boolean shareMode;
	private SurfaceScrollDetector scrollDetector;
	/**
	 * One icon per level tile, all created hidden; the HUD buttons flip their visibility together,
	 * so they stay in step.
	 */
	private List<Sprite> deleteSprites;
	private List<Sprite> shareSprites;
	private Sprite deleteButton;
	private Sprite shareButton;
	/**
	 * Attached to the scene rather than the world layer, so it does not scroll with the tiles.
	 */
	private Rectangle scrollIndicator;

	// method for creating all the selection levels
    private void createLevelList() {
        // initial content height
        contentHeight = 250;
        
        // the "+" button
        Sprite newLevelButton = new Sprite(411 + 205.5f, 1370, gameContext.levelButtonRegion, vertexBufferObjectManager) {
        	// Opens the editor for a new level on a completed tap, tearing down the HUD first so
        	// its buttons do not remain over the editor.
        	@Override
        	public boolean onAreaTouched( final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
	            if (pSceneTouchEvent.isActionDown()) touchActive = true;
	            if (pSceneTouchEvent.isActionUp() && touchActive) {
	            	touchActive = false;
	            	hud.clearTouchAreas();
	            	hud.detachChildren();
	            	hud.detachSelf();
	            	SceneManager.getInstance().showNewLevelEditor();
	            }
	            return super.onAreaTouched( pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
        	}
        };
        newLevelButton.setScale(2);
        worldLayer.attachChild(newLevelButton);
        // The label shares the button's centre coordinates, so the "+" sits on the tile.
        Text newLevelText = new Text(newLevelButton.getX(), newLevelButton.getY(), gameContext.font, "+", vertexBufferObjectManager);
        newLevelText.setScale(2);
        newLevelText.setColor(Color.WHITE);
        worldLayer.attachChild(newLevelText);
        registerTouchArea(newLevelButton);
        
        // read files from EditedLevels dir and get the list
        // create sprites and text objects for each level
        File dir = new File(Environment.getExternalStorageDirectory(), "EditedLevels");
        // Creating the folder first lets listFiles return an array, empty for a new folder,
        // instead of null for a missing folder. A folder that still can't be listed lists nothing.
        if (!dir.exists()) dir.mkdir();
        levelFiles = dir.listFiles();
        if (levelFiles == null) levelFiles = new File[0];
        
        // get a list of files and sort
        editedFiles = new ArrayList<File>(Arrays.asList(levelFiles));
        for (int i = 0; i < editedFiles.size(); ++i) {
        	if (!editedFiles.get(i).getName().startsWith("edited")) {
        		editedFiles.remove(i);
        	}
        }
        
        // convert arraylist edited files to array
        levelFiles = new File[editedFiles.size()];
        // Arrays.copyOf with File[].class turns the list's Object[] into a File[], the type
        // Arrays.sort and the comparator work on.
        levelFiles = Arrays.copyOf(editedFiles.toArray(), editedFiles.toArray().length, File[].class);
        
        // sort the data
        Arrays.sort(levelFiles, new LevelFileComparator(levelFiles));
        
        // show the level list
        if (levelFiles != null) {
            // Column 0 of the first row is taken by the "+" tile at x 616.5, so levels start at
            // column 1.
            int row = 0;
        	int column = 1;
            for (final File levelFile : levelFiles) {
            	// Only names starting with "edited" get a tile.
            	if (levelFile.getName().startsWith("edited")) {
            		// create the info
                	final String levelName = levelFile.getName();
                    final String levelDate = new SimpleDateFormat("dd-MM-yyyy").format(new Date(levelFile.lastModified()));
                    final String levelTime = new SimpleDateFormat("HH:mm").format(new Date(levelFile.lastModified()));
                    // The name must have digits between the six-letter prefix and its first dot,
                    // e.g. "edited12.xml" gives 12; otherwise substring or Integer.valueOf throws.
                    final int levelNumber = Integer.valueOf( levelName.substring(6, levelName.indexOf(".")) );
                    
                	// create the sprite for level
                	Sprite levelSprite = new Sprite(column * 822 + 411 + 205.5f, 1620 - row * 540 - 200 - 50, gameContext.levelButtonRegion, vertexBufferObjectManager) {
				        // With neither mode on, a tap opens the editor on this file's parsed
				        // sprites; in delete mode it deletes the file; in share mode it opens the
				        // upload dialog.
				        @Override
				        public boolean onAreaTouched( final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
				            if (pSceneTouchEvent.isActionDown()) touchActive = true;
				            if (pSceneTouchEvent.isActionUp() && !deleteMode && !shareMode && touchActive) {
				            	touchActive = false;
				            	// clean hud elements
				            	hud.clearTouchAreas();
				            	hud.detachChildren();
				            	hud.detachSelf();
				               	// pass the parsed level data on
				            	SceneManager.getInstance().showLevelEditor(parseLevelFile(levelFile), levelNumber);
				            }
				            
				            // Deleting then reopens the level list through SceneManager after the
				            // HUD is cleared.
				            if (pSceneTouchEvent.isActionUp() && deleteMode) {
				            	if (touchActive) {
				            		touchActive = false;
				            		levelFile.delete();
				                	
					            	// clean hud elements
					            	hud.clearTouchAreas();
					            	hud.detachChildren();
					            	hud.detachSelf();
				            		
				            		SceneManager.getInstance().showMyLevels();
				            	}
				            }
				            
				            if (pSceneTouchEvent.isActionUp() && shareMode) {
				            	if (touchActive) {
				            		touchActive = false;
					                showUploadDialog(levelFile);
				            	}
				            }
				            return super.onAreaTouched( pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
				        }
			        };
			        
			        // create the delete button
			        Sprite deleteSprite = new Sprite(levelSprite.getX() + 200, levelSprite.getY() + 200, gameContext.deleteIconRegion, vertexBufferObjectManager) {
			        	// Delete and share icons sit at the same spot, 200 right and 200 up from
			        	// the tile centre; the visibility check lets only the shown icon react.
			        	@Override
				        public boolean onAreaTouched( final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
			        		if (!isVisible()) return super.onAreaTouched( pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			        		if (pSceneTouchEvent.isActionDown()) touchActive = true;
				            if (pSceneTouchEvent.isActionUp() && touchActive) {
				            	touchActive = false;
		                		levelFile.delete();
			                	
				            	// clean hud elements
				            	hud.clearTouchAreas();
				            	hud.detachChildren();
				            	hud.detachSelf();
			            		
			            		SceneManager.getInstance().showMyLevels();
				            }
				            return super.onAreaTouched( pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			        	}
			        };
			        // Kept in deleteSprites so the delete mode button can show or hide every icon
			        // at once.
			        deleteSprites.add(deleteSprite);
			        deleteSprite.setVisible(false);
			        
			        
			        // create the share button
			        Sprite shareSprite = new Sprite(levelSprite.getX() + 200, levelSprite.getY() + 200, gameContext.shareIconRegion, vertexBufferObjectManager) {
			        	@Override
				        public boolean onAreaTouched( final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
			        		if (!isVisible()) return super.onAreaTouched( pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			        		if (pSceneTouchEvent.isActionDown()) touchActive = true;
				            if (pSceneTouchEvent.isActionUp() && touchActive) {
				            	touchActive = false;
				                showUploadDialog(levelFile);
				            }
				            return super.onAreaTouched( pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			        	}
			        };
			        // Kept in shareSprites so the share mode button can show or hide every icon at
			        // once.
			        shareSprites.add(shareSprite);
			        shareSprite.setVisible(false);
			        
			        
			        // create texts
			        Text levelText = new Text(levelSprite.getX(), levelSprite.getY(), gameContext.font, String.valueOf(levelNumber), vertexBufferObjectManager);
			        // The level number is drawn at the tile centre, with date and time 100 and 150
			        // units below it.
			        levelText.setScale(2);
	                levelText.setColor(Color.WHITE);
	                
	                Text dateText = new Text(levelSprite.getX(), levelSprite.getY() - 100, gameContext.font, levelDate, vertexBufferObjectManager);
			        dateText.setColor(Color.WHITE);
			        
			        Text timeText = new Text(levelSprite.getX(), levelSprite.getY() - 150, gameContext.font, levelTime, vertexBufferObjectManager);
			        timeText.setColor(Color.WHITE);
			        
			        // make touchable
			        registerTouchArea(deleteSprite);
			        registerTouchArea(shareSprite);
	                
	                // attach all to the world layer
	                levelSprite.setScale(2);
	                // The tile is scaled before attaching; icons and labels keep scale 1.
	                worldLayer.attachChild(levelSprite);
	                worldLayer.attachChild(deleteSprite);
	                worldLayer.attachChild(shareSprite);
	                
			        
			        // it has three columns
			        column++;
			        // Three tiles per row: x is column*822+616.5 and y is 1370-row*540. With
			        // columns 1 and 2 used in row 0, the third level lands at row 1, column 0, at
			        // x 616.5, y 830. Four levels complete only the first row, so contentHeight
			        // ends at 750.
			        if (column == 3) {
			        	// and many rows
			        	row++;
			            contentHeight += 500;
			            column = 0;
			        }
                	
			        // The tile is registered after the icons, so it is the last of the three to
			        // join the touch areas.
			        registerTouchArea(levelSprite);
			        worldLayer.attachChild(levelText);
			        worldLayer.attachChild(dateText);
			        worldLayer.attachChild(timeText);
            	}
            }
        }
        
        // create scroll indicator
        float screens = (contentHeight + 1620) / 1620;
        float scrollBarHeight = 1620 / screens;
        // The bar starts at y 1620, the same value onScroll snaps it back to when the list returns
        // to the top.
        scrollIndicator = new Rectangle(2860, 1620, 20, scrollBarHeight, vertexBufferObjectManager);
        scrollIndicator.setColor(1,0,0);
        attachChild(scrollIndicator);
    }
	
	// we parse the level file
	private List<LabeledSprite> parseLevelFile(File levelFile) {
		// Returns an empty list for a path that is not a file; after an IOException it returns the
		// sprites read so far.
		List<LabeledSprite> sprites = new ArrayList<LabeledSprite>();
		if (levelFile.isFile()) {
			try {
				// read file
				BufferedReader reader = new BufferedReader(new FileReader(levelFile));
				String line;
				while ((line = reader.readLine()) != null) {
					String bufRead = line.substring(0);
					// take pixels x and y
					int xStart= bufRead.indexOf("x=\"");
					// A line counts only if it has x=" and a quote followed by a space. Example:
					// in `<e x="100" y="200" w="5" type="coin"/>`, x is "100", the rest after the
					// following space gives y "200", and the text after type=" gives "coin". The x
					// attribute must be the first to end in quote-space.
					int xEnd=bufRead.indexOf("\" ");
					// if line is valid
					if(xEnd >= 0 && xStart >= 0){
						// take x and y coords
						int locationX = Integer.valueOf( bufRead.substring(xStart + 3, xEnd));
						bufRead = bufRead.substring(xEnd + 2);
						int yStart = bufRead.indexOf("y=\"");
						int yEnd = bufRead.indexOf("\" ");
						int locationY = Integer.valueOf( bufRead.substring(yStart + 3, yEnd));
						// skip width and height
						bufRead = bufRead.substring(yEnd + 2);
						// move to the type attribute
						bufRead = bufRead.substring(bufRead.indexOf("type=\"") + 6);
						// get type
						String type = bufRead.substring(0, bufRead.indexOf("\""));
						// These three types produce no sprite and are not returned to the editor.
						if (type.equals("sensor") || type.equals("player") || type.equals("end2"))
							continue;
						// parse the game sprite
						ITextureRegion texture = null;
						// get the correct texture
						if (type.equals("ground")) texture = gameContext.groundRegion;
						else if (type.equals("ground2")) texture = gameContext.ground2Region;
						else if (type.equals("platform1")) texture = gameContext.platform1Region;
						else if (type.equals("platform2")) texture = gameContext.platform2Region;
						else if (type.equals("coin")) texture = gameContext.coinRegion;
						else if (type.equals("enemy")) texture = gameContext.enemyRegion;
						else if (type.equals("lava")) texture = gameContext.lavaRegion;
						else if (type.equals("spring")) {
							// Spring y is raised by 32, and final flying enemy y is lowered by
							// 362, before the sprite is made.
							texture = gameContext.springRegion;
							locationY = locationY + 32;
						} else if (type.equals("finalflyingenemy")) {
							texture = gameContext.finalFlyingEnemyRegion;
							locationY = locationY - 362;
						} else if (type.equals("tnt")) texture = gameContext.tntRegion;
						else if (type.equals("falling")) texture = gameContext.fallingRegion;
						else if (type.equals("platform4")) texture = gameContext.platform4Region;
						else if (type.equals("platform3")) texture = gameContext.platform3Region;
						else if (type.equals("spike")) texture = gameContext.spikeRegion;
						else if (type.equals("razor")) texture = gameContext.razorRegion;
						else if (type.equals("pingpong")) texture = gameContext.pingpongRegion;
						else if (type.equals("finalenemy")) texture = gameContext.finalEnemyRegion;
						else if (type.equals("arrowblock")) texture = gameContext.arrowBlockRegion;
						else if (type.equals("castle")) texture = gameContext.castleRegion;
						else if (type.equals("finalstaticenemy")) texture = gameContext.finalStaticEnemyRegion;
						// create the sprite
						LabeledSprite sprite = new LabeledSprite(locationX, locationY, texture, vertexBufferObjectManager, type);
						sprites.add(sprite);
					}
				}
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sprites;
	}
	
	// method to show a dialog box
	private void showUploadDialog(final File levelFile) {
        // The dialog and its EditText are Android views, so they are built on the UI thread rather
        // than the engine thread that delivers touches.
        activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	        	builder.setTitle(activity.getString(R.string.upload));
	        	builder.setMessage(activity.getString(R.string.rename));
	        	 
	        	// create an edit text for the name
	            final EditText nameField = new EditText(activity);
	            nameField.setTextSize(20);
	            // The field starts with the file name; the user may rename it before upload.
	            nameField.setText(levelFile.getName().toString());
	            nameField.setGravity(Gravity.CENTER_HORIZONTAL);
	            builder.setView(nameField);
	            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                public void onClick(final DialogInterface dialog, int which) {
	                	// An empty stored username blocks the upload and shows the please-login
	                	// toast instead.
	                	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
	                	final String username = settings.getString("username", "");
                		// get name
                		final String levelName = nameField.getText().toString().replaceAll("[^A-Za-z0-9._]", ""); 
                		if (!username.equals("")) {
	                		((GameActivity)activity).showLoadingDialog();
		                    // The upload runs from a one-second engine timer that unregisters
		                    // itself, so it fires once after the loading dialog appears.
		                    engine.registerUpdateHandler(new TimerHandler(1.0f, new ITimerCallback() {
		                       public void onTimePassed(final TimerHandler pTimerHandler) {
		                          engine.unregisterUpdateHandler(pTimerHandler);
		                          // Without a connection the loading dialog is dismissed here and
		                          // a toast is shown on the UI thread.
		                          if (isNetworkAvailable()) ServerApi.getInstance().uploadLevel(username, levelFile, levelName, false);
		                          else {
		                        	  ((GameActivity)activity).dismissLoadingDialog();
			                          activity.runOnUiThread(new Runnable() {            
			             				@Override
			             				public void run() {
			             					Toast.makeText(activity, "Check Internet connection", Toast.LENGTH_LONG).show();
			             				}
			             			});
		                          }
		                       }
		                    }));
                		} else {
                			activity.runOnUiThread(new Runnable() {            
                				@Override
                				public void run() {
                					Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.please_login), Toast.LENGTH_LONG).show();
                				}
                			});
                		}
	                }
	            });
	            // Cancel does nothing beyond the dialog closing.
	            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                }
	            });
	            
	            final AlertDialog dialog = builder.create();
	            
	            // Focus and the soft keyboard are requested only once the dialog is shown, when
	            // the field can take input.
	            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
	                @Override
	                public void onShow(DialogInterface arg0) {
	                    nameField.requestFocus();
	                    ((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(nameField, InputMethodManager.SHOW_IMPLICIT);
	                }
	            });
	            dialog.show();
        	}
        });
    }
	
	// register the touch
	private void registerSceneTouch() {
        setOnSceneTouchListener(this);
    }
	
	// create the hud
	private void createHud() {
		// initializing a standard hud
        hud = new HUD();
        // delete mode button
        deleteButton = new Sprite(2700, 405, gameContext.deleteButtonRegion, vertexBufferObjectManager) {
        	@Override
        	public boolean onAreaTouched( final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
	            // On press, the hint toast appears only while the delete icons are hidden, that
	            // is, when the release will turn the mode on.
	            if (pSceneTouchEvent.isActionDown()) {
	            	touchActive = true;
	            	if (deleteSprites.size() > 0 && !deleteSprites.get(0).isVisible()) {
	            		activity.runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.delete_level), Toast.LENGTH_LONG).show();
							}
						});
	            	}
	            }
	            if (pSceneTouchEvent.isActionUp() && touchActive) {
	            	touchActive = false;
	            	// Toggling flips each delete icon and forces share mode and share icons off,
	            	// so the two modes never show together.
	            	deleteMode = !deleteMode;
	            	shareMode = false;
	            	if (deleteSprites.size() > 0) {
		            	for (Sprite s : deleteSprites) {
		            		s.setVisible(!s.isVisible());
		            	}
	            	}
	            	
	            	if (shareSprites.size() > 0) {
		            	for (Sprite s : shareSprites) {
		            		s.setVisible(false);
		            	}
	            	}
	            }
	            return super.onAreaTouched( pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
        	}
        };
        hud.registerTouchArea(deleteButton);
        hud.attachChild(deleteButton);
        
        // share mode button
        shareButton = new Sprite(2700, 810, gameContext.shareButtonRegion, vertexBufferObjectManager) {
        	@Override
        	public boolean onAreaTouched( final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
	            // Mirror of the delete button: the hint shows only when share icons are hidden,
	            // and the release toggles share mode while hiding delete icons.
	            if (pSceneTouchEvent.isActionDown()) {
	            	touchActive = true;
	            	if (shareSprites.size() > 0 && !shareSprites.get(0).isVisible()) {
	            		activity.runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.share_level), Toast.LENGTH_LONG).show();
							}
						});
	            	}
	            }
	            if (pSceneTouchEvent.isActionUp() && touchActive) {
	            	touchActive = false;
	            	// Share mode flips and delete mode is forced off, keeping at most one mode
	            	// active.
	            	shareMode = !shareMode;
	            	deleteMode = false;
	            	if (shareSprites.size() > 0) {
		            	for (Sprite s : shareSprites) {
		            		s.setVisible(!s.isVisible());
		            	}
	            	}
	            	
	            	if (deleteSprites.size() > 0) {
		            	for (Sprite s : deleteSprites) {
		            		s.setVisible(false);
		            	}
	            	}
	            	
	            }
	            return super.onAreaTouched( pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
        	}
        };
        hud.registerTouchArea(shareButton);
        hud.attachChild(shareButton);

        // set the hud
        camera.setHUD(hud);
    }

	@Override
	public void init() {
		// hideAdView is called on the UI thread because it is run through runOnUiThread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				((GameActivity)activity).hideAdView();
			}
		});

		// The lists and flags are set before createHud and createLevelList, whose handlers and
		// loop read or fill them.
		shareSprites = new ArrayList<Sprite>();
		deleteSprites = new ArrayList<Sprite>();
		deleteMode = false;
		shareMode = false;
		
		// create a hud
		createHud();
		
		// create a background
		Sprite background = new Sprite(camera.getCenterX(), camera.getCenterY(), gameContext.menuBackgroundRegion, vertexBufferObjectManager);
		// The menu background is drawn at four times its texture size, centred on the camera.
		background.setScale(4);
		setBackground( new SpriteBackground(background) );
		
        // initialize the touch active boolean
        touchActive = false;
        
		// setup the world layer
		worldLayer = new Entity();
		// The world layer must be attached before createLevelList, which adds every tile to it.
		attachChild(worldLayer);
		
		// create the list
		createLevelList();
		
        // initialize a scroll detector
        scrollDetector = new SurfaceScrollDetector(this);
        
        // enable touch
        registerSceneTouch();
	}

	/**
	 * Detaching runs on the engine update thread so the entity tree is not changed while the
	 * engine updates it; the camera, touch areas and listener are reset before control returns to
	 * the menu.
	 */
	@Override
	public void onBackKeyPressed() {
		engine.runOnUpdateThread(new Runnable() {
			
			@Override
			public void run() {
				// free ram
				worldLayer.detachChildren();
				worldLayer.detachSelf();
				hud.clearTouchAreas();
				hud.detachChildren();
				hud.detachSelf();
				detachChildren();
			}
		});
		
        // resize cameras
        camera.set(0, 0, 2880, 1620);
        
        // clear layers
        clearTouchAreas();                      // unregister touch area
        setOnSceneTouchListener (null);
        
		// show main menu
        SceneManager.getInstance().returnToMenu(engine);
	}

	@Override
	public SceneType getSceneType() {
		// Reports this list as SCENE_CREATE to SceneManager.
		return SceneType.SCENE_CREATE;
	}

	@Override
	public void disposeScene() {
		// Not Used
	}
	
	// Check for internet
	public boolean isNetworkAvailable() {
		// getActiveNetworkInfo gives null when no network is active, so both null and a
		// not-connected network yield false.
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// if no network is available networkInfo will be null otherwise check if we are connected
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		}
		return false;
	} 
	
	@Override
	public boolean onSceneTouchEvent(Scene scene, TouchEvent pSceneTouchEvent) {
		// Every scene touch goes to the scroll detector, which calls the three scroll methods
		// below.
		scrollDetector.onTouchEvent(pSceneTouchEvent);
		return true;
	}

	@Override
	public void onScroll(ScrollDetector scrollDetector, int pPointerID, float dX, float dY)
	{
		// Any scroll cancels a pending tap, so lifting the finger after a drag triggers no button.
		touchActive = false;
		// The layer moves 2.5 units per unit of dY, the bar one unit. Positive dY lowers the layer
		// toward 0; overshooting snaps it to 0 and the bar to 1620.
		if (dY >= 0) {
			if (worldLayer.getY() - dY * 2.5f >= 0) {
				worldLayer.setPosition(worldLayer.getX(), worldLayer.getY() - dY * 2.5f);
				scrollIndicator.setPosition(scrollIndicator.getX(), scrollIndicator.getY() + dY);
			} else {
				worldLayer.setPosition(worldLayer.getX(), 0);
				scrollIndicator.setPosition(scrollIndicator.getX(), 1620);
			}
		}
		if (dY <= 0) {
			// The bottom limit is contentHeight - 1000, and 0 for a list shorter than that.
			// Overshooting snaps the layer there and the bar to 0.
			if (worldLayer.getY() - dY * 2.5f <= Math.max(0, contentHeight - 1000)) {
				worldLayer.setPosition(worldLayer.getX(), worldLayer.getY() - dY * 2.5f);
				// The bar is moved by dY and clamped at 0.
				if (scrollIndicator.getY() + dY >= 0) {
					scrollIndicator.setPosition(scrollIndicator.getX(), scrollIndicator.getY() + dY);
				} else {
					scrollIndicator.setPosition(scrollIndicator.getX(), 0);
				}
			} else {
				worldLayer.setPosition(worldLayer.getX(), Math.max(0, contentHeight - 1000));
				scrollIndicator.setPosition(scrollIndicator.getX(), 0);
			}
		}
	}

	@Override
	public void onScrollFinished(ScrollDetector scrollDetector, int pPointerID, float dX, float dY)
	{
		// Clears the tap flag at the end of a drag.
		touchActive = false;
	}

	@Override
	public void onScrollStarted(ScrollDetector scrollDetector, int pPointerID, float dX, float dY)
	{
		// Clears the tap flag as soon as a drag is recognised.
		touchActive = false;	
	}
}
