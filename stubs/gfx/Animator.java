// Stand-in for the consent SDK's per-process entry point that hands out the consent manager.
package gfx;

import android.content.Context;

public final class Animator {
    private static Animator instance;
    private final ConsentManager consentManager;

    private Animator(Context context) {
        consentManager = new ConsentManager(context);
    }

    /** One instance per process, so every caller shares one consent state. */
    public static synchronized Animator getInstance(Context context) {
        if (instance == null) instance = new Animator(context.getApplicationContext());
        return instance;
    }

    public ConsentManager getConsentManager() {
        return consentManager;
    }
}
