/*
 * Handles a granted reward from a rewarded ad by logging under the GameAds tag and adding 2 to the
 * owner's rewardShowCount.
 */
package app.render;

import android.util.Log;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

/** OnUserEarnedRewardListener — rewarded ad completion handler. */
public final class RewardEarnedListener implements OnUserEarnedRewardListener {
    public final AdManager owner;

    public RewardEarnedListener(AdManager adManager) {
        this.owner = adManager;
    }

    @Override
    public final void onUserEarnedReward(RewardItem item) {
        owner.getClass();
        Log.d("GameAds", "The user earned the reward.");
        item.getAmount();
        item.getType();
        // Adds 2, while RewardedShowRunnable adds only 1 when it falls back to an interstitial.
        owner.rewardShowCount = owner.rewardShowCount + 2;
    }
}
