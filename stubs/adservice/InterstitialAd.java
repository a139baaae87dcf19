package adservice;

import android.util.Log;

/**
 * Stand-in for the ad service's full-screen ad: it shows nothing and only records, in the log,
 * each time it was asked to show.
 */
public class InterstitialAd {
    private int shownCount;

    public void show() {
        shownCount++;
        Log.i("InterstitialAd", "shown " + shownCount + " time(s)");
    }
}
