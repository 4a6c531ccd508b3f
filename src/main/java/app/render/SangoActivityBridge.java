package app.render;

import android.app.Activity;

import com.wagame.SpExSangoSPLite.SpExSangoSP;

import consent.ActivityListener;

/** Keeps the activity and the consent callback together for a consent listener. */
public final class SangoActivityBridge implements ActivityListener {
    public final Activity activity;
    public final AdEventHandler.ConsentCallback callback;

    /**
     * The ConsentListener is stored as AdEventHandler.ConsentCallback, so it must implement that interface.
     */
    public SangoActivityBridge(SpExSangoSP activity, ConsentListener callback) {
        this.activity = activity;
        this.callback = callback;
    }

}
