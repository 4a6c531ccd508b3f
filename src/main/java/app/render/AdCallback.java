package app.render;

import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * Full-screen content callbacks for an AdManager; each one logs under the "GameAds" tag.
 */
public final class AdCallback extends FullScreenContentCallback {
    public final AdManager owner;
    public AdCallback(final AdManager adManager) {
        super();
        owner = adManager;
    }
    
    @Override
    public final void onAdDismissedFullScreenContent() {
    	
        // Called when fullscreen content is dismissed.
        Log.d("GameAds", "Ad was dismissed.");

        // A rewarded ad can be shown only once, so the dismissed one is dropped and the next loaded.
        owner.rewardedAd = null;
        new RewardedAdLoader(owner).start();
    }
    
    @Override
    public final void onAdFailedToShowFullScreenContent(AdError error) {
    	
        // Called when fullscreen content failed to show.
        Log.d("GameAds", "Ad failed to show.");
    }
    
    @Override
    public final void onAdShowedFullScreenContent() {
        // Called when fullscreen content is shown.
        Log.d("GameAds", "Ad was shown.");
    }
}
