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
        long start = System.currentTimeMillis();
        // The 6-second cap applies only to the initState wait; an interstitial in state 1 or a
        // rewarded load count of 1 keeps this loop spinning without limit.
        while (owner.interstitialState == 1 || owner.secondBannerLoadState == 1 || owner.initState < 2 && System.currentTimeMillis() - start < 6000) {
        }
        // bannerListenerSet ensures the listener is attached only once per AdManager.
        if (owner.bannerEnabled && !owner.bannerListenerSet && owner.bannerView != null) {
            owner.bannerListenerSet = true;
            owner.bannerView.setAdListener(new BannerAdListener(owner));
        }
        owner.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                try {
                    // bannerLoadState 1 means a request is in flight, so no second request is sent
                    // until BannerAdListener sets 2 or 3.
                    if (owner.bannerView != null && owner.bannerLoadState != 1) {
                        owner.bannerLoadState = 1;
                        AdRequest request = new AdRequest.Builder().build();
                        owner.bannerView.loadAd(request);
                        // A banner not meant to be shown is hidden right after its request.
                        if (!owner.bannerShown) {
                            AdManager.applyBannerHidden(owner);
                        }
                    }
                } catch (Exception e) {
                }
                // Cleared even when the request was skipped or threw, since the catch swallows
                // every exception.
                AdManager.bannerLoading = false;
            }
        });
    }
}
