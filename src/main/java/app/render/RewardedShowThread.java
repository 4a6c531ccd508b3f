package app.render;

/** Thread that shows the interstitial on the UI thread, or reloads it when none is loaded. */
public final class RewardedShowThread extends Thread {
    public final AdManager owner;

    public RewardedShowThread(AdManager adManager) {
        this.owner = adManager;
    }

    @Override
    public final void run() {
        super.run();
        // This thread only schedules the work; the show or reload runs on the UI thread.
        owner.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // Re-checked on the UI thread, since FullScreenCallback may have cleared the ad
                // after this thread started.
                if (owner.interstitialAd != null) {
                    owner.getClass();
                    owner.interstitialAd.show(owner.activity);
                } else {
                    owner.loadInterstitial();
                }
            }
        });
    }
}
