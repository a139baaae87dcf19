/*
 * Shows a static credits screen on a 2880 by 1620 camera. init hides the ad view on the UI thread,
 * resets the camera and calls buildCredits, which attaches a dithered background and a column of
 * scaled text lines. Only the contacts line is a registered touch area, and tapping it opens an
 * email send intent. The back key queues detaching through disposeScene and then asks SceneManager
 * to return to the menu.
 */
package it.melmerel.stickmangolostcolors.scene;

import android.content.Intent;

import it.melmerel.stickmangolostcolors.GameActivity;
import it.melmerel.stickmangolostcolors.common.BaseScene;
import it.melmerel.stickmangolostcolors.manager.SceneManager;

import org.andengine.engine.camera.Camera;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.util.GLState;
import org.andengine.util.adt.color.Color;

public class CreditsScene extends BaseScene {
	
	/**This function builds scene contents*/
	private void buildCredits(){
		// The background is centred at half the camera size (1440, 810) and scaled four times.
		// preDraw turns dithering on after the base setup, each time the background is drawn.
		Sprite background = new Sprite(2880/2,1620/2, gameContext.creditsBackgroundRegion, vertexBufferObjectManager){
			@Override
			protected void preDraw(GLState pGLState, Camera pCamera) {
				super.preDraw(pGLState, pCamera);
				pGLState.enableDither();
			}
		};
		background.setScale(4f);
		this.attachChild(background);
		
		// All lines share this x, so each one is centred horizontally, and their y values fall
		// from 1520 to 270 in display order.
		float centerX = camera.getCenterX();
		
		Text title = new Text(centerX, 1520, gameContext.font, "CREDITS", vertexBufferObjectManager);
		title.setScale(2);
		title.setColor(Color.BLACK);
		this.attachChild(title);

		Text programmer = new Text(centerX, 1220, gameContext.font, "Lead Developer: Rossi Mario", vertexBufferObjectManager);
		programmer.setScale(2);
		programmer.setColor(Color.WHITE);
		this.attachChild(programmer);
        
		Text gameDesign = new Text(centerX, 1020, gameContext.font, "Graphic Designer: Bianchi Luca", vertexBufferObjectManager);
		gameDesign.setScale(2);
		gameDesign.setColor(new Color(0.25490196078431372549019607843137f, 0.41176470588235294117647058823529f, 0.88235294117647058823529411764706f));
		this.attachChild(gameDesign);
        
		Text server = new Text(centerX, 820, gameContext.font, "Server Developer: Verdi Paolo", vertexBufferObjectManager);
		server.setScale(2);
		server.setColor(Color.CYAN);
		this.attachChild(server);

		// The newline and the leading spaces put the second name on its own line, shifted along
		// it.
		Text soundStuffs = new Text(centerX, 520, gameContext.font, "Music & Sound Effects: Neri Marco\n                              Gialli Andrea", vertexBufferObjectManager);
		soundStuffs.setScale(2);
		soundStuffs.setColor(Color.GREEN);
		this.attachChild(soundStuffs);

		Text contacts = new Text(centerX, 270, gameContext.font, "Contacts: contact@gamestudio.example", vertexBufferObjectManager){
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				// Only the down action launches the intent, so one tap starts one email activity.
				// The touch is still passed to the base handler afterwards.
				if(pSceneTouchEvent.isActionDown()){
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@gamestudio.example"});
					emailIntent.setType("vnd.android.cursor.dir/email");
					activity.startActivity(emailIntent);
				}
				
				return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			}
		};
		contacts.setScale(2);
		contacts.setColor(Color.RED);
		// Registering this text is what lets its onAreaTouched receive taps. The other texts are
		// not registered, so they ignore touches.
		this.registerTouchArea(contacts);
		this.attachChild(contacts);
	}
	
	@Override
	public void init() {
        // The ad view is an Android view, so hiding it is posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((GameActivity)activity).hideAdView();
            }
        });
		// The camera is reset before building because buildCredits reads its centre for the text
		// x.
		camera.set(0,0,2880,1620);
		buildCredits();
		
	}

	@Override
	public void onBackKeyPressed() {
		// disposeScene only queues the detach, so the menu is requested before the children are
		// actually removed.
		disposeScene();
		SceneManager.getInstance().returnToMenu(engine);
	}

	@Override
	public SceneManager.SceneType getSceneType() {
		return SceneManager.SceneType.SCENE_MENU;
	}

	@Override
	public void disposeScene() {
		// Detaching on the update thread keeps the scene graph from changing while the engine
		// updates or draws it.
		engine.runOnUpdateThread(new Runnable(){
			public void run(){
				CreditsScene.this.detachChildren();
				CreditsScene.this.detachSelf();
			}
		});
	}
}
