/*
 * Stand-in for the Google Consent SDK's ConsentInformation: keeps the consent status it is given,
 * UNKNOWN at first, for the life of the process.
 */
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {

    private static ConsentInformation instance;

    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public synchronized ConsentStatus getConsentStatus() {
        return consentStatus;
    }

    public synchronized void setConsentStatus(ConsentStatus consentStatus) {
        this.consentStatus = consentStatus;
    }
}
