package app.render;

import android.content.Context;

import gfx.Animator;
import gfx.ConsentManager;

/**
 * The consent side of the ads: holds the consent manager whose stored state ConsentListener reads
 * to decide whether ads may start.
 */
public final class AdEventHandler {

    public final ConsentManager consentManager;

    public AdEventHandler(Context ctx) {
        consentManager = Animator.getInstance(ctx).getConsentManager();
    }

    /**
     * Told when the consent info has been updated; the consent wrappers keep it as an
     * AdManager2.Callback.
     */
    public interface ConsentCallback extends AdManager2.Callback {
    }
}
