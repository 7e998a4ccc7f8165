package com.calrivan.interfaces;

import java.util.ArrayList;

import com.calrivan.item.Playlist;

/**
 * onResult carries the task's result, the server's status and message with the playlists.
 */
public interface AlbumCallback {
    void onStart();

    void onResult(String result, String status, String message, ArrayList<Playlist> playlists);
}
