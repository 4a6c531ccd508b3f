// Stand-in for the Google Mobile Ads SDK banner size: every adaptive banner is 50 dp high.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        return new AdSize();
    }

    /** The banner height in pixels for the context's display density. */
    public int getHeightInPixels(Context context) {
        return Math.round(50 * context.getResources().getDisplayMetrics().density);
    }
}
