package com.calrivan.interfaces;

import java.util.ArrayList;

import com.calrivan.item.EqualizerChangeEvent;

/**
 * onResult carries a playlist id, name and artwork with the loaded list.
 */
public interface SongListCallback {
    void onStart();

    void onResult(String playlistId, String playlistName, String artwork, ArrayList<EqualizerChangeEvent> songList);
}
