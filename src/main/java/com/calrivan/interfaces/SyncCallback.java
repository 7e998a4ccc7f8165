package com.calrivan.interfaces;

import java.util.ArrayList;

import com.calrivan.item.Artist;
import com.calrivan.item.EqualizerChangeEvent;
import com.calrivan.item.Song;

/**
 * onLoaded delivers the task's result with the loaded songs, artists and albums lists.
 */
public interface SyncCallback {
    void onStart();

    void onLoaded(String result, ArrayList<Song> songs, ArrayList<Artist> artists, ArrayList<EqualizerChangeEvent> albums);
}
