package it.melmerel.stickmangolostcolors.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import it.melmerel.stickmangolostcolors.R;

/**
 * This class manage the amount of lives of the user during the game. In the main game mode
 * lives are saved in a SharedPreferences in the form of integer number; in any other mode
 * (e.g. retrying a level) they are not saved.
 */
public class LivesManager {
    /**
     * The first activity passed is kept; later calls ignore their argument.
     */
    private static LivesManager instance;
    private boolean flagged = false;
    private int livesLost;
    private int lives;
    private Activity activity;
    private LivesManager(Activity activity){
        this.activity = activity;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
        // A missing key defaults to 5. A stored value of 5 or more is rewritten as 5.
        int savedLives = prefs.getInt("lives", 5);
        if(savedLives > 4) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("lives", 5);
            editor.apply();
        }
        lives = savedLives;
        livesLost = 0;
    }

    public static LivesManager getInstance(Activity activity) {
        if(instance == null) {
            instance = new LivesManager(activity);
        }
        return instance;
    }

    /**
     * Mode 0 reads the stored count into the in-memory field, so addLife and removeLife go on from
     * it; every other mode always gets 5.
     */
    public int getLives(int mode) {
        if(mode == 0) { // if game mode is PLAYING (not RETRY level)
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            lives = prefs.getInt("lives", 5);
            /* Anti-cheating methods: if when we resume the game we have more than the maximum number
                                        of lives (5) then set the lives to 0 and display a message
             */
            if(lives > 5) {
                // A Toast must be shown on the UI thread, and this method may run on another
                // thread.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.cheat), Toast.LENGTH_LONG).show();
                    }
                });
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("lives", 0);
                editor.apply();
                SessionTimer timer = new SessionTimer();
                timer.saveTimestamp(activity); //since no lives remained, save the timestamp directly
                lives = 0;
            }
            return lives;
        } else {
            return 5;
        }
    }

    public void addLife(int mode) {
        if(mode == 0) {
            // Capped at 5 and saved only in mode 0; other modes leave the count unchanged.
            lives = lives < 5 ? lives + 1 : lives;
            if(lives < 6 && mode == 0) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("lives", lives);
                editor.apply();
            }
        }
    }

    public void removeLife(int mode) {
        // Floors at 0. The in-memory count drops in every mode, but only mode 0 saves it.
        lives = lives > 0 ? lives - 1 : lives;
        if(lives >= 0 && mode == 0) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("lives", lives);
            editor.apply();
        }
    }
}
