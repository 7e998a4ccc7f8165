/*
 * Fills a paged artist grid from the server's "artist_list" method. requestList sends the current
 * page, and the shared page handling appends each reply to items, using the no-artist message when
 * the list ends empty. onCreateView wires the tap path, creates the list and adapter, builds the
 * three-column grid and starts the first load.
 */
package com.calrivan.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrivan.adapter.CategoryAdapter;
import com.calrivan.interfaces.ErrorCallback;
import com.calrivan.interfaces.PlaylistCallback;
import com.calrivan.item.Artist;
import com.calrivan.mp3player.R;
import com.calrivan.task.ArtistListTask;
import com.calrivan.utils.MusicHelper;

import java.util.ArrayList;

/**
 * Shows the server's artists in a three-column grid and loads further pages as the user scrolls.
 * A tap opens the artist's page (AlbumsByArtistFragment).
 */
public class ArtistsFragment2 extends PagedListFragment<Artist> {

    public ArtistsFragment2() {
    }

    @Override
    protected void requestList() {
        // Each call asks for whatever page the base class holds now, and that page advances only
        // after a non-empty reply.
        ArtistListTask asyncTask = new ArtistListTask(new PlaylistCallback() {
            @Override
            public void onStart() {
                onPageStart();
            }

            @Override
            public void onResult(String result, String status, String message, ArrayList<Artist> newArtists) {
                onPage(result, status, message, newArtists, R.string.err_no_artist_found);
            }
        }, pageRequest("artist_list"));
        asyncTask.execute(new String[0]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_artists, container, false);

        // This is created before loadList, which checks the network through it. A grid tap reaches
        // onContinue with the tapped position, and a null from getArtist opens nothing.
        musicHelper = new MusicHelper(getActivity(), new ErrorCallback() {
            @Override
            public void onContinue(int position, String type) {
                Artist artist = ((CategoryAdapter) adapter).getArtist(position);
                if (artist != null) {
                    openArtist(artist);
                }
            }
        });

        // items must exist before the adapter, and bindViews must run before setUpGrid, which
        // casts the content view to a RecyclerView and attaches this adapter.
        items = new ArrayList<>();
        adapter = new CategoryAdapter(getActivity(), items);

        bindViews(rootView, R.id.rv_artists, R.id.pb_artists);
        setUpGrid(3);

        loadList();

        return rootView;
    }
}
