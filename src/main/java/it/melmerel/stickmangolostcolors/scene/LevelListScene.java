/*
 * Shows a scrollable ranked list built from entries of the form "name:count", with a title, a
 * search button and one tappable bar per entry. Tapping a bar whose count is above zero switches
 * to LoadingScene and asks ServerApi for that player's level list. The search dialog asks for the
 * level list of the typed name. Touches go to a SurfaceScrollDetector, whose callbacks move
 * contentRoot and a fixed scroll bar and clear the shared pressed flag, so a drag never counts as
 * a tap. buildLevelList attaches to contentRoot, which is made in init, so init must have run
 * before the constructor body.
 */
package it.melmerel.stickmangolostcolors.scene;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import it.melmerel.stickmangolostcolors.GameActivity;
import it.melmerel.stickmangolostcolors.R;
import it.melmerel.stickmangolostcolors.common.BaseScene;
import it.melmerel.stickmangolostcolors.manager.GameContext;
import it.melmerel.stickmangolostcolors.manager.SceneManager;
import it.melmerel.stickmangolostcolors.manager.SceneManager.SceneType;
import it.melmerel.stickmangolostcolors.network.ServerApi;

import java.util.ArrayList;
import java.util.List;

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
import org.andengine.util.adt.color.Color;

public class LevelListScene extends BaseScene implements IOnSceneTouchListener, ScrollDetector.IScrollDetectorListener {
	
	/**
	 * Points to the most recently constructed scene.
	 */
	private static LevelListScene instance;
	
	private SurfaceScrollDetector scrollDetector;
	private IEntity contentRoot;
	/**
	 * Shared by every row. It is set on a row's touch-down and cleared by a completed tap or by
	 * any scroll callback, so only an uninterrupted down-then-up opens a row.
	 */
	private boolean pressed;
	/**
	 * Starts at 250 and grows by 330 per row. It bounds how far onScroll may move the content and
	 * sets the scroll bar's height.
	 */
	private float contentHeight;
	private Rectangle scrollBar;
	private List<Text> levelTexts;
	private List<String> playerEntries;
	
	public LevelListScene ( List<String> playerEntries ) {
		instance = this;
		this.levelTexts = new ArrayList<Text>();
		this.playerEntries = playerEntries;
		this.buildLevelList();
	}
	
	/**
	 * Widens every colon for display, so "bob:3" becomes "bob :      3".
	 */
	private String formatEntry ( String entry ) {
		return entry.replace(":", " :      ");
	}
	
	private String extractName ( String entry ) {
		// Returns the text before the first colon. An entry with no colon gives substring(0, -1),
		// which throws.
		return entry.substring(0, entry.indexOf(":"));
	}
	
	private String extractValue ( String entry ) {
		// Returns the text after the first colon, so "bob:3" gives "3". With no colon, indexOf
		// gives -1 and the whole entry is returned.
		return entry.substring(entry.indexOf(":")+1);
	}

	private void buildLevelList ( ) {
		contentHeight = 250;

		Sprite titleBar = new Sprite(camera.getCenterX(), 1470, gameContext.titleBarRegion, vertexBufferObjectManager);
		Text title = new Text(titleBar.getX(), titleBar.getY()-50, gameContext.font, activity.getString(R.string.players_list), vertexBufferObjectManager);
		title.setScale(2);
		title.setColor(Color.WHITE);
		titleBar.setScaleX(2);
		this.contentRoot.attachChild(titleBar);
		this.contentRoot.attachChild(title);

		Sprite searchButton = new Sprite(2730, 1470, gameContext.searchRegion, vertexBufferObjectManager) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				
				if ( pSceneTouchEvent.isActionUp() ) {
					// Android dialogs must be built on the UI thread, so the engine-thread touch
					// handler posts the work there.
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							
							AlertDialog.Builder alert = new AlertDialog.Builder(activity);

							alert.setTitle(activity.getString(R.string.search));
							alert.setMessage(activity.getString(R.string.name_search));

							// Set an EditText view to get user input
							final EditText input = new EditText(activity);
							input.setTextSize(20);
							input.setGravity(Gravity.CENTER_HORIZONTAL);
							alert.setView(input);

							alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									((GameActivity)activity).showLoadingDialog();
									if ( isNetworkAvailable() ) {
										ServerApi.getInstance().fetchLevelList(input.getText().toString(),input.getText().toString());
									} else {
										((GameActivity)activity).dismissLoadingDialog();
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(activity, "Check Internet connection", Toast.LENGTH_LONG).show();
											}
										});
									}
								}
							});

							alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Canceled.
								}
							});
							
							AlertDialog ad = alert.create(); 
							
							// Focuses the field and opens the soft keyboard once the dialog is
							// visible, so the user can type at once.
							ad.setOnShowListener(new DialogInterface.OnShowListener() {

							  @Override
							  public void onShow(DialogInterface dialog) {
								  
								input.requestFocus();
								InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
								imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
							  }
							});
							
							ad.show();
						}
					});

					
					
				}
				
				return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			}
		};
		this.contentRoot.attachChild(searchButton);
		this.registerTouchArea(searchButton);

		for ( int i = 0; i < playerEntries.size(); i++ ) {
			// A final copy of the index is needed so the anonymous timer callback can read it.
			final int rowIndex = i;
			// Rows are 324 apart going down. For example, i = 0 gives 1120 and i = 1 gives 796.
			float posY = 1370 - (i*324) - 200 - 50;

			// Rank badge shown to the left of each row
			Sprite rankBadge = new Sprite(400, posY, gameContext.rankRegion, vertexBufferObjectManager);
			// Ranks are 1-based, so the first entry shows "#1".
			Text rankText = new Text(rankBadge.getX(), rankBadge.getY()-50, gameContext.font, "#" + (i+1), vertexBufferObjectManager);
			rankText.setScale(2);
			rankText.setColor(Color.WHITE);
			rankBadge.setScale(2);
			this.contentRoot.attachChild(rankBadge);
			this.contentRoot.attachChild(rankText);

			Sprite levelBar = new Sprite(camera.getCenterX()+200, posY, gameContext.levelBarRegion, vertexBufferObjectManager) {
				@Override
				public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {

					if ( pSceneTouchEvent.isActionDown() ) {
						pressed = true;
					}

					if ( pSceneTouchEvent.isActionUp() && pressed ) {
						pressed = false;
						// Defers the tap work by 0.1 s to a later engine update. The handler
						// unregisters itself first, so it fires only once.
						engine.registerUpdateHandler(new TimerHandler(0.1f, new ITimerCallback() {
							
							@Override
							public void onTimePassed(TimerHandler pTimerHandler) {
								
								engine.unregisterUpdateHandler(pTimerHandler);
								if ( isNetworkAvailable() ) {
									
									String entry = playerEntries.get(rowIndex);
									// Parses the text after the colon. A non-numeric value throws
									// NumberFormatException.
									int levelCount = Integer.valueOf(extractValue(entry));
									
									if ( levelCount > 0 ) {
										GameContext.getInstance().loadLoadingScreen();
										SceneManager.getInstance().setScene(new LoadingScene());
										// Sends the player's name and their level count as the
										// limit.
										ServerApi.getInstance().fetchLevelList(extractName(entry),extractValue(entry));
									} else {
										
										((GameActivity)activity).dismissLoadingDialog();
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(activity, activity.getString(R.string.no_levels_uploaded), Toast.LENGTH_LONG).show();
											}
										});
									}
									
								} else {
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
					}

					return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
				}
			};
			// The coordinates are local to the bar because the text becomes its child, which
			// centres the label on the bar.
			Text levelText = new Text(levelBar.getWidth()/2, levelBar.getHeight()/2, gameContext.font, formatEntry(playerEntries.get(i)), vertexBufferObjectManager);
			levelTexts.add(levelText);
			levelText.setScale(1);
			levelText.setColor(Color.WHITE);
			levelBar.setScale(2);     
			this.contentRoot.attachChild(levelBar);
			contentHeight = contentHeight + 330;
			
			this.registerTouchArea(levelBar);
			levelBar.attachChild(levelText);
			
			// This check runs inside the loop, so when offline a toast is queued for every entry.
			if ( ! isNetworkAvailable() ) {
				((GameActivity)activity).dismissLoadingDialog();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, "Check Internet connection", Toast.LENGTH_LONG).show();
					}
				});
			}
		}

		//create scrollbar						
		float barHeight = (1620/((contentHeight+1620)/1620));
		// The bar height is 1620² / (contentHeight + 1620). For example, 3 rows give contentHeight
		// 1240 and a height of about 918. The bar is attached to the scene rather than
		// contentRoot, so it does not scroll with the rows.
		scrollBar = new Rectangle(2860, 1620, 20, barHeight, vertexBufferObjectManager);
		scrollBar.setColor(1, 0, 0);
		this.attachChild(scrollBar);
	}
	
	private void registerSceneTouch() {
		this.setOnSceneTouchListener(this);

	}
	
	@Override
	public void init() {
		playerEntries = new ArrayList<String>();
		Sprite sprite = new Sprite(camera.getCenterX(), camera.getCenterY(), gameContext.backgroundRegion, vertexBufferObjectManager);
		sprite.setScale(4);
		setBackground(new SpriteBackground(sprite));
		this.pressed = false;
		
		// Holds all scrolling content. onScroll moves only this entity.
		this.contentRoot = new Entity();
		
		this.attachChild(contentRoot);
		
		this.scrollDetector = new SurfaceScrollDetector(this);
		this.registerSceneTouch();
	}

	@Override
	public void onBackKeyPressed() {
		// The scene graph is changed on the update thread, where the engine itself walks it.
		engine.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				contentRoot.detachChildren();
				contentRoot.detachSelf();
				LevelListScene.this.detachChildren();
			}
		});
		// Restores the full 2880 × 1620 view before handing control back to the menu.
		camera.set(0, 0, 2880, 1620);
		// Drops the touch areas and the scene listener, so no later tap or scroll reaches this
		// scene.
		this.clearTouchAreas();
		this.setOnSceneTouchListener(null);
		SceneManager.getInstance().returnToMenu(engine);
	}
	
	@Override
	public void disposeScene() {
	}

	@Override
	public SceneType getSceneType() {
		return SceneType.SCENE_CREATE;
	}
	
	public boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // Returns false when there is no active network, when getActiveNetworkInfo returns null,
	    // or when the network is not connected.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	
	@Override
	public boolean onSceneTouchEvent(Scene pScene, TouchEvent pSceneTouchEvent) {
		this.scrollDetector.onTouchEvent(pSceneTouchEvent);
		// Every scene touch is consumed after feeding the scroll detector.
		return true;
	}

	
	@Override
	public void onScroll(ScrollDetector pScrollDetector, int pPointerID, float pDistanceX, float pDistanceY) {
		// Any movement cancels a pending row tap.
		pressed = false;
		// Content moves by 2.5 times the finger distance, and the bar by the distance divided by
		// 2.5. For example, with the content at Y 100, a 50-pixel drag would give -25, so the
		// content clamps at 0 and the bar at 1620.
		if ( pDistanceY >= 0 ) {
			if (contentRoot.getY()-pDistanceY*2.5f >= 0) {
				contentRoot.setPosition(contentRoot.getX(), contentRoot.getY()-pDistanceY*2.5f);
				scrollBar.setPosition(scrollBar.getX(), scrollBar.getY()+(pDistanceY/2.5f));

			} else {
				contentRoot.setPosition(contentRoot.getX(), 0);
				scrollBar.setPosition(scrollBar.getX(), 1620);

			}
		}

		if ( pDistanceY <= 0 ) {

			// The upper limit is max(0, contentHeight − 1000). For example, 3 rows give 240, and
			// content of 1000 or less cannot scroll this way.
			if (contentRoot.getY()-pDistanceY*2.5f <= Math.max(0, contentHeight-1000)) {
				contentRoot.setPosition(contentRoot.getX(), contentRoot.getY()-pDistanceY*2.5f);
				if (scrollBar.getY()+pDistanceY >= 0) {
					scrollBar.setPosition(scrollBar.getX(), scrollBar.getY()+(pDistanceY/2.5f));
				} else {
					// Keeps the bar from going below 0.
					scrollBar.setPosition(scrollBar.getX(), 0);
				}

			} else {
				contentRoot.setPosition(contentRoot.getX(), Math.max(0, contentHeight-1000));
				scrollBar.setPosition(scrollBar.getX(), 0);

			}
		}
	}

	@Override
	public void onScrollFinished(ScrollDetector pScrollDetector, int pPointerID, float pDistanceX,
			float pDistanceY) {
		// Ending a scroll also clears the flag, so the lift that finishes a drag opens nothing.
		this.pressed = false;
		
	}

	@Override
	public void onScrollStarted(ScrollDetector pScrollDetector, int pPointerID, float pDistanceX,
			float pDistanceY) {
		// A scroll start cancels any touch-down already recorded on a row.
		pressed = false;
		
	}
	
	

}
