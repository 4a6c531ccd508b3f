package app.render;

import com.google.android.gms.ads.AdRequest;

/** Background thread that waits, then loads a banner ad. */
public final class BannerLoader extends Thread {
    public final AdManager owner;

    public BannerLoader(AdManager adManager) {
        this.owner = adManager;
    }

    @Override
    public final void run() {
        super.run();
        long currentTimeMillis = System.currentTimeMillis();
        // The 6-second cap applies only to the initState wait; an interstitial in state 1 or a
        // rewarded load count of 1 keeps this loop spinning without limit.
        while (owner.interstitialState == 1 || owner.rewardLoadCount == 1 || owner.initState < 2 && System.currentTimeMillis() - currentTimeMillis < 6000) {
        }
        AdManager adManager = owner;
        // rewardedEnabled ensures the listener is attached only once per AdManager.
        if (adManager.bannerEnabled && !adManager.rewardedEnabled && adManager.bannerView != null) {
            adManager.rewardedEnabled = true;
            adManager.bannerView.setAdListener(new BannerAdListener(adManager));
        }
        owner.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                try {
                    AdManager adManager = owner;
                    // retryCount 1 means a request is in flight, so no second request is sent
                    // until BannerAdListener sets 2 or 3.
                    if (adManager.bannerView != null && adManager.retryCount != 1) {
                        adManager.retryCount = 1;
                        AdRequest build = new AdRequest.Builder().build();
                        owner.bannerView.loadAd(build);
                        AdManager adManager2 = owner;
                        // A banner not meant to be shown is hidden right after its request.
                        if (!adManager2.bannerShown) {
                            AdManager.applyBannerHidden(adManager2);
                        }
                    }
                } catch (Exception e) {
                }
                // Cleared even when the request was skipped or threw, since the catch swallows
                // every exception.
                AdManager.rewardedLoading = false;
            }
        });
    }
}
