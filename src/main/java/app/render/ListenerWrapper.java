/*
 * Turns consent status updates into calls on the stored callback, cast to ConsentListener on each
 * update.
 */
package app.render;

import consent.ConsentStatus;
import consent.UpdateListener;

/** Forwards consent updates to the wrapped {@link ConsentListener}. */
public final class ListenerWrapper implements UpdateListener {
    public final AdEventHandler.ConsentCallback callback;

    public ListenerWrapper(AdEventHandler.ConsentCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onUpdated(ConsentStatus consentStatus) {
        ((ConsentListener) callback).onConsentInfoUpdated(consentStatus);
    }
}
