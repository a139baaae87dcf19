package it.melmerel.stickmangolostcolors.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps a single timestamp in the default preferences under "timer", where 0 means cleared.
 */
public class SessionTimer {

    /**
     * Save the current time in the SharedPreferences
     * @param activity  used to access preferences and editor
     */
    public void saveTimestamp(Activity activity) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("timer", System.currentTimeMillis());
        editor.apply(); // asynchronous write on file
    }

    /**
     * Set the time in the SharedPreferences to 0
     * @param activity  used to access preferences and editor
     */
    public void clearTimestamp(Activity activity) {
        // Writing 0 makes a cleared timer read the same as one never saved.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("timer", 0);
        editor.apply();
    }

    /**
     * Retrieve the stored time in the SharedPreferences
     * @param activity  used to access preferences and editor
     * @return the timestamp of the last saved time
     */
    public long getTimestamp(Activity activity) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Returns 0 both when nothing was saved and after clearTimestamp, so callers cannot tell
        // the two apart.
        return prefs.getLong("timer", 0);
    }
}
