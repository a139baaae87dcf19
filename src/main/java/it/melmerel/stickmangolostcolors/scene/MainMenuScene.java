/*
 * Builds and runs the game's main menu scene. init loads menu resources, starts looping menu
 * music, fixes a 2880x1620 camera, and then attaches the background sprites, a four-item MenuScene
 * child, the lives and coin displays, and touch sprites that lead to other scenes. The "logged"
 * flag in the default SharedPreferences decides whether the fourth item is login or upload, and
 * whether a username and logout button are shown. A countdown text, refreshed every frame, adds
 * lives from a stored timestamp every five minutes. Each exit from the menu pauses and rewinds the
 * menu music before calling SceneManager or starting an activity.
 */
package it.melmerel.stickmangolostcolors.scene;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.Toast;

import it.melmerel.stickmangolostcolors.GameActivity;
import it.melmerel.stickmangolostcolors.LoginActivity;
import it.melmerel.stickmangolostcolors.common.BaseScene;
import it.melmerel.stickmangolostcolors.utils.LivesManager;
import it.melmerel.stickmangolostcolors.utils.SessionTimer;
import it.melmerel.stickmangolostcolors.manager.SceneManager;
import it.melmerel.stickmangolostcolors.network.ServerApi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.andengine.engine.camera.Camera;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.scene.menu.MenuScene;
import org.andengine.entity.scene.menu.item.IMenuItem;
import org.andengine.entity.scene.menu.item.SpriteMenuItem;
import org.andengine.entity.scene.menu.item.decorator.ScaleMenuItemDecorator;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.util.GLState;
import org.andengine.util.adt.color.Color;

/**
 * Acts as the click listener of its own MenuScene, so item clicks come back to onMenuItemClicked
 * and are dispatched by item ID.
 */
public class MainMenuScene extends BaseScene implements MenuScene.IOnMenuItemClickListener
{
    /**
     * Child scene holding the menu items; it is created in initMenu and detached in disposeScene.
     */
    private MenuScene menuScene;
    /**
     * These final fields with constant initializers are compile-time constants, which is what lets
     * the switch in onMenuItemClicked use them as case labels.
     */
    private final int playItemId = 0;
    private final int loginItemId = 1;
    private final int optionsItemId = 2;
    private final int helpItemId = 3;
    /**
     * Shares the fourth menu slot with loginItemId: only one of the two items is ever created,
     * depending on the "logged" preference.
     */
    private final int uploadItemId = 4;
    /**
     * Kept as a field so that disposeScene can unregister its touch area.
     */
    private Sprite shopButton;
    private Sprite logoutButton;

    /**
     * Set on ACTION_DOWN over the button and checked on ACTION_UP, so an action fires only after a
     * down and an up both land on that sprite; init resets them.
     */
    private boolean shopPressed;
    private boolean logoutPressed;

    private Text coinText;

    /**
     * Both backdrop sprites sit at 1440,810, the centre of the 2880x1620 camera set in init, and
     * are scaled by 4; bgSprite is attached second, so it draws over trackSprite.
     */
    private void addDecorations()
    {
        Sprite trackSprite = new Sprite(1440, 810, gameContext.trackRegion, vertexBufferObjectManager)
        {
            @Override
            protected void preDraw(GLState pGLState, Camera pCamera)
            {
                super.preDraw(pGLState, pCamera);
                // Turns on GL dithering just before this sprite is drawn.
                pGLState.enableDither();
            }
        };
        trackSprite.setScale(4);
        MainMenuScene.this.attachChild(trackSprite);

        Sprite bgSprite = new Sprite(1440, 810, gameContext.bg, vertexBufferObjectManager)
        {
            @Override
            protected void preDraw(GLState pGLState, Camera pCamera)
            {
                super.preDraw(pGLState, pCamera);
                pGLState.enableDither();
            }
        };
        bgSprite.setScale(4);
        MainMenuScene.this.attachChild(bgSprite);

        // init sets the camera before calling this method, so the x position here is 2880 - 330 =
        // 2550.
        Sprite lifeSprite = new Sprite(camera.getWidth() - 330, 200, gameContext.lifeRegion, vertexBufferObjectManager)
        {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY)
            {
                // Unlike the shop and logout buttons, this sprite acts on the down event alone,
                // with no pressed flag.
                if(pSceneTouchEvent.isActionDown())
                {
                    if(gameContext.menuMusic != null)
                        if(!gameContext.menuMusic.isReleased())
                        {
                            gameContext.menuMusic.pause();
                            gameContext.menuMusic.seekTo(0);
                        }

                    SceneManager.getInstance().showEditedLevels();
                }
                return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
            }
        };
        lifeSprite.setScale(2);
        MainMenuScene.this.attachChild(lifeSprite);
        // Without registration the engine never routes touches to this sprite's onAreaTouched.
        registerTouchArea(lifeSprite);
    }

    private void initMenu()
    {
        // Android views may only be changed on the UI thread, so hiding the ad is posted there
        // rather than done on the engine thread.
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                ((GameActivity)activity).hideAdView();
            }
        });
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        final boolean logged = prefs.getBoolean("logged", false);
        if (logged)
        {
            String username = prefs.getString("username", "");
            // With the camera centre X at 1440, the username is placed at x = 1500, y = 1570.
            Text usernameText = new Text(camera.getCenterX() + 60, 1570, gameContext.font, username, vertexBufferObjectManager);
            usernameText.setScale(2);
            usernameText.setColor(Color.RED);
            MainMenuScene.this.attachChild(usernameText);

            logoutButton = new Sprite(usernameText.getX(), usernameText.getY() - 100, gameContext.logoutRegion, vertexBufferObjectManager)
            {
                @Override
                public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY)
                {
                    if (pSceneTouchEvent.isActionDown())
                    {
                        logoutPressed = true;
                    }

                    if (pSceneTouchEvent.isActionUp())
                    {
                        if (logoutPressed)
                        {
                            logoutPressed = false;

                            // Logging out blanks the stored username and clears "logged"; apply
                            // writes them asynchronously before SceneManager.returnToMenu is asked
                            // to switch scenes.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("username", "");
                            editor.putBoolean("logged", false);
                            editor.apply();

                            if (gameContext.menuMusic != null)
                                if (!gameContext.menuMusic.isReleased())
                                {
                                    gameContext.menuMusic.pause();
                                    gameContext.menuMusic.seekTo(0);
                                }

                            SceneManager.getInstance().returnToMenu(engine);
                        }
                    }

                    // Always consumes the touch, whether or not a logout happened.
                    return true;
                }
            };
            logoutButton.setScale(1.5f);

            registerTouchArea(logoutButton);
            MainMenuScene.this.attachChild(logoutButton);
        }

        menuScene = new MenuScene(camera);
        menuScene.setPosition(720, 0);
        IMenuItem playItem = new ScaleMenuItemDecorator(new SpriteMenuItem(playItemId, gameContext.playRegion,
                vertexBufferObjectManager), 2.4f, 2);
        // When logged in, this slot becomes the upload item with upload ID and region; otherwise
        // it is the login item.
        IMenuItem loginItem = new ScaleMenuItemDecorator(new SpriteMenuItem(logged ? uploadItemId : loginItemId,
                logged ? gameContext.uploadRegion : gameContext.loginRegion,
                vertexBufferObjectManager), 2.4f, 2);
        IMenuItem optionItem = new ScaleMenuItemDecorator(new SpriteMenuItem(optionsItemId, gameContext.optionsRegion,
                vertexBufferObjectManager), 2.4f, 2);
        IMenuItem helpItem = new ScaleMenuItemDecorator(new SpriteMenuItem(helpItemId, gameContext.helpRegion,
                vertexBufferObjectManager), 3.6f, 3);

        // buildAnimations lays the items out in this add order (play, options, help, login), so
        // the offsets applied afterwards assume this order.
        menuScene.addMenuItem(playItem);
        menuScene.addMenuItem(optionItem);
        menuScene.addMenuItem(helpItem);
        menuScene.addMenuItem(loginItem);

        this.menuScene.buildAnimations();

        // With the menu background disabled, the parent scene's sprites stay visible behind the
        // items.
        menuScene.setBackgroundEnabled(false);
        // These offsets run after buildAnimations so they are not overwritten by its layout; every
        // item moves +80 in x, and in y play moves +300, options +120, help -120 and login -300.
        playItem.setPosition(playItem.getX() + 80, playItem.getY() + 300);
        optionItem.setPosition(optionItem.getX() + 80, optionItem.getY() + 120);
        helpItem.setPosition(helpItem.getX() + 80, helpItem.getY() - 120);
        loginItem.setPosition(loginItem.getX() + 80, loginItem.getY() - 300);

        menuScene.setOnMenuItemClickListener(this);
        MainMenuScene.this.setChildScene(menuScene);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean rated = sharedPrefs.getBoolean("rated", false);
        // The rating prompt comes up every time the menu is built until the "rated" preference is
        // true.
        if (!rated)
        {
            ((GameActivity) activity).promptForRating();
        }
    }

    @Override
    public void init()
    {
        // Must run before any gameContext region is used below.
        gameContext.loadMenuResources();
        logoutPressed = false;

        // Music is started only when it is not already playing, so coming back to the menu while
        // it plays does not restart it.
        if (gameContext.menuMusic != null)
            if (!gameContext.menuMusic.isReleased())
                if (!gameContext.menuMusic.isPlaying())
                {
                    gameContext.menuMusic.play();
                    gameContext.menuMusic.setLooping(true);
                }

        shopPressed = false;
        camera.set(0.0F, 0.0F, 2880.0F, 1620.0F);
        addDecorations();
        initMenu();


        final SessionTimer sessionTimer = new SessionTimer();
        long lastLive = sessionTimer.getTimestamp(activity);

        // Countdown to the next restored life, shown only while a timestamp is stored
        if (lastLive != 0)
        {
            final Sprite liveSprite = new Sprite(370, 1500, gameContext.liveTimerRegion, vertexBufferObjectManager);
            // Remaining time until the next life; for example, a timestamp stored 60000 ms ago
            // gives 300000 - 60000 = 240000, shown as "04:00".
            long dt = System.currentTimeMillis() - lastLive;
            final long countdown = 300000;
            dt = countdown - dt;
            final SimpleDateFormat format = new SimpleDateFormat("mm:ss");
            // Formatting in UTC makes a Date built from a millisecond span render as plain
            // minutes:seconds, without any local time-zone offset.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String formattedTime = format.format(new Date(dt)).toString();
            // The 100 passed here is the text's character capacity, which later setText calls may
            // not exceed.
            final Text timerText = new Text(370, 1500, gameContext.font, formattedTime, 100, vertexBufferObjectManager)
            {
                @Override
                protected void onManagedUpdate(float pSecondsElapsed)
                {
                    // While lives are below 5, the timer and its icon are shown; at 5 or more, the
                    // stored timestamp is cleared and both are hidden.
                    if (LivesManager.getInstance(activity).getLives(0) < 5)
                    {
                        this.setVisible(true);
                        if (liveSprite != null)
                            liveSprite.setVisible(true);
                    } else
                    {
                        sessionTimer.clearTimestamp(activity);
                        if (liveSprite != null)
                            liveSprite.setVisible(false);
                        this.setVisible(false);
                    }

                    // Counts whole five-minute periods since the stored timestamp; for example,
                    // 660000 ms elapsed gives 2, so the timestamp is saved again and addLife runs
                    // twice.
                    long periods = (System.currentTimeMillis() - sessionTimer.getTimestamp(activity)) / countdown;
                    if(periods > 0)
                    {
                        long lastLive = sessionTimer.getTimestamp(activity);
                        // A cleared timestamp (0 or less) restores nothing, even though periods is
                        // huge in that case.
                        if(lastLive > 0)
                        {
                            sessionTimer.saveTimestamp(activity);
                            for(int i = 0; i < periods; i++)
                            {
                                LivesManager.getInstance(activity).addLife(0);
                            }
                        }
                    }

                    // Time left in the current period; for example, 420000 ms since the timestamp
                    // leaves 420000 % 300000 = 120000, then 300000 - 120000 = 180000, shown as
                    // "03:00".
                    long dt = System.currentTimeMillis() - sessionTimer.getTimestamp(activity);
                    dt %= countdown;
                    dt = countdown - dt;
                    SimpleDateFormat format = new SimpleDateFormat("mm:ss");
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String formattedText = format.format(new Date(dt)).toString();

                    this.setText(formattedText);

                    super.onManagedUpdate(pSecondsElapsed);
                }
            };
            timerText.setScale(2);
            liveSprite.setScale(2);

            MainMenuScene.this.attachChild(liveSprite);
            MainMenuScene.this.attachChild(timerText);
        }

        // The capacity of 3 characters limits how many digits of the life count can be shown; the
        // text is refreshed from LivesManager every frame.
        final Text livesText = new Text(100, 1500, gameContext.font, LivesManager.getInstance(activity).getLives(0) + "", 3, vertexBufferObjectManager)
        {
            @Override
            protected void onManagedUpdate(float pSecondsElapsed)
            {
                this.setText(LivesManager.getInstance(activity).getLives(0) + "");
                super.onManagedUpdate(pSecondsElapsed);
            }
        };
        Sprite livesIcon = new Sprite(100, 1500, gameContext.livesRegion, vertexBufferObjectManager);
        livesIcon.setScale(2);
        MainMenuScene.this.attachChild(livesIcon);
        livesText.setScale(2);
        MainMenuScene.this.attachChild(livesText);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        long coins = sharedPrefs.getLong("coin", 0);

        // Despite the field name, a completed tap on this sprite opens SceneManager.showSettings.
        shopButton = new Sprite(2350, 1500, gameContext.shopRegion, vertexBufferObjectManager)
        {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY)
            {
                if (pSceneTouchEvent.isActionDown())
                {
                    shopPressed = true;
                }

                if (pSceneTouchEvent.isActionUp())
                {
                    if (shopPressed)
                    {
                        shopPressed = false;

                        if (gameContext.menuMusic != null)
                            if (!gameContext.menuMusic.isReleased())
                            {
                                gameContext.menuMusic.pause();
                                gameContext.menuMusic.seekTo(0);
                            }

                        SceneManager.getInstance().showSettings();
                    }
                }

                return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
            }
        };

        MainMenuScene.this.attachChild(shopButton);
        registerTouchArea(shopButton);

        // The ten-character initial string sets the text's capacity, which the formatting below
        // stays within.
        coinText = new Text(2650, 1500, gameContext.font, "0123456789", vertexBufferObjectManager);

        // Values below 10000 are shown as they are (9999). Up to 9999999 they show thousands, e.g.
        // 12345 gives "12K". From 10000000000 on, the text is "+10M". Everything in between shows
        // millions, e.g. 9999999999 gives "9999M".
        if (coins < 10000)
            coinText.setText(coins + "");
        else if (coins < 10000000)
            coinText.setText((coins / 1000) + "K");
        else if (coins >= 10000000000L)
            coinText.setText("+10M");
        else coinText.setText((coins / 1000000) + "M");

        coinText.setScale(2);
        MainMenuScene.this.attachChild(coinText);
    }

    @Override
    public void onBackKeyPressed()
    {
        // Back from the main menu pauses the music, unloads menu, game and audio resources, and
        // then ends the process with System.exit.
        if (gameContext.menuMusic != null)
            if (!gameContext.menuMusic.isReleased())
            {
                gameContext.menuMusic.pause();
                gameContext.menuMusic.seekTo(0);
            }

        gameContext.unloadMenuResources();
        gameContext.unloadGameResources();
        gameContext.unloadAudio();
        System.exit(0);
    }

    @Override
    public SceneManager.SceneType getSceneType()
    {
        return SceneManager.SceneType.SCENE_MENU;
    }

    @Override
    public void disposeScene()
    {
        // Detaching is posted to the update thread so the scene graph is not changed while the
        // engine is updating or drawing it.
        engine.runOnUpdateThread(new Runnable()
        {
            @Override
            public void run()
            {
                menuScene.detachChildren();
                menuScene.detachSelf();
                unregisterTouchArea(shopButton);

                MainMenuScene.this.detachChildren();
                MainMenuScene.this.detachSelf();
            }
        });
    }

    /**
     * Returns true only when an active network exists and reports itself connected; the upload
     * item checks this before contacting the server.
     */
    public boolean isNetworkConnected()
    {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected())
        {
            return true;
        }
        return false;
    }

    @Override
    public boolean onMenuItemClicked(final MenuScene pMenuScene, IMenuItem pMenuItem, float pMenuItemLocalX, float pMenuItemLocalY)
    {
        // Each known item pauses and rewinds the menu music first, then leaves for its destination
        // and returns true.
        switch (pMenuItem.getID())
        {
            case playItemId:
                if (gameContext.menuMusic != null)
                    if (!gameContext.menuMusic.isReleased())
                    {
                        gameContext.menuMusic.pause();
                        gameContext.menuMusic.seekTo(0);
                    }

                SceneManager.getInstance().showLevelSelect();
                return true;
            // Only present when not logged in; it opens LoginActivity on top of the game activity.
            case loginItemId:
                if (gameContext.menuMusic != null)
                    if (!gameContext.menuMusic.isReleased())
                    {
                        gameContext.menuMusic.pause();
                        gameContext.menuMusic.seekTo(0);
                    }

                activity.startActivity(new Intent(activity, LoginActivity.class));
                return true;
            // The options item leads to showMyLevels, and the help item to showCredits.
            case optionsItemId:
                if (gameContext.menuMusic != null)
                    if (!gameContext.menuMusic.isReleased())
                    {
                        gameContext.menuMusic.pause();
                        gameContext.menuMusic.seekTo(0);
                    }

                SceneManager.getInstance().showMyLevels();
                return true;
            case helpItemId:
                if (gameContext.menuMusic != null)
                    if (!gameContext.menuMusic.isReleased())
                    {
                        gameContext.menuMusic.pause();
                        gameContext.menuMusic.seekTo(0);
                    }

                SceneManager.getInstance().showCredits();
                return true;
            // The upload item shows a loading dialog and then defers the network check to a
            // one-second engine timer.
            case uploadItemId:
            {
                if (gameContext.menuMusic != null)
                    if (!gameContext.menuMusic.isReleased())
                    {
                        gameContext.menuMusic.pause();
                        gameContext.menuMusic.seekTo(0);
                    }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                // Read before the timer is registered and declared final so the anonymous callback
                // can capture it.
                final String username = prefs.getString("username", "");

                ((GameActivity)activity).showLoadingDialog();
                engine.registerUpdateHandler(new TimerHandler(1f, new ITimerCallback()
                {
                    @Override
                    public void onTimePassed(TimerHandler pTimerHandler)
                    {
                        // The handler unregisters itself, so the callback runs only once.
                        engine.unregisterUpdateHandler(pTimerHandler);
                        if (isNetworkConnected())
                        {
                            ServerApi.getInstance().fetchUserList(username);
                        }
                        else
                        {
                            ((GameActivity)activity).dismissLoadingDialog();
                            // A Toast must be shown on the UI thread, while this callback runs on
                            // the engine's update thread.
                            activity.runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    Toast.makeText(activity, "Check Internet connection", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }));
            }
                return true;
            default:
                // IDs not handled above are reported as not consumed.
                return false;
        }
    }
}
