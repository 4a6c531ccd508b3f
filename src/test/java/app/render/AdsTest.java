/*
 * Builds the Activity and runs 60 splash frames so the ad loaders start, then checks the ad
 * manager's fields after each action. Each test waits in start until an interstitial and a
 * rewarded ad are both loaded. It then checks one path: the consent state and a reloaded
 * interstitial, the reward count after a rewarded show on the UI thread, or the banner view's
 * visibility.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.wagame.SpExSangoSPLite.SpExSangoSP;
import gl.PaintingGL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Ads as the Activity and the renderer's startup wire them: consent, loaders, shows, banners. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest {
    SpExSangoSP activity;
    AdManager ads;

    /** The Activity (its consent update) and the splash frames that start the ad loaders. */
    void start() throws Exception {
        Play.describeMedia();
        activity = Robolectric.buildActivity(SpExSangoSP.class).setup().get();
        ads = activity.ads;
        PaintingGL gl = Play.start(activity);
        for (int f = 0; f < 60; f++) {
            Play.frame(activity, gl);
        }
        // Both ads must be loaded before any test acts, or the shows below would have nothing to
        // show.
        assertTrue(Play.until(() -> ads.interstitialAd != null && ads.rewardedAd != null));
    }

    @Test
    public void consentStartsAdsAndADismissedInterstitialIsReloaded() throws Exception {
        start();
        assertEquals(2, ads.initState);
        // Keeping the shown ad lets the wait below tell a newly loaded interstitial from the same
        // object still held.
        InterstitialAd shown = ads.interstitialAd;
        new RewardedShowThread(ads).start();
        assertTrue(Play.until(() -> ads.interstitialAd != null && ads.interstitialAd != shown));
        assertEquals(2, ads.interstitialState);
    }

    @Test
    public void aRewardedAdShownPaysTheShopsCount() throws Exception {
        start();
        activity.runOnUiThread(new RewardedShowRunnable(ads));
        assertEquals(2, ads.rewardShowCount);
    }

    @Test
    public void bannersShowAndHideOnTheUiThread() throws Exception {
        start();
        ads.showBanner();
        // The banner's visibility changes on the UI thread, so it is polled instead of read once.
        assertTrue(Play.until(() -> ads.bannerView.getVisibility() == View.VISIBLE));
        ads.hideBanner();
        assertTrue(Play.until(() -> ads.bannerView.getVisibility() == View.GONE));
    }
}
