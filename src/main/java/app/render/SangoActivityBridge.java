package app.render;

import android.app.Activity;

import com.wagame.SpExSangoSPLite.SpExSangoSP;

import consent.ActivityListener;

/** Keeps the activity and the consent callback together for a consent listener. */
public final class SangoActivityBridge implements ActivityListener {
    public final Activity activity;
    public final AdManager2.Callback callback;

    /**
     * The ConsentListener is stored as AdManager2.Callback, so it must implement that interface.
     */
    public SangoActivityBridge(SpExSangoSP activityBase, ConsentListener src) {
        this.activity = activityBase;
        this.callback = src;
    }

}
