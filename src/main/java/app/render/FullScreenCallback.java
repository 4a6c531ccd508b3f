package app.render;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

/** Google AdMob callback that clears the interstitial when shown or failed and reloads it on close. */
public final class FullScreenCallback extends FullScreenContentCallback {
    public final AdManager owner;

    public FullScreenCallback(AdManager adManager) {
        this.owner = adManager;
    }

    @Override
    public final void onAdDismissedFullScreenContent() {
        owner.loadInterstitial();
    }

    @Override
    public final void onAdFailedToShowFullScreenContent(AdError adError) {
        // State 3 marks a failed show; a dismissed ad instead triggers loadInterstitial.
        owner.interstitialAd = null;
        owner.interstitialState = 3;
    }

    @Override
    public final void onAdShowedFullScreenContent() {
        // Cleared as soon as it is shown, so the same interstitial is not shown again.
        owner.interstitialAd = null;
    }
}
