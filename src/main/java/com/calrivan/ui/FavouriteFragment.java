package com.calrivan.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.calrivan.adapter.SongAdapter;
import com.calrivan.interfaces.ErrorCallback;
import com.calrivan.item.Song;
import com.calrivan.mp3player.R;
import com.calrivan.utils.DataSyncManager;
import com.calrivan.utils.MusicHelper;

import java.util.ArrayList;
import java.util.Random;

/**
 * Shows the songs hearted in the player, as the device keeps them. A tap plays the list from the
 * tapped song.
 */
public class FavouriteFragment extends DeviceListFragment {

    private ArrayList<Song> songs;
    /**
     * Marks the player's queue as this screen's list.
     */
    private String queueKey = "favourite" + new Random().nextInt(1001);

    public FavouriteFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_favourite, container, false);

        musicHelper = new MusicHelper(getActivity(), new ErrorCallback() {
            @Override
            public void onContinue(int position, String type) {
                // The favourites become the queue, unless they already are.
                musicHelper.playQueue(songs, position, queueKey, true, false, false);
            }
        });

        songs = new DataSyncManager(getActivity()).getFavourites();
        setUpList(rootView, R.id.rv_favourite, new LinearLayoutManager(getActivity()),
                new SongAdapter(getActivity(), songs, rowListener(), "favourite"));

        return rootView;
    }

    @Override
    public void updateEmptyState() {
        showState(songs.size() > 0, R.string.err_no_favourite_found);
    }
}
