package com.calrivan.interfaces;

import java.util.ArrayList;

import com.calrivan.item.Song;

/**
 * onResult carries the task's result, the server's status and message with the songs.
 */
public interface ArtistCallback {
    void onStart();

    void onResult(String result, String status, String message, ArrayList<Song> songs);
}
