package com.calrivan.interfaces;

/**
 * onResult passes result, status and message, all three as strings.
 */
public interface ProgressCallback {
    void onStart();

    void onResult(String result, String status, String message);
}
