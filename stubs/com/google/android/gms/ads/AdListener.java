// Stand-in for the Google Mobile Ads SDK banner listener.
package com.google.android.gms.ads;

public abstract class AdListener {
    public abstract void onAdLoaded();

    public abstract void onAdFailedToLoad(LoadAdError error);
}
