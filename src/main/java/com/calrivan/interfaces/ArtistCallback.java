package com.calrivan.interfaces;

import java.util.ArrayList;

import com.calrivan.item.Song;

/**
 * onResult carries an album id, name and artwork with its songs.
 */
public interface ArtistCallback {
    void onStart();

    void onResult(String albumId, String albumName, String artwork, ArrayList<Song> songList);
}
