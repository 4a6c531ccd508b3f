/*
 * Fetches a ConsentManager once, at construction, through Animator.getInstance(context), and keeps
 * it in a final field for callers to read.
 */
package app.render;

import android.content.Context;

import gfx.Animator;
import gfx.ConsentManager;

/**
 * Holds the consent manager obtained for a context.
 */
public final class AdEventHandler {

    public static AdEventHandler instance;

    public final ConsentManager consentManager;

    public AdEventHandler(Context context) {
        consentManager = Animator.getInstance(context).getConsentManager();
    }

    public interface ConsentCallback {
    }

}
