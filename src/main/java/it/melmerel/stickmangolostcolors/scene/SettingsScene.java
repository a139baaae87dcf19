/*
 * Shows a shop of four buyable items and six placeholders in a three-column grid that scrolls
 * vertically. Five parallel lists are filled in init before buildItems runs; index i of each
 * describes item i by its price key, default price, texture, equip key and equip value. Default
 * shared preferences hold the state: a price key set to -1 marks a bought item, each equip key
 * holds the value of the item equipped under it, and "coin" holds the balance. Tapping an item
 * buys it when coins suffice, and tapping its equip sprite toggles equipping for bought items.
 * Scrolling moves itemContainer and a red bar by the same rules as the scoreboard.
 */
package it.melmerel.stickmangolostcolors.scene;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.melmerel.stickmangolostcolors.GameActivity;
import it.melmerel.stickmangolostcolors.R;
import it.melmerel.stickmangolostcolors.common.BaseScene;
import it.melmerel.stickmangolostcolors.manager.SceneManager;
import it.melmerel.stickmangolostcolors.manager.SceneManager.SceneType;

import java.util.ArrayList;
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
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.util.adt.color.Color;

public class SettingsScene extends BaseScene implements IOnSceneTouchListener, ScrollDetector.IScrollDetectorListener
{

	/**
	 * Set on touch down over an item or equip sprite and cleared on release; scrolling does not
	 * clear it here.
	 */
	private boolean touchHeld;
	private IEntity itemContainer;
	/**
	 * Indices of bought items, taken from the stored prices at build time and from purchases made
	 * in this scene.
	 */
	private List<Integer> purchasedIndices;
	private List<Long> prices;
	private List<String> priceKeys;
	private List<ITextureRegion> itemTextures;
	private List<String> ownedKeys;
	/**
	 * Items that share an equip key store different values: 0 and 1 store 1 and 2 under "bullet",
	 * and 2 and 3 store 1 and 2 under "player", so only one item of each pair can be equipped.
	 */
	private List<Integer> ownedValues;
	/** Each item's equip sprite, filled in the same order by buildItems. */
	private List<Sprite> ownedLocks;
	private Rectangle scrollBar;
	
	private int contentHeight;
	
	private SurfaceScrollDetector scrollDetector;
	
	private Sprite coinIcon;
	private Text coinText;
	/**
	 * Read once in init for the header; purchases read the balance from preferences again instead
	 * of using this field.
	 */
	long coins;
	
	/**
	 * Scans purchasedIndices one by one; an empty list gives false.
	 */
	private boolean isPurchased(int i)
	{
		if(purchasedIndices.size() > 0)
		{
			for(Integer ix : purchasedIndices)
			{
				if(ix.intValue() == i)
					return true;
			}
		}
		return false;
	}
	
	private void registerSceneTouch()
	{
		setOnSceneTouchListener(this);
	}
	
	private void initOwnedValues()
	{
		ownedValues.add(1);
		ownedValues.add(2);
		ownedValues.add(1);
		ownedValues.add(2);
	}
	
	private void initPriceKeys()
	{
		priceKeys.add("fireball");
		priceKeys.add("spell");
		priceKeys.add("beltplayer");
		priceKeys.add("faceplayer");
	}

	private void initPrices()
	{
		prices.add(20l);
		prices.add(80l);
		prices.add(300l);
		prices.add(350l);
	}
	
	private void initTextures()
	{
		itemTextures.add(gameContext.fireballRegion);
		itemTextures.add(gameContext.spellRegion);
		itemTextures.add(gameContext.beltPlayerRegion);
		itemTextures.add(gameContext.facePlayerRegion);
	}
	
	private void initOwnedKeys()
	{
		ownedKeys.add("bullet");
		ownedKeys.add("bullet");
		ownedKeys.add("player");
		ownedKeys.add("player");
	}
	
	private void buildItems()
	{
		int column = 0;
		int row = 0;
		long currentPrice;
		Sprite item, unlock;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
		
		// A missing key falls back to the default price, so an item counts as bought only after a
		// purchase has stored -1.
		for(int i = 0; i < priceKeys.size(); i++)
		{
			// A stored price of -1 marks the item as bought
			currentPrice = prefs.getLong(priceKeys.get(i), prices.get(i));
			
			// Add price text
			final Text priceText = new Text((822*column)+411+(411/2f), 1620-(row*540)-200-50, gameContext.font, "0123456789", vertexBufferObjectManager);
			priceText.setText(currentPrice != -1l ? currentPrice + "" : activity.getString(R.string.buyed));
			
			if(currentPrice == -1)
			{
				purchasedIndices.add(i);
			}
			
			priceText.setScale(2);
			priceText.setColor(Color.WHITE);
			
			// These final copies let the anonymous touch handlers read this iteration's index,
			// price and preferences.
			final int currentIndex = i;
			final long price = currentPrice;
			final SharedPreferences preferences = prefs;
			// Both names refer to one equip sprite, drawn 200 below the price; the final name is
			// captured by the item's handler.
			final Sprite ownedLock = unlock = new Sprite((822*column)+411+(411/2f), 1620-(row*540)-200-50-200, gameContext.equipRegion, vertexBufferObjectManager) {

				@Override
				public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
						float pTouchAreaLocalX, float pTouchAreaLocalY) {
					if(pSceneTouchEvent.isActionDown())
					{
						touchHeld = true;
					}
					if(pSceneTouchEvent.isActionUp())
					{
						if(touchHeld)
						{
							touchHeld = false;
							
							// A dim, bought item gets equipped: its value is stored under its
							// equip key and showSettings is called. A bright one is unequipped by
							// storing 0, and items not yet bought ignore the tap.
							if(getAlpha() < 1.0f && isPurchased(currentIndex))
							{
								setAlpha(1);
								
								SharedPreferences.Editor editor = preferences.edit();
								editor.putLong(ownedKeys.get(currentIndex), ownedValues.get(currentIndex));
								editor.apply();
								
								SceneManager.getInstance().showSettings();
							}
							else if(isPurchased(currentIndex))
							{
								setAlpha(0.5f);
					        	SharedPreferences.Editor editor = preferences.edit();
					        	editor.putLong(ownedKeys.get(currentIndex), 0);
								editor.apply();
							}
						}
					}
					return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX,
							pTouchAreaLocalY);
				}
				
			};
			
			// The stored long is compared with the unboxed Integer, so only an exact numeric match
			// counts as equipped; any other value, including the default 0, dims the sprite.
			if(prefs.getLong(ownedKeys.get(i), 0) != ownedValues.get(i))
				unlock.setAlpha(0.5f);
			
			unlock.setScale(1.5f);
			registerTouchArea(unlock);
			ownedLocks.add(unlock);
			
			// Draw shop item
			item = new Sprite((822*column)+411+(411/2f), 1620-(row*540)-200-50, itemTextures.get(i), vertexBufferObjectManager)
			{
				@Override
				public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
						float pTouchAreaLocalX, float pTouchAreaLocalY) {
					if(pSceneTouchEvent.isActionDown())
					{
						touchHeld = true;
					}
					if(pSceneTouchEvent.isActionUp())
					{
						if(touchHeld)
						{
							touchHeld = false;
							
							// If not bought
							if(getAlpha() < 1.0f)
							{
								// The balance is read from preferences on every tap, so it
								// includes earlier purchases: with 100 coins, buying the 80-coin
								// item leaves 20 and the 350-coin item stays locked.
								long coins = preferences.getLong("coin", 0l);
								if(coins >= price) // If have sufficient gold, buy it
								{
									setAlpha(1);
									
									SharedPreferences.Editor editor = preferences.edit();
									// One editor writes the purchase marker, the new balance and
									// the equip value, and a single apply saves them together.
									editor.putLong(priceKeys.get(currentIndex), -1);
									editor.putLong("coin", coins-price);
									editor.putLong(ownedKeys.get(currentIndex), ownedValues.get(currentIndex));
									editor.apply();
									
									purchasedIndices.add(currentIndex);
									priceText.setText(activity.getString(R.string.buyed));
									coinText.setText((coins-price)+"");
									// A purchase also equips the item, so its lock is brightened
									// too, and the lock of the other item under the same key is
									// dimmed.
									ownedLock.setAlpha(1.0f);
									for(int j = 0; j < ownedLocks.size(); j++)
									{
										if(j != currentIndex && ownedKeys.get(j).equals(ownedKeys.get(currentIndex)))
											ownedLocks.get(j).setAlpha(0.5f);
									}
								}
							}
						}
					}
					return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX,
							pTouchAreaLocalY);
				}
				
			};
			
			
			registerTouchArea(item);
			
			item.setScale(6);
			// Items not yet bought are drawn half transparent; the handler checks this alpha to
			// decide whether a tap buys.
			if(currentPrice != -1)
				item.setAlpha(0.5f);
			itemContainer.attachChild(item);
			itemContainer.attachChild(unlock);
			column++;
			// After every third slot the grid moves to the next row and contentHeight grows by
			// 500.
			if(column == 3)
			{
				column = 0;
				row++;
				contentHeight+=500;
			}
			
			itemContainer.attachChild(priceText);

			// Items bought earlier stop receiving touches; items bought in this session stay
			// registered, but their full alpha makes later taps do nothing.
			if(isPurchased(i))
			{
				unregisterTouchArea(item);
			}
		}
		
		// Placeholder slots fill the grid up to ten, so with four real items six are added, half
		// transparent and without touch handlers.
		for(int i = priceKeys.size(); i < 10; i++)
		{
			item = new Sprite((822*column)+411+(411/2f), 1620-(row*540)-200-50, gameContext.comingSoonRegion, vertexBufferObjectManager);
			Text comingSoon = new Text(item.getX(), item.getY(), gameContext.font, activity.getString(R.string.coming_soon), vertexBufferObjectManager);
			comingSoon.setScale(2);
			comingSoon.setColor(Color.WHITE);
			item.setAlpha(0.5f);
			item.setScale(2);
			itemContainer.attachChild(item);
			column++;
			if(column == 3)
			{
				column = 0;
				row++;
				contentHeight+=500;
			}
			
			itemContainer.attachChild(comingSoon);
			
			unlock = new Sprite(item.getX(), item.getY()-200, gameContext.equipRegion, vertexBufferObjectManager);
			unlock.setAlpha(0.5f);
			unlock.setScale(1.5f);
			itemContainer.attachChild(unlock);
		}
		
		// Add scroll bar
		int screens = (contentHeight + 1620)/ 1620;
		float barHeight = 1620/screens;

		scrollBar = new Rectangle(2880-20, 1620, 20, barHeight, vertexBufferObjectManager);
		scrollBar.setColor(1,0,0);
		attachChild(scrollBar);
	}
	
	@Override
	public void init() {
		
		// The ad view is an Android view, so it is hidden on the UI thread.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				((GameActivity)activity).hideAdView();
			}
		});
		
		// Reset here before buildItems adds 500 for each finished row.
		contentHeight = 250;

		Sprite backgroundSprite = new Sprite(camera.getCenterX(), camera.getCenterY(), gameContext.backgroundRegion, vertexBufferObjectManager);
		backgroundSprite.setScale(4);
		setBackground(new SpriteBackground(backgroundSprite));
		itemContainer = new Entity();
		attachChild(itemContainer);
		
		purchasedIndices = new ArrayList<Integer>();
		prices = new ArrayList<Long>();
		priceKeys = new ArrayList<String>();
		itemTextures = new ArrayList<ITextureRegion>();
		ownedKeys = new ArrayList<String>();
		ownedValues = new ArrayList<Integer>();
		ownedLocks = new ArrayList<Sprite>();
		// The lists must be filled before buildItems, which reads all five by item index.
		initPriceKeys();
		initPrices();
		initTextures();
		initOwnedKeys();
		initOwnedValues();
		
		touchHeld = false;
		
		coins = PreferenceManager.getDefaultSharedPreferences(activity).getLong("coin", 0l);
		
		coinIcon = new Sprite(150, 1500, gameContext.coinRegion, vertexBufferObjectManager);
		attachChild(coinIcon);
		
		coinText = new Text(450, 1500, gameContext.font, "0123456789", vertexBufferObjectManager);
		// Balances under 10000 show in full. Below ten million they show in thousands, so 25300
		// becomes "25K". From ten million they show whole millions, so 12500000 becomes "12M", and
		// from ten billion the text is fixed at "+10M".
		if(coins < 10000)
			coinText.setText(coins+"");
		else if(coins < 10000000)
			coinText.setText(coins/1000+"K");
		else if(coins >= 10000000000l)
			coinText.setText("+10M");
		else
			coinText.setText(coins/1000000+"M");
		
		coinText.setScale(2);
		attachChild(coinText);
		
		buildItems();
		
		scrollDetector = new SurfaceScrollDetector(this);
		
		registerSceneTouch();
	}
	
	@Override
	public void onBackKeyPressed() {
		
		// Detaching is queued on the update thread; the camera, touch areas and listener are reset
		// before the menu is shown.
		engine.runOnUpdateThread(new Runnable(){

			@Override
			public void run() {
				itemContainer.detachChildren();
				itemContainer.detachSelf();
				detachChildren();
				
			}});
		
		camera.set(0, 0, 2880, 1620); // Reset camera.
		
		clearTouchAreas();
		setOnSceneTouchListener(null);
		
		// Return to the menu
		SceneManager.getInstance().returnToMenu(engine);
		
	}

	@Override
	public SceneType getSceneType() {
		return SceneType.SCENE_CREATE;
	}

	@Override
	public void disposeScene() {
	}

	@Override
	public boolean onSceneTouchEvent(Scene pScene, TouchEvent pSceneTouchEvent)
	{
		scrollDetector.onTouchEvent(pSceneTouchEvent);
		return true;
	}

	@Override
	public void onScroll(ScrollDetector pScollDetector, int pPointerID,
			float pDistanceX, float pDistanceY) {
		if(pDistanceY >= 0)
		{
			if(itemContainer.getY() - pDistanceY*2.5f >= 0)
			{
				itemContainer.setPosition(itemContainer.getX(),itemContainer.getY() - pDistanceY*2.5f);
				scrollBar.setPosition(scrollBar.getX(), scrollBar.getY() + pDistanceY);
			}
			else
			{
				itemContainer.setPosition(itemContainer.getX(), 0);
				scrollBar.setPosition(scrollBar.getX(), 1620);
			}
		}
		if(pDistanceY <= 0)
		{
			// The upper limit is contentHeight - 1000 with no floor at 0; with 1750 it is 750.
			if(itemContainer.getY() - pDistanceY*2.5f <= (contentHeight-1000))
			{
				itemContainer.setPosition(itemContainer.getX(),itemContainer.getY() - pDistanceY*2.5f);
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
				itemContainer.setPosition(itemContainer.getX(), contentHeight-1000);
				scrollBar.setPosition(scrollBar.getX(), 0);
			}
		}
	}

	@Override
	public void onScrollFinished(ScrollDetector pScollDetector, int pPointerID,
			float pDistanceX, float pDistanceY) {
		
		
	}

	@Override
	public void onScrollStarted(ScrollDetector pScollDetector, int pPointerID,
			float pDistanceX, float pDistanceY) {
		
		
	}
	
}
