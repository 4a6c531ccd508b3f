package app.render;

import android.view.View;

import com.google.android.gms.ads.AdRequest;

/**
 * Waits off the UI thread until the manager is idle, then requests the second banner on the UI
 * thread.
 */
public final class AdLoaderThread extends Thread {
    public final AdManager manager;

    public AdLoaderThread(AdManager adManager) {
        this.manager = adManager;
    }

    @Override
    public final void run() {
        super.run();
        long start = System.currentTimeMillis();
        // Spin until the manager is idle; while it is still initialising, give up after six seconds
        while (this.manager.interstitialState == 1 || this.manager.bannerLoadState == 1 || (this.manager.initState < 2 && System.currentTimeMillis() - start < 6000)) {
        }
        // secondBannerListenerSet makes sure the listener is attached only once per manager.
        if (!this.manager.secondBannerListenerSet && this.manager.secondBannerView != null) {
            this.manager.secondBannerListenerSet = true;
            this.manager.secondBannerView.setAdListener(new AdLoadListener(this.manager));
        }
        // Android views must be changed on the UI thread.
        this.manager.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                try {
                    // secondBannerLoadState 1 marks a request in progress, so a second call does
                    // not issue another.
                    if (manager.secondBannerView != null && manager.secondBannerLoadState != 1) {
                        manager.secondBannerLoadState = 1;
                        AdRequest request = new AdRequest.Builder().build();
                        manager.secondBannerView.loadAd(request);
                        manager.secondBannerShowCount = 0;
                        manager.secondBannerShowTimeMs = 0L;
                        if (!manager.secondBannerShown) {
                            // The banner stays hidden unless secondBannerShown is set.
                            manager.secondBannerView.setVisibility(View.GONE);
                        }
                    }
                    // secondBannerLoading is cleared on both paths, so a failed load never leaves
                    // it set.
                    AdManager.secondBannerLoading = false;
                } catch (Exception e) {
                    AdManager.secondBannerLoading = false;
                }
            }
        });
    }
}
