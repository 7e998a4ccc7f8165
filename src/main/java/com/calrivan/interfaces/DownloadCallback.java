package com.calrivan.interfaces;

/**
 * onResult reports the item id, its old and new names, and an error code.
 */
public interface DownloadCallback {
    void onStart();

    void onResult(String id, String oldName, String newName, int errorCode);
}
