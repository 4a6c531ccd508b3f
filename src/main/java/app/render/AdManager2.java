package app.render;

import android.content.Context;

import gfx.Animator;
import gfx.ConsentManager;

/**
 * Holds the consent manager obtained for a context.
 */
public final class AdManager2 {

    public static AdManager2 instance;

    public final ConsentManager store;

    public AdManager2(Context ctx) {
        // Fetched once at construction and kept for the object's life.
        store = Animator.getInstance(ctx).getConsentManager();
    }

    /**
     * Marker interface with no methods; the consent wrappers store ConsentListener under this
     * type.
     */
    public interface Callback {
    }

}
