package com.calrivan.interfaces;

/**
 * Carries only a start signal; it reports no result or error.
 */
public interface LoadingCallback {
    void onStart();
}
