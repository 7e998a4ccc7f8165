package com.calrivan.interfaces;

/**
 * onResult reports the task's result, the server's status and message, and the rating.
 */
public interface DownloadCallback {
    void onStart();

    void onResult(String result, String status, String message, int rating);
}
