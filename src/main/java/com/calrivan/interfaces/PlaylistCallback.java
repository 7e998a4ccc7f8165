package com.calrivan.interfaces;

import java.util.ArrayList;

import com.calrivan.item.Artist;

/**
 * onResult carries the task's result, the server's status and message with the artists.
 */
public interface PlaylistCallback {
    void onStart();

    void onResult(String result, String status, String message, ArrayList<Artist> artists);
}
