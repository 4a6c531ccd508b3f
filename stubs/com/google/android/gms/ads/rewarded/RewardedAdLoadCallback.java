// Stand-in for the Google Mobile Ads SDK rewarded load callback. The game's subclass overrides
// onAdLoaded(Object) and casts, so the loaded ad is passed as an Object.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {
    public abstract void onAdLoaded(Object ad);

    public abstract void onAdFailedToLoad(LoadAdError error);
}
