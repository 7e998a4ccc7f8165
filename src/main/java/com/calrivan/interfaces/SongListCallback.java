package com.calrivan.interfaces;

import java.util.ArrayList;

import com.calrivan.item.EqualizerChangeEvent;

/**
 * onResult carries the task's result, the server's status and message with the albums.
 */
public interface SongListCallback {
    void onStart();

    void onResult(String result, String status, String message, ArrayList<EqualizerChangeEvent> albums);
}
