package adservice;

/**
 * Stand-in for the ad service's full-screen ad: it shows nothing and only counts how often it
 * was asked to show.
 */
public class InterstitialAd {
    private int shownCount;

    public void show() {
        shownCount++;
    }

    public int getShownCount() {
        return shownCount;
    }
}
