/*
 * Stand-in for the Google Consent SDK's ConsentStatus: whether ads may be personalised.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
