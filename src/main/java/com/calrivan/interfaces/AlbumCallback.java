package com.calrivan.interfaces;

import java.util.ArrayList;

import com.calrivan.item.Playlist;

/**
 * onResult carries the artist's id, name and artwork with that artist's albums.
 */
public interface AlbumCallback {
    void onStart();

    void onResult(String artistId, String artistName, String artwork, ArrayList<Playlist> albums);
}
