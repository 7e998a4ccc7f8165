package com.calrivan.interfaces;

import java.util.ArrayList;

import com.calrivan.item.Artist;
import com.calrivan.item.EqualizerChangeEvent;
import com.calrivan.item.PlaylistInfo;
import com.calrivan.item.Song;

/**
 * onLoaded returns the task's result with four separate result lists, one for each kind of
 * result.
 */
public interface SearchResultCallback {
    void onStart();

    void onLoaded(String result, ArrayList<PlaylistInfo> banners, ArrayList<EqualizerChangeEvent> albums, ArrayList<Artist> artists,
                  ArrayList<Song> songs);
}
