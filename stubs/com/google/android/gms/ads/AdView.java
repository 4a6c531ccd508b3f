// Stand-in for the Google Mobile Ads SDK banner view: a plain View whose loads always succeed.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public final class AdView extends View {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Reports the banner loaded to the listener, if one is set, on the calling (UI) thread. */
    public void loadAd(AdRequest request) {
        if (listener != null) listener.onAdLoaded();
    }
}
