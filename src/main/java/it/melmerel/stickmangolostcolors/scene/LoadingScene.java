/*
 * Shows a full-screen loading background with a centred loading label, and turns the ad view on by
 * posting to the UI thread. The back key does nothing while this scene is shown.
 */
package it.melmerel.stickmangolostcolors.scene;

import it.melmerel.stickmangolostcolors.GameActivity;
import it.melmerel.stickmangolostcolors.R;
import it.melmerel.stickmangolostcolors.common.BaseScene;
import it.melmerel.stickmangolostcolors.manager.SceneManager;

import org.andengine.entity.scene.background.SpriteBackground;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;

public class LoadingScene extends BaseScene {
	
	@Override
	public void onBackKeyPressed() {
		
	}

	@Override
	public void init() {
         activity.runOnUiThread(new Runnable() {
             @Override
             public void run() {
                 ((GameActivity)activity).showAdView();

             }
         });
		// The camera is reset first because the background is placed at its centre.
		camera.set(0,0,2880f,1620f);
		Sprite backgroundLoad = new Sprite(camera.getCenterX(),camera.getCenterY(),gameContext.loadingBackgroundRegion,vertexBufferObjectManager);
		backgroundLoad.setScale(4f);
		this.setBackground(new SpriteBackground(backgroundLoad));

		// The label is a child of the background sprite, so half the sprite's width and height is
		// its local centre. It is drawn with the sprite's scale of 4 on top of its own 0.5.
		Text loadingText = new Text(backgroundLoad.getWidth()/2,backgroundLoad.getHeight()/2,gameContext.font,activity.getString(R.string.loading),vertexBufferObjectManager);
		loadingText.setScale(.5f);
		backgroundLoad.attachChild(loadingText);
	}

	@Override
	public SceneManager.SceneType getSceneType() {
		return SceneManager.SceneType.SCENE_LOADING;
	}

	@Override
	public void disposeScene() {

	}
}
