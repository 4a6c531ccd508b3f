package app.render;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardedAd;

/** Background thread that waits for initialization, then loads a rewarded ad. */
public final class RewardedAdLoader extends Thread {
    public final AdManager owner;

    public RewardedAdLoader(AdManager adManager) {
        this.owner = adManager;
    }

    @Override
    public final void run() {
        long currentTimeMillis = System.currentTimeMillis();
        // Busy-waits, spinning this thread, up to 10 seconds for initState to reach 2, then loads
        // anyway.
        while (owner.initState < 2 && System.currentTimeMillis() - currentTimeMillis < 10000) {
        }
        // The load is posted to the UI thread, where Google Mobile Ads calls are expected.
        owner.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                AdManager adManager = owner;
                adManager.getClass();
                AdRequest build = new AdRequest.Builder().build();
                RewardedAd.load(adManager.activity, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", build, new RewardedLoadCallback(adManager));
            }
        });
    }
}
