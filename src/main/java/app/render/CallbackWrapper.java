package app.render;

import consent.Listener;

/** Keeps the consent callback for a consent listener. */
public final class CallbackWrapper implements Listener {
    public final AdEventHandler.ConsentCallback callback;

    /**
     * Only stores the callback; ListenerWrapper casts it back to ConsentListener.
     */
    public CallbackWrapper(ConsentListener callback) {
        this.callback = callback;
    }

}
