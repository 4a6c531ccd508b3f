package app.render;

/** Runnable that shows the loaded rewarded ad on the UI thread. */
public final class RewardedShowRunnable implements Runnable {
    public final AdManager owner;

    public RewardedShowRunnable(AdManager adManager) {
        this.owner = adManager;
    }

    @Override
    public final void run() {
        AdManager adManager = owner;
        // Prefers the rewarded ad; otherwise the interstitial path counts a show even when ready
        // is false and no thread starts.
        if (adManager.rewardedAd != null) {
            adManager.rewardedAd.show(adManager.activity, new RewardEarnedListener(adManager));
        } else if (adManager.interstitialAd != null) {
            if (adManager.ready) {
                new RewardedShowThread(adManager).start();
            }
            adManager.rewardShowCount++;
            System.currentTimeMillis();
        }
    }
}
