/*
 * Shows a cyan splash on which the logo slides from x 3000 to 0 over 1.7 seconds and then to the
 * camera's center over 1.2 seconds; disposing it frees the logo and the scene.
 */
package it.melmerel.stickmangolostcolors.scene;

import org.andengine.engine.camera.Camera;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.MoveXModifier;
import org.andengine.entity.scene.background.Background;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.util.GLState;
import org.andengine.util.adt.color.Color;

import it.melmerel.stickmangolostcolors.common.BaseScene;
import it.melmerel.stickmangolostcolors.manager.SceneManager.SceneType;

public class SplashScene extends BaseScene {

	private Sprite logo;

	@Override
	public void init() {
        setBackground(new Background(Color.CYAN));
		logo = new Sprite(3000, camera.getCenterY(), gameContext.logoRegion, vertexBufferObjectManager) {
			@Override
			protected void preDraw(GLState pGLState, Camera pCamera) {
				super.preDraw(pGLState, pCamera);
				// Dithering is switched on before every draw of the logo.
				pGLState.enableDither();
			}
		};

		logo.setScale(3);
		logo.registerEntityModifier(new MoveXModifier(1.7f, 3000, 0) {
			
			// Starts the second move once the first has finished, then lets the superclass finish
			// handling the first.
			protected void moveBack(IEntity pEntity)
			{
				logo.registerEntityModifier(new MoveXModifier(1.2f, 0,
						camera.getCenterX()));
				super.onModifierFinished(pEntity);
			}
			
			@Override
			protected void onModifierFinished(IEntity pItem) {
				moveBack(pItem);
			}
			
		});
		
		attachChild(logo);
	}

	@Override
	public void onBackKeyPressed() {
	}

	@Override
	public SceneType getSceneType() {
		return SceneType.SCENE_SPLASH;
	}

	@Override
	public void disposeScene() {
		// The logo is detached and disposed before the scene itself.
		logo.detachSelf();
		logo.dispose();
		this.detachSelf();
		this.dispose();
	}

}
