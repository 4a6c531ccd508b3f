/*
 * Manages the game's banner, second banner and interstitial ads through the Google Mobile Ads SDK.
 * init must run first: it starts SDK initialisation on a worker thread, and initState moves from 1
 * to 2 when the SDK reports completion, or to 3 if initialize throws. loadInterstitial polls that
 * state for up to 6 s before requesting an ad. The show and hide methods start a thread only to
 * post work back to the UI thread, where the static apply* helpers change view visibility and the
 * shown flags. The show, hide and load methods return at once while ready is false, and static
 * loading flags stop a second load from starting while one is running.
 */
package app.render;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.wagame.SpExSangoSPLite.SpExSangoSP;

public final class AdManager {

    /**
     * Set by init; getAdSize and every posted UI task dereference it, so init must have run before
     * any show, hide or load call gets past its ready check.
     */
    public SpExSangoSP activity;
    public AdEventHandler consentHandler;
    public RewardedAd rewardedAd;
    public InterstitialAd interstitialAd;
    public RelativeLayout adContainer;
    public AdView bannerView;
    public AdView secondBannerView;
    /**
     * When false, showBanner, hideBanner and both main-banner apply helpers leave the main banner
     * untouched.
     */
    public boolean bannerEnabled = true;
    public boolean bannerListenerSet = false;
    public boolean secondBannerListenerSet = false;
    public boolean ready = false;
    public boolean initRequested = false;
    public int initState = 0;           // 0=idle, 1=requesting, 2=done, 3=error
    public boolean bannerShown = false;
    public boolean secondBannerShown = false;
    /**
     * Starts at 50 and is replaced with the adaptive banner height in pixels each time the main
     * banner is made visible with a view present.
     */
    public int bannerHeightPx = 50;
    public int rewardShowCount = 0;
    public int bannerLoadState = 0;
    public int secondBannerLoadState = 0;
    public int secondBannerShowCount = 0;
    /**
     * Display time summed over shows of the second banner; hideSecondBanner adds to it and resets
     * it once it passes 5000 ms.
     */
    public long secondBannerShowTimeMs = 0L;
    public long secondBannerShowStartMs = 0L;
    public int interstitialState = 0;   // 0=idle, 1=loading, 2=loaded, 3=failed
    /**
     * These static flags are shared by every AdManager instance, not held per object.
     */
    public static boolean interstitialLoading;
    public static boolean rewardedCallbackSet;
    public static boolean bannerLoading;
    public static boolean secondBannerLoading;

    /**
     * Must run on the UI thread because it changes view visibility; showBanner and
     * hideSecondBanner post it there. bannerShown is set even while bannerView is still null.
     */
    public static void applyBannerVisible(AdManager ads) {
        if(ads.ready) {
            if(ads.bannerEnabled) {
                ads.bannerShown = true; // shows banner
                if(ads.bannerView != null) {
                    // View.GONE, used to hide it, also releases the banner's layout space.
                    ads.bannerView.setVisibility(View.VISIBLE);
                    // The height is measured again each time, so it follows the current screen
                    // width and orientation through getAdSize.
                    ads.bannerHeightPx = ads.getAdSize().getHeightInPixels(ads.activity);
                }
            }
        }
    }

    /**
     * Clears bannerShown even when no view exists yet, so the flag matches the intended state.
     */
    public static void applyBannerHidden(AdManager ads) {
        if(ads.ready) {
            if(ads.bannerEnabled) {
                ads.bannerShown = false; // hides banner
                if(ads.bannerView != null) {
                    ads.bannerView.setVisibility(View.GONE);
                }
            }
        }
    }

    // shows the second banner and starts timing how long it is displayed
    public static void applySecondBannerVisible(AdManager ads) {
        if(ads.ready) {
            ads.secondBannerShown = true; // shows second banner
            if(ads.secondBannerView != null) {
                ads.secondBannerView.setVisibility(View.VISIBLE);
                // Display time is only tracked once secondBannerLoadState reaches 2.
                if(ads.secondBannerLoadState >= 2) {
                    ++ads.secondBannerShowCount;
                    // The start time only matters while secondBannerShowCount is above zero, which
                    // hideSecondBanner checks before using it.
                    ads.secondBannerShowStartMs = System.currentTimeMillis();
                }
            }
        }
    }

    public final void init(SpExSangoSP activity) {
        // A second call is ignored while a request is pending or finished; only a throwing
        // initialize clears initRequested, so init can then be retried.
        if(this.initRequested) return;
        this.activity = activity;
        this.initRequested = true;
        this.initState = 1;
        (new Thread(){ public final void run() {
            super.run();
            try {
                // initialize returns before setup finishes; initState becomes 2 only from this
                // listener, which loadInterstitial waits on.
                MobileAds.initialize(AdManager.this.activity, new OnInitializationCompleteListener(){
                    public final void onInitializationComplete(InitializationStatus status) {
                        Log.d("GameAds", "MobileAds Init.");
                        AdManager.this.initState = 2;
                    }
                });
            } catch (Exception exc) {
                // An exception from initialize records the error state and reopens init for
                // another attempt.
                AdManager.this.initState = 3;
                AdManager.this.initRequested = false;
            }

        }}).start();
    }

    // hides the second banner; once its display time adds up to over 5 s an AdLoaderThread is started
    public final void hideSecondBanner() {
        // ready is checked here and again on the UI thread, since it can change between posting
        // and running.
        if(!this.ready) return;
        (new Thread(){ public final void run() {
            super.run();
            AdManager.this.activity.runOnUiThread(new Runnable(){
                public final void run() {
                    AdManager ads = AdManager.this;
                    if(ads.ready) {
                        ads.secondBannerShown = false; // hides second banner
                        if(ads.secondBannerView != null) {
                            ads.secondBannerView.setVisibility(View.GONE);
                            // The counters restart each time the total passes the limit. While
                            // secondBannerLoading stays set, no further AdLoaderThread is
                            // started.
                            if(ads.secondBannerShowCount > 0 && ads.secondBannerLoadState >= 2) {
                                // Adds the time since the last counted show, e.g. shows of 3000 ms
                                // and 2500 ms add up to 5500 ms, which passes the 5000 ms limit
                                // and starts a reload.
                                ads.secondBannerShowTimeMs += System.currentTimeMillis() - ads.secondBannerShowStartMs;
                                if(ads.secondBannerShowTimeMs > 5000L) {
                                    ads.secondBannerShowStartMs = System.currentTimeMillis();
                                    ads.secondBannerShowCount = 0;
                                    ads.secondBannerShowTimeMs = 0L;
                                    if(ads.ready && !AdManager.secondBannerLoading) {
                                        AdManager.secondBannerLoading = true;
                                        new AdLoaderThread(ads).start();
                                    }
                                }
                            }
                        }
                    }
                    // The main banner returns after the second one hides, but only while
                    // bannerLoadState is below 3.
                    if(ads.bannerLoadState < 3) AdManager.applyBannerVisible(ads);
                }
            });
        }}).start();
    }

    /**
     * Checks ready and bannerEnabled before starting a thread, then posts applyBannerHidden, which
     * checks both again on the UI thread.
     */
    public final void hideBanner() {
        if(!this.ready) return;
        if(!this.bannerEnabled) return;
        (new Thread(){ public final void run() {
          AdManager.this.activity.runOnUiThread(new Runnable(){
              public final void run() {
                  AdManager.applyBannerHidden(AdManager.this);
              }
          });
      }}).start();
    }

    /**
     * Same two checks as hideBanner, then posts applyBannerVisible to the UI thread.
     */
    public final void showBanner() {
        if (!this.ready)
            return;
        if (!this.bannerEnabled)
            return;
        (new Thread(){
            public final void run() {
                AdManager.this.activity.runOnUiThread(new Runnable(){
                    public final void run() {
                        AdManager.applyBannerVisible(AdManager.this);
                    }
                });
            }
        }).start();
    }

    /**
     * Converts the screen width from pixels to dp and asks the SDK for the anchored adaptive
     * banner size for the current orientation, e.g. 1080 px at density 3.0 gives 360 dp; the int
     * cast drops any fractional dp.
     */
    public final AdSize getAdSize() {
        Display display = this.activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float widthPixels = (float)metrics.widthPixels;
        float density = metrics.density;
        int widthDp = (int)(widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this.activity, widthDp);
    }

    /**
     * interstitialLoading is cleared by either load callback, or on the UI thread if starting the
     * request throws, after which a later call can start a new load.
     */
    public final void loadInterstitial() {
        if(!this.ready) return;
        if(interstitialLoading) return;
        interstitialLoading = true;
        (new Thread(){
            public final void run() {
                super.run();
                long start = System.currentTimeMillis();

                // wait up to 6 s for MobileAds initialisation
                while(AdManager.this.initState < 2) {
                    if(System.currentTimeMillis() - start >= 6000L) {
                        break;
                    }
                }

                // The request itself is issued from the UI thread.
                AdManager.this.activity.runOnUiThread(new Runnable() {
                    public final void run() {
                        try {
                            AdManager.this.interstitialState = 1;
                            AdRequest request = (new AdRequest.Builder()).build();
                            InterstitialAd.load(AdManager.this.activity, "ca-app-pub-0000000000000000/0000000000", request, new InterstitialAdLoadCallback() {
                                @Override
                                public final void onAdFailedToLoad(LoadAdError error) {
                                    AdManager.this.interstitialState = 3;
                                    AdManager.this.interstitialAd = null;
                                    AdManager.interstitialLoading = false;
                                }

                                @Override
                                public final void onAdLoaded(InterstitialAd ad) {
                                    AdManager.this.interstitialAd = ad;
                                    AdManager.this.interstitialState = 2;
                                    AdManager.interstitialLoading = false;
                                    if (ad != null) {
                                        // Attaching the callback here hands this manager to
                                        // FullScreenCallback for the loaded ad.
                                        ad.setFullScreenContentCallback(new FullScreenCallback(AdManager.this));
                                    }

                                }
                            });
                        } catch (Exception exc) {
                            // If building or starting the request throws, only the flag is
                            // cleared; interstitialState stays at 1.
                            AdManager.interstitialLoading = false;
                        }

                    }
                });
            }
        }).start();
    }
}
