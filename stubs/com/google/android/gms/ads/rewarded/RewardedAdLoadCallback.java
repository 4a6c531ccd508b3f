// Stand-in for the Google Mobile Ads SDK rewarded load callback: the loaded ad is handed to
// onAdLoaded, as the interstitial's callback does.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {
    public abstract void onAdLoaded(RewardedAd ad);

    public abstract void onAdFailedToLoad(LoadAdError error);
}
