package app.render;

import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

/** Google AdMob callback for banner load success and failure. */
public final class BannerAdListener extends AdListener {
    public final AdManager owner;

    public BannerAdListener(AdManager adManager) {
        this.owner = adManager;
    }

    @Override
    public final void onAdFailedToLoad(LoadAdError loadAdError) {
        owner.getClass();
        Log.d("GameAds", loadAdError.getMessage());
        // bannerLoadState is 1 while a banner request is in flight (set by BannerLoader), 2 after
        // success and 3 after failure; only 1 blocks a new request.
        owner.bannerLoadState = 3;
    }

    @Override
    public final void onAdLoaded() {
        owner.bannerLoadState = 2;
        // The height is recorded only when the banner is meant to be shown.
        if (owner.bannerShown) {
            owner.bannerView.setVisibility(View.VISIBLE);
            owner.bannerHeightPx = owner.getAdSize().getHeightInPixels(owner.activity);
        }
    }
}
