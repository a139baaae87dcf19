/*
 * Switches the engine between the game's screens and keeps track of the current one. Most
 * transitions follow the same steps: load the loading-screen resources, show a LoadingScene, and
 * after a 3-second engine timer unload that screen. The timer callback then makes sure the
 * target's resources are loaded, builds the target scene and sets it. All scene state lives in one
 * eagerly created instance. The engine is read from GameContext when that instance is created, so
 * GameContext must already hold it when SceneManager is first used.
 */
package it.melmerel.stickmangolostcolors.manager;

import it.melmerel.stickmangolostcolors.common.BaseScene;
import it.melmerel.stickmangolostcolors.common.LabeledSprite;
import it.melmerel.stickmangolostcolors.scene.CreditsScene;
import it.melmerel.stickmangolostcolors.scene.EditedLevelsScene;
import it.melmerel.stickmangolostcolors.scene.GameScene;
import it.melmerel.stickmangolostcolors.scene.LevelEditorScene;
import it.melmerel.stickmangolostcolors.scene.LevelListScene;
import it.melmerel.stickmangolostcolors.scene.LevelSelectScene;
import it.melmerel.stickmangolostcolors.scene.LevelSelectScene2;
import it.melmerel.stickmangolostcolors.scene.LoadingScene;
import it.melmerel.stickmangolostcolors.scene.MainMenuScene;
import it.melmerel.stickmangolostcolors.scene.ScoreboardScene;
import it.melmerel.stickmangolostcolors.scene.SettingsScene;
import it.melmerel.stickmangolostcolors.scene.SplashScene;

import java.io.File;
import java.util.List;

import org.andengine.engine.Engine;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.ui.IGameInterface;

public class SceneManager {
	public enum SceneType {
		SCENE_SPLASH, SCENE_MENU, SCENE_GAME, SCENE_LOADING,SCENE_CREATE
	}

	private final static SceneManager instance = new SceneManager();
	private BaseScene splashScene;
	private BaseScene menuScene;
	private BaseScene gameScene;
	private BaseScene currentScene;
	private BaseScene loadingScene;
	/**
	 * Starts as SCENE_SPLASH and stays so until the first setScene, because createSplashScene does
	 * not pass through setScene.
	 */
	private SceneType sceneType = SceneType.SCENE_SPLASH;
	/**
	 * Captured once, when the singleton is built; a later change to GameContext's engine is not
	 * seen here.
	 */
	private Engine engine = GameContext.getInstance().engine;

	public static SceneManager getInstance() {
		return instance;
	}

	/**
	 * Releases the splash resources, then disposes the scene if one exists and clears the field,
	 * so a second call leaves the scene alone.
	 */
	private void disposeSplashScene() {
		GameContext.getInstance().unloadSplashScreen();
		if (this.splashScene != null) {
			this.splashScene.disposeScene();
			this.splashScene = null;
		}
	}

	/**
	 * The menu is set before the splash scene is disposed, so the engine never points at a
	 * disposed scene; a LoadingScene is built here too and kept in loadingScene.
	 */
	public void showMenu() {
		GameContext.getInstance().loadLoadingScreen();
		GameContext.getInstance().loadMenuResources();
		menuScene = new MainMenuScene();
		loadingScene = new LoadingScene();
		getInstance().setScene(menuScene);
		disposeSplashScene();
	}

	/**
	 * Keeps currentScene and sceneType in step with what the engine shows. sceneType takes
	 * whatever the scene's getSceneType() returns.
	 */
	public void setScene(final BaseScene scene) {
		engine.setScene(scene);
		currentScene = scene;
		sceneType = scene.getSceneType();
	}

	public void showLevelList(final List<String> players) {
		GameContext.getInstance().loadLoadingScreen();
		setScene(new LoadingScene());
		// The handler removes itself first, so the 3-second timer fires once.
		engine.registerUpdateHandler(new TimerHandler(3f, new ITimerCallback() {
			public void onTimePassed(final TimerHandler pTimerHandler) {
				engine.unregisterUpdateHandler(pTimerHandler);
				GameContext.getInstance().unloadLoadingScreen();
				// Secondary resources load only when not yet loaded, so moving between these
				// screens does not reload them.
				if(!GameContext.getInstance().areSecondaryResourcesLoaded()){
				GameContext.getInstance().loadSecondaryResources();
				}
				final LevelListScene levelListScene = new LevelListScene(players);
				SceneManager.this.setScene(levelListScene);
			}
		}));
	}
	
	public void showLevelEditor(final List<LabeledSprite> entities, final int fileIndex) {
		GameContext.getInstance().loadLoadingScreen();
		setScene(new LoadingScene());
		engine.registerUpdateHandler(new TimerHandler(3f, new ITimerCallback() {
			public void onTimePassed(final TimerHandler pTimerHandler) {
				engine.unregisterUpdateHandler(pTimerHandler);
				GameContext.getInstance().unloadLoadingScreen();
				// Loads secondary resources on every call, without the loaded check the other
				// screens use.
				GameContext.getInstance().loadSecondaryResources();
				final LevelEditorScene levelEditorScene = new LevelEditorScene(entities,fileIndex);
				SceneManager.this.setScene(levelEditorScene);
			}
		}));
	}

	public void showScoreboard(final List<String> levelNames, final String maker) {
		GameContext.getInstance().loadLoadingScreen();
		setScene(new LoadingScene());
		engine.registerUpdateHandler(new TimerHandler(3f, new ITimerCallback() {
			public void onTimePassed(final TimerHandler pTimerHandler) {
				engine.unregisterUpdateHandler(pTimerHandler);
				GameContext.getInstance().unloadLoadingScreen();
				if(!GameContext.getInstance().areSecondaryResourcesLoaded()){
					GameContext.getInstance().loadSecondaryResources();
					}
				final ScoreboardScene scoreboardScene = new ScoreboardScene(levelNames, maker);
				SceneManager.this.setScene(scoreboardScene);
			}
		}));
	}

	/**
	 * The passed engine shadows the field and is the one the timer runs on. The game scene is
	 * disposed and game textures and audio are unloaded at once, while the loading scene is
	 * already showing; menu textures return only when the timer fires.
	 */
	public void returnToMenu(final Engine engine) {
		GameContext.getInstance().loadLoadingScreen();
		setScene(new LoadingScene());
		// gameScene stays null until a level has been started.
		if (gameScene != null) {
			gameScene.disposeScene();
		}
		GameContext.getInstance().unloadGameTextures();
		GameContext.getInstance().unloadGameAudio();
		engine.registerUpdateHandler(new TimerHandler(3f, new ITimerCallback() {
			public void onTimePassed(final TimerHandler pTimerHandler) {
				engine.unregisterUpdateHandler(pTimerHandler);
				GameContext.getInstance().unloadLoadingScreen();
				GameContext.getInstance().loadMenuTextures();
				menuScene = new MainMenuScene();
				setScene(menuScene);
			}
		}));
	}

	/**
	 * Menu textures are released right away. Game resources load only the first time and stay
	 * loaded for later levels. A null file makes GameScene build the level from its number and mode
	 * alone.
	 */
	public void startLevel(final Engine engine, final int level, final int mode) {
		GameContext.getInstance().loadLoadingScreen();
		setScene(new LoadingScene());
		GameContext.getInstance().unloadMenuTextures();
		engine.registerUpdateHandler(new TimerHandler(3f, new ITimerCallback() {
			public void onTimePassed(final TimerHandler pTimerHandler) {
				engine.unregisterUpdateHandler(pTimerHandler);
				if(!GameContext.getInstance().areGameResourcesLoaded()){
                    GameContext.getInstance().loadGameResources();
				}
				// Game resources load before the loading screen is unloaded, so the loading scene
				// keeps its textures during the load.
				GameContext.getInstance().unloadLoadingScreen();
				gameScene = new GameScene(level, mode,null);
				setScene(gameScene);
			}
		}));
	}

	/**
	 * Same sequence as startLevel, except that GameScene is built from levelFile.
	 */
	public void startLevelFromFile(final Engine engine, final int level, final int mode, final File levelFile) {
		GameContext.getInstance().loadLoadingScreen();
		setScene(new LoadingScene());
		GameContext.getInstance().unloadMenuTextures();
		engine.registerUpdateHandler(new TimerHandler(3f, new ITimerCallback() {
			public void onTimePassed(final TimerHandler pTimerHandler) {
				engine.unregisterUpdateHandler(pTimerHandler);
				if(!GameContext.getInstance().areGameResourcesLoaded()){
                    GameContext.getInstance().loadGameResources();
				}
				GameContext.getInstance().unloadLoadingScreen();
				gameScene = new GameScene(level, mode, levelFile);
				setScene(gameScene);
			}
		}));
	}

	/**
	 * Used at engine startup: the splash scene goes to the engine through the callback rather than
	 * setScene, so currentScene is set by hand and sceneType keeps its default.
	 */
	public void createSplashScene(
			IGameInterface.OnCreateSceneCallback pOnCreateSceneCallback) {
		GameContext.getInstance().loadSplashScreen();
		splashScene = new SplashScene();
		currentScene = splashScene;
		pOnCreateSceneCallback.onCreateSceneFinished(splashScene);
	}

	public BaseScene getCurrentScene() {
		return currentScene;
	}
	
	public void showEditedLevels() {
		GameContext.getInstance().loadLoadingScreen();
		setScene(new LoadingScene());
		engine.registerUpdateHandler(new TimerHandler(3f, new ITimerCallback() {
			public void onTimePassed(final TimerHandler pTimerHandler) {
				engine.unregisterUpdateHandler(pTimerHandler);
				GameContext.getInstance().unloadLoadingScreen();
				if(!GameContext.getInstance().areSecondaryResourcesLoaded()){
				GameContext.getInstance().loadSecondaryResources();
				}
				final EditedLevelsScene editedScene = new EditedLevelsScene();
				SceneManager.this.setScene(editedScene);
			}
		}));
	}
	
	/**
	 * Opens LevelSelectScene2 through the shared timed sequence.
	 */
	public void showMyLevels() {
		GameContext.getInstance().loadLoadingScreen();
		setScene(new LoadingScene());
		engine.registerUpdateHandler(new TimerHandler(3f, new ITimerCallback() {
			public void onTimePassed(final TimerHandler pTimerHandler) {
				engine.unregisterUpdateHandler(pTimerHandler);
				GameContext.getInstance().unloadLoadingScreen();
				if(!GameContext.getInstance().areSecondaryResourcesLoaded()){
				GameContext.getInstance().loadSecondaryResources();
				}
				final LevelSelectScene2 myLevelsScene = new LevelSelectScene2();
				SceneManager.this.setScene(myLevelsScene);
			}
		}));
	}
	
	/**
	 * Builds an empty LevelEditorScene. Like showLevelEditor, it loads secondary resources without
	 * checking.
	 */
	public void showNewLevelEditor(){
		GameContext.getInstance().loadLoadingScreen();
		setScene(new LoadingScene());
		engine.registerUpdateHandler(new TimerHandler(3f, new ITimerCallback() {
			public void onTimePassed(final TimerHandler pTimerHandler) {
				engine.unregisterUpdateHandler(pTimerHandler);
				GameContext.getInstance().unloadLoadingScreen();
				GameContext.getInstance().loadSecondaryResources();
				final LevelEditorScene levelEditorScene = new LevelEditorScene();
				SceneManager.this.setScene(levelEditorScene);
			}
		}));
	}
	
	/**
	 * This and the remaining screens use the shared timed sequence with the loaded check.
	 */
	public void showLevelSelect(){
		GameContext.getInstance().loadLoadingScreen();
		setScene(new LoadingScene());
		engine.registerUpdateHandler(new TimerHandler(3f, new ITimerCallback() {
			public void onTimePassed(final TimerHandler pTimerHandler) {
				engine.unregisterUpdateHandler(pTimerHandler);
				GameContext.getInstance().unloadLoadingScreen();
				if(!GameContext.getInstance().areSecondaryResourcesLoaded()){
				GameContext.getInstance().loadSecondaryResources();
				}
				final LevelSelectScene levelSelectScene = new LevelSelectScene();
				SceneManager.this.setScene(levelSelectScene);
			}
		}));
	}
	
	public void showSettings(){
		GameContext.getInstance().loadLoadingScreen();
		setScene(new LoadingScene());
		engine.registerUpdateHandler(new TimerHandler(3f, new ITimerCallback() {
			public void onTimePassed(final TimerHandler pTimerHandler) {
				engine.unregisterUpdateHandler(pTimerHandler);
				GameContext.getInstance().unloadLoadingScreen();
				if(!GameContext.getInstance().areSecondaryResourcesLoaded()){
				GameContext.getInstance().loadSecondaryResources();
				}
				final SettingsScene settingsScene = new SettingsScene();
				SceneManager.this.setScene(settingsScene);
			}
		}));
	}
	
	public void showCredits(){
		GameContext.getInstance().loadLoadingScreen();
		setScene(new LoadingScene());
		engine.registerUpdateHandler(new TimerHandler(3f, new ITimerCallback() {
			public void onTimePassed(final TimerHandler pTimerHandler) {
				engine.unregisterUpdateHandler(pTimerHandler);
				GameContext.getInstance().unloadLoadingScreen();
				if(!GameContext.getInstance().areSecondaryResourcesLoaded()){
				GameContext.getInstance().loadSecondaryResources();
				}
				final CreditsScene creditsScene = new CreditsScene();
				SceneManager.this.setScene(creditsScene);
			}
		}));
	}

}
