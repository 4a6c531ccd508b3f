package app.render;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/** Google AdMob callback that stores the rewarded ad on successful load. */
public final class RewardedLoadCallback extends RewardedAdLoadCallback {
    public final AdManager owner;

    public RewardedLoadCallback(AdManager adManager) {
        this.owner = adManager;
    }

    @Override
    public final void onAdFailedToLoad(LoadAdError loadAdError) {
        // A failed load clears any earlier ad, so RewardedShowRunnable falls back to the
        // interstitial.
        owner.rewardedAd = null;
    }

    @Override
    public final void onAdLoaded(RewardedAd ad) {
        owner.rewardedAd = ad;
        // rewardedCallbackSet is static, so the content callback is attached only on the first
        // successful load across all AdManager instances.
        if (!AdManager.rewardedCallbackSet && ad != null) {
            AdManager.rewardedCallbackSet = true;
            ad.setFullScreenContentCallback(new AdCallback(owner));
        }
    }
}
