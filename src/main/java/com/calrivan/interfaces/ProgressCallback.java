package com.calrivan.interfaces;

/**
 * onResult passes title, message and value, all three as strings.
 */
public interface ProgressCallback {
    void onStart();

    void onResult(String title, String message, String value);
}
