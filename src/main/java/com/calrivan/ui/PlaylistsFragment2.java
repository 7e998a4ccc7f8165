/*
 * Fetches the server's playlists one page at a time through PlaylistTask and turns each returned
 * Playlist into the tile type AlbumAdapter draws. It then hands the page to the paged base class
 * through onPage, along with the message to show when nothing is found. onCreateView creates
 * musicHelper, items and adapter before loadList starts the first request. The tap callback looks
 * up the same items list by position.
 */
package com.calrivan.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrivan.adapter.AlbumAdapter;
import com.calrivan.interfaces.AlbumCallback;
import com.calrivan.interfaces.ErrorCallback;
import com.calrivan.item.EqualizerChangeEvent;
import com.calrivan.item.Playlist;
import com.calrivan.mp3player.R;
import com.calrivan.task.PlaylistTask;
import com.calrivan.utils.MusicHelper;

import java.util.ArrayList;

/**
 * Shows the server's playlists in a two-column grid and loads further pages as the user scrolls.
 * A tap opens the playlist's songs in SongByCatActivity. Each playlist is shown as an album tile
 * (id, name, image, thumb, next page), which is what AlbumAdapter draws.
 */
public class PlaylistsFragment2 extends PagedListFragment<EqualizerChangeEvent> {

    public PlaylistsFragment2() {
    }

    @Override
    protected void requestList() {
        // The callback forwards the task's start to onPageStart and its result to onPage;
        // pageRequest("playlist") builds the request body for the page to fetch.
        PlaylistTask asyncTask = new PlaylistTask(new AlbumCallback() {
            @Override
            public void onStart() {
                onPageStart();
            }

            @Override
            public void onResult(String result, String status, String message, ArrayList<Playlist> newPlaylists) {
                // Each tile keeps the playlist's id, name, image, thumb and next-page value in
                // that order; an empty reply gives an empty tile list.
                ArrayList<EqualizerChangeEvent> tiles = new ArrayList<>();
                for (Playlist playlist : newPlaylists) {
                    tiles.add(new EqualizerChangeEvent(playlist.getId(), playlist.getName(),
                            playlist.getImage(), playlist.getThumb(), playlist.getNextPage()));
                }
                onPage(result, status, message, tiles, R.string.err_no_playlist_found);
            }
        }, pageRequest("playlist"));
        asyncTask.execute(new String[0]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_playlists, container, false);

        musicHelper = new MusicHelper(getActivity(), new ErrorCallback() {
            @Override
            public void onContinue(int position, String type) {
                // position indexes items, the list the adapter draws, so the tap resolves to the
                // tile shown at that position.
                openSongs(R.string.playlist, items.get(position));
            }
        });

        items = new ArrayList<>();
        adapter = new AlbumAdapter(getActivity(), items, true);

        bindViews(rootView, R.id.rv_playlists, R.id.pb_playlists);
        setUpGrid(2);

        loadList();

        return rootView;
    }
}
