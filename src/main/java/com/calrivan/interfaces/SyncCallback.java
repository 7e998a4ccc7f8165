package com.calrivan.interfaces;

import java.util.ArrayList;

import com.calrivan.item.Artist;
import com.calrivan.item.EqualizerChangeEvent;
import com.calrivan.item.Song;

/**
 * onLoaded delivers a title with the loaded songs, artists and playlists lists.
 */
public interface SyncCallback {
    void onStart();

    void onLoaded(String title, ArrayList<Song> songList, ArrayList<Artist> artists, ArrayList<EqualizerChangeEvent> playlists);
}
