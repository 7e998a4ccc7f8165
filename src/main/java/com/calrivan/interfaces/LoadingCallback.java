package com.calrivan.interfaces;

/**
 * Tells that the user answered the consent question; it reports no result or error.
 */
public interface LoadingCallback {
    void onConsentAnswered();
}
