/*
 * Fills a two-column album grid from the server's "album_list" method, with PagedListFragment
 * handling the paging and view state. requestList builds an AlbumListTask from pageRequest and
 * forwards its start and result to onPageStart and onPage, along with the album-specific empty
 * message. onCreateView creates musicHelper, items and adapter, binds the list and progress views,
 * sets up the grid and then calls loadList.
 */
package com.calrivan.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrivan.adapter.AlbumAdapter;
import com.calrivan.interfaces.ErrorCallback;
import com.calrivan.interfaces.SongListCallback;
import com.calrivan.item.EqualizerChangeEvent;
import com.calrivan.mp3player.R;
import com.calrivan.task.AlbumListTask;
import com.calrivan.utils.MusicHelper;

import java.util.ArrayList;

/**
 * Shows the server's albums in a two-column grid and loads further pages as the user scrolls. A
 * tap opens the album's songs in SongByCatActivity.
 */
public class AlbumsFragment2 extends PagedListFragment<EqualizerChangeEvent> {

    public AlbumsFragment2() {
    }

    @Override
    protected void requestList() {
        AlbumListTask asyncTask = new AlbumListTask(new SongListCallback() {
            @Override
            public void onStart() {
                onPageStart();
            }

            @Override
            public void onResult(String result, String status, String message, ArrayList<EqualizerChangeEvent> newAlbums) {
                onPage(result, status, message, newAlbums, R.string.err_no_albums_found);
            }
        }, pageRequest("album_list"));
        asyncTask.execute(new String[0]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_albums, container, false);

        musicHelper = new MusicHelper(getActivity(), new ErrorCallback() {
            @Override
            public void onContinue(int position, String type) {
                // MusicHelper calls this with the tapped position. The album at that position is
                // opened under the R.string.albums type.
                openSongs(R.string.albums, items.get(position));
            }
        });

        // A new list is made on each view creation, so a recreated view starts with no albums.
        items = new ArrayList<>();
        adapter = new AlbumAdapter(getActivity(), items, true);

        bindViews(rootView, R.id.rv_albums, R.id.pb_albums);
        setUpGrid(2);

        loadList();

        return rootView;
    }
}
