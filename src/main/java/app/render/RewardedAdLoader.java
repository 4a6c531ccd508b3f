/*
 * On a background thread, waits up to 10 seconds for owner.initState to reach 2. It then posts a
 * rewarded-ad load to the UI thread, and RewardedLoadCallback handles the result.
 */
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
        long start = System.currentTimeMillis();
        // This busy-wait spins without sleeping, and once 10000 ms pass it continues even if
        // initialization has not finished.
        while (owner.initState < 2 && System.currentTimeMillis() - start < 10000) {
        }
        owner.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                owner.getClass();
                AdRequest request = new AdRequest.Builder().build();
                // The request goes out on the UI thread.
                RewardedAd.load(owner.activity, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", request, new RewardedLoadCallback(owner));
            }
        });
    }
}
