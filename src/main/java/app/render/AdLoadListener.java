package app.render;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

/** Ad-load listener: sets {@code secondBannerLoadState} to 2 on load and 3 on failure. */
public final class AdLoadListener extends AdListener {
    public final AdManager owner;

    public AdLoadListener(AdManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onAdFailedToLoad(LoadAdError loadAdError) {
        // 3 marks a failed load; nothing here retries.
        owner.secondBannerLoadState = 3;
    }

    @Override
    public final void onAdLoaded() {
        owner.secondBannerLoadState = 2;
        // The banner is shown here only if secondBannerShown was already set when the ad finished
        // loading.
        if (owner.secondBannerShown) {
            AdManager.applySecondBannerVisible(owner);
        }
    }
}
