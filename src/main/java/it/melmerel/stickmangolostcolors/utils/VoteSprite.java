/*
 * Rating panel: a 975x600 background sprite holding five tiled option sprites, plus a title and a
 * submit button. Tapping option n sets options 1 to n to tile 0 and the rest to tile 1, and
 * records n in selectedIndex. showIn resets the options, stops the camera chase, places everything
 * around the camera centre and registers the touch areas, so it must follow the constructor, which
 * builds the sprites. Submitting sends the rating through ServerApi only when one is chosen and a
 * network is connected, then hands control to GameScene's back-key handling.
 */
package it.melmerel.stickmangolostcolors.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import it.melmerel.stickmangolostcolors.R;
import it.melmerel.stickmangolostcolors.manager.GameContext;
import it.melmerel.stickmangolostcolors.scene.GameScene;
import it.melmerel.stickmangolostcolors.network.ServerApi;

import org.andengine.engine.camera.Camera;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.TiledSprite;
import org.andengine.entity.text.Text;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.adt.color.Color;

public class VoteSprite extends Sprite {

    private Text titleText;
    private TiledSprite option1;
    private TiledSprite option2;
    private TiledSprite option3;
    private TiledSprite option4;
    private TiledSprite option5;
    private Sprite submitButton;
    private Activity activity;
    /**
     * Holds 1 to 5 after a tap; submitVote sends nothing while it is 0.
     */
    private int selectedIndex; // 0 if no option is selected

    public VoteSprite(VertexBufferObjectManager pVertexBufferObjectManager, Activity activity) {
        super(0, 0, 975, 600, GameContext.getInstance().voteBackgroundRegion, pVertexBufferObjectManager);
        this.activity = activity;
        // Runs after activity is set because the title text reads its string through activity.
        this.createSprites(pVertexBufferObjectManager);
    }

    private void createSprites(VertexBufferObjectManager pVertexBufferObjectManager) {
        titleText = new Text(400, 500, GameContext.getInstance().font, activity.getString(R.string.vote), pVertexBufferObjectManager);
        option1 = new TiledSprite(125, 150, GameContext.getInstance().voteOptionRegion, pVertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                if(pSceneTouchEvent.isActionUp()) {
                    // If option 2 shows tile 0, a higher rating was chosen and option 1 stays on
                    // tile 0; otherwise its tile flips. So from rating 3 a tap gives rating 1, and
                    // from rating 1 a second tap clears the choice.
                    option1.setCurrentTileIndex(option2.getCurrentTileIndex() == 0 ? 0 : option1.getCurrentTileIndex() == 0 ? 1 : 0);
                    option2.setCurrentTileIndex(1);
                    option3.setCurrentTileIndex(1);
                    option4.setCurrentTileIndex(1);
                    option5.setCurrentTileIndex(1);
                    // Tile 0 means option 1 is now chosen, so the rating is 1; tile 1 means
                    // nothing is chosen and the rating goes back to 0.
                    if(option1.getCurrentTileIndex() == 0) {
                        selectedIndex = 1;
                    } else {
                        selectedIndex = 0;
                    }
                }
                return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
            }
        };
        option2 = new TiledSprite(300, 150, GameContext.getInstance().voteOptionRegion, pVertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                if(pSceneTouchEvent.isActionUp()) {
                    // Options 1 and 2 go to tile 0 and the rest to tile 1, so the panel shows a
                    // rating of 2; options 3 to 5 follow the same pattern.
                    option1.setCurrentTileIndex(0);
                    option2.setCurrentTileIndex(0);
                    option3.setCurrentTileIndex(1);
                    option4.setCurrentTileIndex(1);
                    option5.setCurrentTileIndex(1);
                    selectedIndex = 2;
                }
                return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
            }
        };
        option3 = new TiledSprite(475, 150, GameContext.getInstance().voteOptionRegion, pVertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                if(pSceneTouchEvent.isActionUp()) {
                    option1.setCurrentTileIndex(0);
                    option2.setCurrentTileIndex(0);
                    option3.setCurrentTileIndex(0);
                    option4.setCurrentTileIndex(1);
                    option5.setCurrentTileIndex(1);
                    selectedIndex = 3;
                }
                return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
            }
        };
        option4 = new TiledSprite(650, 150, GameContext.getInstance().voteOptionRegion, pVertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                if(pSceneTouchEvent.isActionUp()) {
                    option1.setCurrentTileIndex(0);
                    option2.setCurrentTileIndex(0);
                    option3.setCurrentTileIndex(0);
                    option4.setCurrentTileIndex(0);
                    option5.setCurrentTileIndex(1);
                    selectedIndex = 4;
                }
                return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
            }
        };
        option5 = new TiledSprite(825, 150, GameContext.getInstance().voteOptionRegion, pVertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                if(pSceneTouchEvent.isActionUp()) {
                    option1.setCurrentTileIndex(0);
                    option2.setCurrentTileIndex(0);
                    option3.setCurrentTileIndex(0);
                    option4.setCurrentTileIndex(0);
                    option5.setCurrentTileIndex(0);
                    selectedIndex = 5;
                }
                return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
            }
        };
        // Reacts only on release, and showIn later moves it below the panel.
        submitButton = new Sprite(450, -100, GameContext.getInstance().submitButtonRegion, pVertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                // The vote is sent on release only, so one tap votes once.
                if (pSceneTouchEvent.isActionUp()) {
                    submitVote();
                }
                return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
            }
        };
        titleText.setColor(Color.RED);
        // Options are children of the panel, so they move and scale with it; the title and button
        // are attached to the scene in showIn instead.
        this.attachChild(option1);
        this.attachChild(option2);
        this.attachChild(option3);
        this.attachChild(option4);
        this.attachChild(option5);
    }

    private void submitVote() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Missing keys give empty strings, which are still sent with the vote.
        String username = prefs.getString("username", "");
        String makerUsername = prefs.getString("makerusername", "");
        String levelName = prefs.getString("levelname", "");
        // With no rating or no connection the vote is skipped with no message, yet the panel still
        // closes below.
        if(selectedIndex > 0 && isNetworkAvailable()) {
            ServerApi.getInstance().voteLevel(username, makerUsername, levelName, selectedIndex);
        }
        // Runs whether or not a vote was sent, so every submit leaves the panel.
        GameScene.getInstance().onBackKeyPressed();
    }

    public void showIn(Scene scene, Camera camera) {
        // reset the options
        option1.setCurrentTileIndex(1);
        // All five options start on tile 1 each time the panel is shown.
        option2.setCurrentTileIndex(1);
        option3.setCurrentTileIndex(1);
        option4.setCurrentTileIndex(1);
        option5.setCurrentTileIndex(1);
        // hide the HUD and show the vote panel in the middle of the camera
        camera.getHUD().setVisible(false);
        // With no chased entity the camera stays still, so the panel placed at its centre stays in
        // view.
        camera.setChaseEntity(null);
        this.setPosition(camera.getCenterX(), camera.getCenterY());
        // The title sits 250 units above the camera centre.
        titleText.setPosition(camera.getCenterX(), camera.getCenterY()+250);
        // Options only receive onAreaTouched once registered as touch areas on the scene.
        scene.registerTouchArea(option1);
        scene.registerTouchArea(option2);
        scene.registerTouchArea(option3);
        scene.registerTouchArea(option4);
        scene.registerTouchArea(option5);
        scene.registerTouchArea(submitButton);
        // Scale 2 draws the 975x600 panel at 1950x1200, and the attached options grow with it.
        this.setScale(2f);
        scene.attachChild(this);
        // The button is placed 750 units below the camera centre and drawn at one and a half times
        // its size.
        submitButton.setPosition(camera.getCenterX(), camera.getCenterY()-750);
        submitButton.setScale(1.5f);
        titleText.setScale(6f);
        scene.attachChild(submitButton);
        // The title is attached last, so it draws above the panel and the button.
        scene.attachChild(titleText);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network or it is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
