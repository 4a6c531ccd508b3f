// Stand-in for the consent SDK's consent manager: keeps the consent state in SharedPreferences
// under the keys the game reads, and its update always finds that no consent is required.
package gfx;

import android.content.Context;
import android.content.SharedPreferences;

import consent.UpdateListener;

public final class ConsentManager {
    public final Object lock = new Object();
    public boolean infoUpdated;
    public final Storage storage;

    ConsentManager(Context context) {
        storage = new Storage(context.getSharedPreferences("consent", Context.MODE_PRIVATE));
    }

    /**
     * The consent-info update: stores status 1 (not required) and requirement NOT_REQUIRED, marks
     * the info updated, then tells the listener, without error.
     */
    public void requestUpdate(UpdateListener listener) {
        storage.preferences.edit().putInt("consent_status", 1)
                .putString("privacy_options_requirement_status", "NOT_REQUIRED").apply();
        synchronized (lock) {
            infoUpdated = true;
        }
        listener.onUpdated(null);
    }

    public static final class Storage {
        public final SharedPreferences preferences;

        Storage(SharedPreferences preferences) {
            this.preferences = preferences;
        }
    }
}
