package com.calrivan.interfaces;

/**
 * Reports a failure as a numeric code plus a readable message.
 */
public interface ErrorCallback {
    void onError(int errorCode, String errorMsg);
}
