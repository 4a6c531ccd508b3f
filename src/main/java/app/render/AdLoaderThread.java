package app.render;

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
        long currentTimeMillis = System.currentTimeMillis();
        // Spin until the manager is idle; while it is still initialising, give up after six seconds
        while (this.manager.interstitialState == 1 || this.manager.retryCount == 1 || (this.manager.initState < 2 && System.currentTimeMillis() - currentTimeMillis < 6000)) {
        }
        // initStarted makes sure the listener is attached only once per manager.
        if (!this.manager.initStarted && this.manager.secondBannerView != null) {
            this.manager.initStarted = true;
            this.manager.secondBannerView.setAdListener(new AdLoadListener(this.manager));
        }
        // Android views must be changed on the UI thread.
        this.manager.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                try {
                    // rewardLoadCount 1 marks a request in progress, so a second call does not
                    // issue another.
                    if (AdLoaderThread.this.manager.secondBannerView != null && AdLoaderThread.this.manager.rewardLoadCount != 1) {
                        AdLoaderThread.this.manager.rewardLoadCount = 1;
                        AdRequest build = new AdRequest.Builder().build();
                        AdLoaderThread.this.manager.secondBannerView.loadAd(build);
                        AdLoaderThread.this.manager.rewardEventCount = 0;
                        AdLoaderThread.this.manager.rewardElapsedMs = 0L;
                        if (!AdLoaderThread.this.manager.rewardBannerShown) {
                            // 8 is View.GONE. The banner stays hidden unless rewardBannerShown is
                            // set.
                            AdLoaderThread.this.manager.secondBannerView.setVisibility(8);
                        }
                    }
                    // interstitialCooldown is cleared on both paths, so a failed load never leaves
                    // it set.
                    AdManager.interstitialCooldown = false;
                } catch (Exception e) {
                    AdManager.interstitialCooldown = false;
                }
            }
        });
    }
}
