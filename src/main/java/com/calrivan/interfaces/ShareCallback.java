package com.calrivan.interfaces;

/**
 * onStart fires first, then onResult delivers the shared item's fields as strings.
 */
public interface ShareCallback {
    void onStart();

    void onResult(String order, String id, String title, String content, String type);
}
