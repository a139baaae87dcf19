/*
 * Shows one maker's levels as a list that scrolls vertically. The constructor copies the level
 * names and builds, inside contentRoot, a header with the maker's name and one touchable sprite
 * per level; for each level it also asks the server for a statistic when a connection exists.
 * Score stars are added later, one row per call to addScoreRow, placed by that method's own
 * counter. Drags reach a SurfaceScrollDetector through the scene touch listener, which moves
 * contentRoot and a red scroll bar. A tap on a level saves its maker and name to default
 * preferences and asks the server to download it, while the shared pressed flag keeps drags from
 * counting as taps.
 */
package it.melmerel.stickmangolostcolors.scene;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.Toast;

import it.melmerel.stickmangolostcolors.GameActivity;
import it.melmerel.stickmangolostcolors.common.BaseScene;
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
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.input.touch.TouchEvent;
import org.andengine.input.touch.detector.ScrollDetector;
import org.andengine.input.touch.detector.SurfaceScrollDetector;
import org.andengine.util.adt.color.Color;

public class ScoreboardScene extends BaseScene implements IOnSceneTouchListener, ScrollDetector.IScrollDetectorListener
{
	private String makerUsername;
	private List<String> levelFiles;
	/**
	 * Number of star rows added so far; addScoreRow uses it to place the next row.
	 */
	private int rowCount;
	
	/**
	 * Set by each constructor call, so getInstance returns the most recently built scoreboard, or
	 * null before any has been built.
	 */
	private static ScoreboardScene instance;
	
	private IEntity contentRoot;
	private Rectangle scrollBar;
	
	/**
	 * Starts at 250 and grows by 400 per level; it sets both the scroll limit and the scroll bar
	 * height.
	 */
	private float contentHeight;
	/**
	 * A touch down on a level sets this and every scroll callback clears it, so a release opens a
	 * level only when no drag happened in between.
	 */
	private boolean pressed;
	
	private SurfaceScrollDetector scrollDetector;
	
	public ScoreboardScene(List<String> pLevels, String pMaker)
	{
		instance = this;
		
		// The names go into a new list, so later changes to the caller's list do not alter the
		// rows shown here.
		levelFiles = new ArrayList<String>();
		for(String s : pLevels)
		{
			levelFiles.add(s);
		}
		makerUsername = pMaker;
		rowCount = 0;
		buildLevelList();
	}
	
	public static ScoreboardScene getInstance()
	{
		return instance;
	}
	
	private void buildLevelList()
	{
		contentHeight = 250;
		int row = 0;
		Sprite item;
		Text text;
		
		// Add headline maker name, draw level list
		item = new Sprite(camera.getCenterX(), 1470, gameContext.headerRegion, vertexBufferObjectManager);
		text = new Text(item.getX(), item.getY()-50, gameContext.font, makerUsername, vertexBufferObjectManager);
		text.setScale(2);
		text.setColor(Color.WHITE);
		item.setScaleX(2);
		contentRoot.attachChild(item);
		contentRoot.attachChild(text);
		
		for(final String levelName : levelFiles)
		{
			// Draw level list item
			item = new Sprite(camera.getCenterX(), 1370-(row*405)-200-50, gameContext.levelItemRegion, vertexBufferObjectManager)
			{
				@Override
				public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
						float pTouchAreaLocalX, float pTouchAreaLocalY) {
					if(pSceneTouchEvent.isActionDown())
					{
						pressed = true;
					}
					if(pSceneTouchEvent.isActionUp())
					{
						if(pressed)
						{
							pressed = false;
							((GameActivity)activity).showLoadingDialog();
							
							// The request runs from a one-second timer on the engine's update
							// thread, after the loading dialog is shown; the handler unregisters
							// itself first so it fires only once.
							engine.registerUpdateHandler(new TimerHandler(1.0f, new ITimerCallback(){

								@Override
								public void onTimePassed(TimerHandler pTimerHandler) {
									engine.unregisterUpdateHandler(pTimerHandler);
									if(isNetworkAvailable())
									{
										SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
										editor.putString("makerusername", makerUsername);
										editor.putString("levelname", levelName);
										// apply() updates the in-memory preferences at once and
										// writes to disk in the background, so later reads in this
										// process see both values.
										editor.apply();
										ServerApi.getInstance().downloadLevel(makerUsername, levelName);
									}
									else
									{
										((GameActivity)activity).dismissLoadingDialog();
										// Toast must be shown from the UI thread, so the message
										// is posted there after the dialog is dismissed.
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
					}
					return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX,
							pTouchAreaLocalY);
				}
				
			};
			
			// Strip the .lvl extension for display
			String nameNoExtension;
			// For example "castle.lvl" becomes "castle"; names without the suffix are shown
			// unchanged.
			if(levelName.endsWith(".lvl"))
			{
				nameNoExtension = levelName.substring(0, levelName.length()-4);
			}
			else
			{
				nameNoExtension = levelName;
			}
			
			
			text = new Text(item.getX(), item.getY(), gameContext.font, nameNoExtension, vertexBufferObjectManager);
			
			text.setScale(2);
			text.setColor(Color.WHITE);
			item.setScale(2);
			contentRoot.attachChild(item);
			row++;
			// Each level adds 400, so three levels bring contentHeight to 1450.
			contentHeight+=400;
			
			registerTouchArea(item);
			
			contentRoot.attachChild(text);
			
			// One statistic request is sent per level; with no connection a toast is queued for
			// each level instead.
			if(isNetworkAvailable())
			{
				ServerApi.getInstance().fetchLevelStatistic(makerUsername, levelName);
			}
			else
			{
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(activity, "Check Internet connection", Toast.LENGTH_LONG).show();
					}
				});
			}
		}
		
		// Add scroll bar
		float heightRatio = (contentHeight + 1620)/ 1620;
		float barHeight = 1620/heightRatio;

		// The bar sits at the right edge of the 2880-wide view, starting at Y 1620, and is
		// attached to the scene rather than contentRoot so it does not move with the list.
		scrollBar = new Rectangle(2880-20, 1620, 20, barHeight, vertexBufferObjectManager);
		scrollBar.setColor(1,0,0);
		attachChild(scrollBar);
	}
	
	private void registerSceneTouch()
	{
		setOnSceneTouchListener(this);
	}
	
	@Override
	public void init() {
		
		Sprite backgroundSprite = new Sprite(camera.getCenterX(), camera.getCenterY(), gameContext.backgroundRegion, vertexBufferObjectManager);
		backgroundSprite.setScale(4);
		setBackground(new SpriteBackground(backgroundSprite));
		pressed = false;
		contentRoot = new Entity();
		attachChild(contentRoot);
		
		scrollDetector = new SurfaceScrollDetector(this);
		
		registerSceneTouch();
	}
	
	/**
	 * Adds five stars for the next row, in the same order as the level list. Star i is filled
	 * (tile 0) when i < pScore, so 2.5 fills three. Rows are 405 apart like the items.
	 */
	public void addScoreRow(float pScore)
	{
		AnimatedSprite star;
		for(int i = 0; i < 5; i++)
		{
			// Stars are 105 apart, starting 505 right of center, and 95 below the matching item:
			// row 0 stars sit at Y 1025 and the item at 1120.
			star = new AnimatedSprite(camera.getCenterX()+400+(i+1)*105, 1370.0f-rowCount*405-200-145, gameContext.starRegion, vertexBufferObjectManager);
			if(i<pScore)
			{
				star.setCurrentTileIndex(0);
			}
			else
			{
				star.setCurrentTileIndex(1);
			}
			star.setScale(0.9f);
			contentRoot.attachChild(star);
		}
		rowCount++;
	}

	@Override
	public void onBackKeyPressed() {
		
		// With a connection this only requests the user list and tears nothing down; without one
		// it detaches the entities on the update thread, resets the camera, drops touch input and
		// returns to the menu.
		if(isNetworkAvailable())
		{
			ServerApi.getInstance().fetchUserList(makerUsername);
		}
		else
		{
			engine.runOnUpdateThread(new Runnable(){
	
				@Override
				public void run() {
					contentRoot.detachChildren();
					contentRoot.detachSelf();
					detachChildren();
					
				}});
			
			camera.set(0, 0, 2880, 1620); // Reset camera.
			
			clearTouchAreas();
			setOnSceneTouchListener(null);
			
			// Return to the menu
			SceneManager.getInstance().returnToMenu(engine);
		}	
	}

	@Override
	public it.melmerel.stickmangolostcolors.manager.SceneManager.SceneType getSceneType() {
		return SceneType.SCENE_CREATE;
	}

	@Override
	public void disposeScene() {
		
	}
	
	public boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // Both checks are needed because getActiveNetworkInfo returns null when no network is
	    // active.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	@Override
	public boolean onSceneTouchEvent(Scene pScene, TouchEvent pSceneTouchEvent)
	{
		// Every scene touch goes to the detector and is reported as handled.
		scrollDetector.onTouchEvent(pSceneTouchEvent);
		return true;
	}

	@Override
	public void onScroll(ScrollDetector pScollDetector, int pPointerID,
			float pDistanceX, float pDistanceY) {
		pressed = false;
		// A positive distance lowers contentRoot's Y by 2.5 times the drag while the bar moves by
		// the raw distance in the other direction; once Y would drop below 0, both return to their
		// start values, Y 0 and bar Y 1620.
		if(pDistanceY >= 0)
		{
			if(contentRoot.getY() - pDistanceY*2.5f >= 0)
			{
				contentRoot.setPosition(contentRoot.getX(),contentRoot.getY() - pDistanceY*2.5f);
				scrollBar.setPosition(scrollBar.getX(), scrollBar.getY() + pDistanceY);
			}
			else
			{
				contentRoot.setPosition(contentRoot.getX(), 0);
				scrollBar.setPosition(scrollBar.getX(), 1620);
			}
		}
		// A negative distance raises Y up to max(0, contentHeight - 1000), which is 450 with three
		// levels; the bar never goes below Y 0 and is set to 0 when the limit is hit.
		if(pDistanceY <= 0)
		{
			if(contentRoot.getY() - pDistanceY*2.5f <= Math.max(0, contentHeight-1000))
			{
				contentRoot.setPosition(contentRoot.getX(),contentRoot.getY() - pDistanceY*2.5f);
				if(scrollBar.getY() + pDistanceY >= 0)
				{
					scrollBar.setPosition(scrollBar.getX(), scrollBar.getY() + pDistanceY);
				}
				else
				{
					scrollBar.setPosition(scrollBar.getX(), 0);
				}
			}
			else
			{
				contentRoot.setPosition(contentRoot.getX(), Math.max(0, contentHeight-1000));
				scrollBar.setPosition(scrollBar.getX(), 0);
			}
		}
	}

	@Override
	public void onScrollFinished(ScrollDetector pScollDetector, int pPointerID,
			float pDistanceX, float pDistanceY) {
		
		pressed = false;
	}

	@Override
	public void onScrollStarted(ScrollDetector pScollDetector, int pPointerID,
			float pDistanceX, float pDistanceY) {
		
		pressed = false;
	}

}
