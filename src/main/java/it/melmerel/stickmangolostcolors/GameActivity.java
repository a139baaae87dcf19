package it.melmerel.stickmangolostcolors;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.Toast;

import adservice.BannerAdView;
import adservice.InterstitialAd;
import it.melmerel.stickmangolostcolors.common.BaseScene;
import it.melmerel.stickmangolostcolors.common.ChaseCamera;
import it.melmerel.stickmangolostcolors.manager.GameContext;
import it.melmerel.stickmangolostcolors.manager.SceneManager;
import it.melmerel.stickmangolostcolors.network.ServerApi;
import it.melmerel.stickmangolostcolors.network.ServerListener;
import it.melmerel.stickmangolostcolors.network.model.ResponseListener;
import it.melmerel.stickmangolostcolors.scene.LoadingScene;
import it.melmerel.stickmangolostcolors.scene.ScoreboardScene;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.ScreenOrientation;
import org.andengine.engine.options.resolutionpolicy.RatioResolutionPolicy;
import org.andengine.entity.scene.Scene;
import org.andengine.opengl.font.FontFactory;
import org.andengine.ui.activity.BaseGameActivity;

/**
 * The game's activity: it sets up the engine and GameContext, shows the splash and then the menu,
 * sends the back key to the current scene, and is the ServerListener while the game is in front.
 */
public class GameActivity extends BaseGameActivity implements ServerListener {
    /**
     * The splash logo moves for 1.7 s and then 1.2 s, so the menu follows it after 3 s.
     */
    private static final float SPLASH_SECONDS = 3f;

    private ChaseCamera camera;
    private BannerAdView adView;
    private final InterstitialAd interstitialAd = new InterstitialAd();
    private int adRequests;
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adView = new BannerAdView(this);
        addContentView(adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    @Override
    public EngineOptions onCreateEngineOptions() {
        camera = new ChaseCamera(0, 0, 2880, 1620);
        EngineOptions options = new EngineOptions(true, ScreenOrientation.LANDSCAPE_FIXED,
                new RatioResolutionPolicy(16, 9), camera);
        options.getAudioOptions().setNeedsMusic(true);
        return options;
    }

    /**
     * GameContext is filled before SceneManager is first used, because SceneManager copies the
     * engine when its class loads and every scene copies these fields when it is built.
     */
    @Override
    public void onCreateResources(OnCreateResourcesCallback pOnCreateResourcesCallback) {
        GameContext gameContext = GameContext.getInstance();
        gameContext.engine = mEngine;
        gameContext.activity = this;
        gameContext.camera = camera;
        gameContext.vertexBufferObjectManager = getVertexBufferObjectManager();
        gameContext.font = FontFactory.create(getFontManager(), getTextureManager(), 1024, 1024,
                Typeface.create(Typeface.DEFAULT, Typeface.BOLD), 64);
        gameContext.font.load();
        pOnCreateResourcesCallback.onCreateResourcesFinished();
    }

    @Override
    public void onCreateScene(OnCreateSceneCallback pOnCreateSceneCallback) {
        SceneManager.getInstance().createSplashScene(pOnCreateSceneCallback);
    }

    @Override
    public void onPopulateScene(Scene pScene, OnPopulateSceneCallback pOnPopulateSceneCallback) {
        mEngine.registerUpdateHandler(new TimerHandler(SPLASH_SECONDS, new ITimerCallback() {
            @Override
            public void onTimePassed(TimerHandler pTimerHandler) {
                mEngine.unregisterUpdateHandler(pTimerHandler);
                SceneManager.getInstance().showMenu();
            }
        }));
        pOnPopulateSceneCallback.onPopulateSceneFinished();
    }

    /**
     * LoginActivity takes the listener while it is shown, so the game takes it back here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ServerApi.getInstance().setListener(this);
    }

    /**
     * Back goes to the current scene's onBackKeyPressed; the menu's exits the game.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            BaseScene scene = SceneManager.getInstance().getCurrentScene();
            if (scene != null) {
                scene.onBackKeyPressed();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void showAdView() {
        adView.setVisibility(BannerAdView.VISIBLE);
    }

    public void hideAdView() {
        adView.setVisibility(BannerAdView.GONE);
    }

    public void showAdEveryThirdTime() {
        adRequests++;
        if (adRequests % 3 == 0) {
            interstitialAd.show();
        }
    }

    /**
     * Called from the engine, so the dialog is built on the UI thread.
     */
    public void promptForRating() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(GameActivity.this)
                        .setTitle(R.string.rate_title)
                        .setMessage(R.string.rate_message)
                        .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PreferenceManager.getDefaultSharedPreferences(GameActivity.this).edit()
                                        .putBoolean("rated", true).apply();
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + getPackageName())));
                            }
                        })
                        .setNegativeButton(R.string.rate_later, null)
                        .show();
            }
        });
    }

    public void showLoadingDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog == null) {
                    loadingDialog = new ProgressDialog(GameActivity.this);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.setCancelable(false);
                }
                loadingDialog.show();
            }
        });
    }

    public void dismissLoadingDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    private void toast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GameActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Login success belongs to LoginActivity; here it only closes the dialog.
     */
    @Override
    public void onLoggedIn(String username) {
        dismissLoadingDialog();
    }

    /**
     * The first argument is the maker whose level names were listed.
     */
    @Override
    public void onLevelsListed(final String maker, final ArrayList<String> levelNames) {
        dismissLoadingDialog();
        mEngine.runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
                SceneManager.getInstance().showScoreboard(levelNames, maker);
            }
        });
    }

    /**
     * The argument is the level's XML text. It is played from the cache dir, so it never mixes
     * with the player's own levels.
     */
    @Override
    public void onLevelDownloaded(String levelXml) {
        dismissLoadingDialog();
        final File levelFile = new File(getCacheDir(), "downloaded.lvl");
        try {
            FileWriter writer = new FileWriter(levelFile);
            writer.write(levelXml);
            writer.close();
        } catch (IOException e) {
            toast(e.getMessage());
            return;
        }
        mEngine.runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
                SceneManager.getInstance().startLevelFromFile(mEngine, 1, 1, levelFile);
            }
        });
    }

    @Override
    public void onPlayersListed(final ArrayList<String> usernames) {
        dismissLoadingDialog();
        mEngine.runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
                SceneManager.getInstance().showLevelList(usernames);
            }
        });
    }

    /**
     * After a failed request from the players list a loading scene is up, so the game leaves it.
     */
    @Override
    public void onError(String errorMessage) {
        dismissLoadingDialog();
        toast(errorMessage);
        if (SceneManager.getInstance().getCurrentScene() instanceof LoadingScene) {
            mEngine.runOnUpdateThread(new Runnable() {
                @Override
                public void run() {
                    SceneManager.getInstance().returnToMenu(mEngine);
                }
            });
        }
    }

    /**
     * Sign-up success belongs to LoginActivity; here it only closes the dialog.
     */
    @Override
    public void onRegistered() {
        dismissLoadingDialog();
    }

    /**
     * Fired when an upload is done.
     */
    @Override
    public void onUploadComplete() {
        dismissLoadingDialog();
        toast(getString(R.string.level_uploaded));
    }

    /**
     * Fired with the ratings of one level of the shown scoreboard.
     */
    @Override
    public void onLevelStatistic(final ResponseListener response) {
        mEngine.runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
                ScoreboardScene.getInstance().addScoreRow(response.getAverage());
            }
        });
    }

    /**
     * Fired when a vote is done.
     */
    @Override
    public void onVoteComplete() {
        toast(getString(R.string.vote_sent));
    }
}
