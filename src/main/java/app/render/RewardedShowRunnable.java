/*
 * Shows the loaded rewarded ad with RewardEarnedListener. Failing that, if an interstitial exists,
 * it counts one show and, when owner.ready, shows it through RewardedShowThread.
 */
package app.render;

/** Runnable that shows the loaded rewarded ad on the UI thread. */
public final class RewardedShowRunnable implements Runnable {
    public final AdManager owner;

    public RewardedShowRunnable(AdManager adManager) {
        this.owner = adManager;
    }

    @Override
    public final void run() {
        if (owner.rewardedAd != null) {
            owner.rewardedAd.show(owner.activity, new RewardEarnedListener(owner));
        } else if (owner.interstitialAd != null) {
            if (owner.ready) {
                new RewardedShowThread(owner).start();
            }
            // The count rises by 1 even when ready is false and nothing is shown.
            owner.rewardShowCount++;
            System.currentTimeMillis();
        }
    }
}
