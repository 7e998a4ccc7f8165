/*
 * Loads the device's playlists once, when the view is made, and shows them in a grid. A tap starts
 * SongByMyPlaylistActivity with the tapped playlist as the "item" extra. Emptiness is checked on
 * setup and again whenever the adapter reports through onStart.
 */
package com.calrivan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;

import com.calrivan.adapter.PlaylistAdapter;
import com.calrivan.interfaces.ItemClickListener;
import com.calrivan.item.PlaylistItem;
import com.calrivan.mp3player.R;
import com.calrivan.mp3player.SongByMyPlaylistActivity;
import com.calrivan.utils.DataSyncManager;

import java.util.ArrayList;

/**
 * Shows the playlists of online songs kept on the device, in a two-column grid. A tap opens the
 * playlist's songs in SongByMyPlaylistActivity; the tile's menu removes the playlist.
 */
public class MyPlaylistFragment extends DeviceListFragment {

    /**
     * This is kept as a field so the tap listener can reach the adapter, which is assigned before
     * any tap can arrive.
     */
    private PlaylistAdapter adapter;
    private ArrayList<PlaylistItem> playlists;

    public MyPlaylistFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_my_playlist, container, false);

        // This must be loaded before setUpList, which calls updateEmptyState and so reads the
        // list's size.
        playlists = new DataSyncManager(getActivity()).getPlaylists(true);
        adapter = new PlaylistAdapter(getActivity(), playlists, new ItemClickListener() {
            @Override
            public void onStart() {
                // The last playlist was removed.
                updateEmptyState();
            }

            @Override
            public void onItemClick(int position) {
                // Taps go straight to the activity rather than through musicHelper, so no
                // interstitial step runs for this screen.
                Intent intent = new Intent(getActivity(), SongByMyPlaylistActivity.class);
                intent.putExtra("item", adapter.getPlaylist(position));
                startActivity(intent);
            }
        }, true);

        // The grid has two columns. setUpList also chooses at once between the grid and the
        // no-playlist view.
        setUpList(rootView, R.id.rv_my_playlist, new GridLayoutManager(getActivity(), 2), adapter);

        return rootView;
    }

    @Override
    public void updateEmptyState() {
        showState(playlists.size() > 0, R.string.err_no_playlist_found);
    }
}
