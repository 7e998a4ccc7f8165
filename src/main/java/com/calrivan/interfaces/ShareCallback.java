package com.calrivan.interfaces;

/**
 * onStart fires first, then onResult delivers the login's fields as strings.
 */
public interface ShareCallback {
    void onStart();

    void onResult(String result, String status, String message, String userId, String userName);
}
