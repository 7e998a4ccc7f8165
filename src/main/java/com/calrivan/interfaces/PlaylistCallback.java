package com.calrivan.interfaces;

import java.util.ArrayList;

import com.calrivan.item.Artist;

/**
 * onResult carries an artist id, name and artwork with the loaded list.
 */
public interface PlaylistCallback {
    void onStart();

    void onResult(String artistId, String artistName, String artwork, ArrayList<Artist> playlist);
}
