/*
 * Reacts to a finished consent-info update. It reads the consent state that the owner's consent
 * manager keeps in preferences, and starts ad setup through AdManager.init when that state allows
 * it.
 */
package app.render;

import android.util.Log;

import consent.ConsentFormError;
import consent.Easing;
import gfx.ConsentManager;

/**
 * Consent-info callback: logs any error, then initializes ads on the owning
 * {@link AdManager} when the stored consent status is 1 or 3, or when the
 * privacy-options requirement status resolves to 3.
 */
public final class ConsentListener implements AdEventHandler.ConsentCallback {
    public final AdManager owner;

    public ConsentListener(AdManager owner) {
        this.owner = owner;
    }

    public final void onConsentInfoUpdated(ConsentFormError consentError) {
        if (consentError != null) {
            owner.getClass();
            Log.w("GameAds", String.format("%s: %s", consentError.errorCode, consentError.message));
        }
        ConsentManager consentManager = owner.consentHandler.consentManager;
        boolean isConsentInfoUpdated;
        // The infoUpdated flag is read under the manager's lock. Until it is set, the stored
        // preferences are not consulted and the status counts as 0.
        synchronized (consentManager.lock) {
            isConsentInfoUpdated = consentManager.infoUpdated;
        }
        boolean isConsentGiven = false;
        int consentStatus = 0;
        if (!isConsentInfoUpdated) {
            consentStatus = 0;
        } else {
            consentStatus = consentManager.storage.preferences.getInt("consent_status", 0);
        }
        isConsentGiven = consentStatus == 1 || consentStatus == 3;
        if (isConsentGiven) {
            owner.init(owner.activity);
        }
        // The flag is read again under the lock for the second check. While it is still unset, the
        // requirement status is taken as 1, so this branch never calls init.
        consentManager = owner.consentHandler.consentManager;
        synchronized (consentManager.lock) {
            isConsentInfoUpdated = consentManager.infoUpdated;
        }
        // Both checks can pass in the same call, and then init runs twice.
        if ((!isConsentInfoUpdated ? 1 : Easing.parseStatus(consentManager.storage.preferences.getString("privacy_options_requirement_status", "UNKNOWN"))) == 3) {
            owner.init(owner.activity);
        }
    }
}
