/*
 * Runs one song_search request for AppConfig.searchText with the type "album" and keeps only the
 * album part of the reply. The list is rebuilt each time loadList runs. onStart empties the list
 * before the request goes out, so a repeated search never appends to old results. The reply sets
 * errorMessage: the no-albums message after a successful reply, or the server error otherwise.
 * updateEmptyState then decides from the list's size whether that message is shown.
 */
package com.calrivan.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrivan.adapter.AlbumAdapter;
import com.calrivan.interfaces.ErrorCallback;
import com.calrivan.interfaces.SyncCallback;
import com.calrivan.item.Artist;
import com.calrivan.item.EqualizerChangeEvent;
import com.calrivan.item.Song;
import com.calrivan.mp3player.R;
import com.calrivan.task.SearchTask;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.MusicHelper;

import java.util.ArrayList;

/**
 * Shows the albums that match AppConfig.searchText in a two-column grid, from one search request.
 * A tap opens the album's songs in SongByCatActivity.
 */
public class SearchAlbumsFragment extends BaseListFragment {

    private AlbumAdapter adapter;
    private ArrayList<EqualizerChangeEvent> albums;

    public SearchAlbumsFragment() {
    }

    @Override
    protected void requestList() {
        SearchTask asyncTask = new SearchTask(new SyncCallback() {
            @Override
            public void onStart() {
                // Clearing and notifying before showLoading stops the adapter from drawing a
                // previous search's albums while the new request runs.
                albums.clear();
                adapter.notifyDataSetChanged();
                showLoading();
            }

            @Override
            public void onLoaded(String result, ArrayList<Song> newSongs, ArrayList<Artist> newArtists,
                                 ArrayList<EqualizerChangeEvent> newAlbums) {
                // Only the albums of the reply are shown here.
                if (getActivity() != null) {
                    // The getActivity() check keeps a reply that arrives after the fragment has
                    // left its activity from calling getString. Only result "1" counts as success;
                    // any other value sets the server error and leaves the list empty.
                    if (result.equals("1")) {
                        albums.addAll(newAlbums);
                        adapter.notifyDataSetChanged();
                        // The no-albums message is set even when albums arrive; it only matters
                        // when the reply held no albums and the list stays empty.
                        errorMessage = getString(R.string.err_no_albums_found);

                    } else {
                        errorMessage = getString(R.string.err_server);
                    }

                    updateEmptyState();
                    progressBar.setVisibility(View.GONE);
                }
            }
        }, musicHelper.buildApiRequest("song_search", 1, "", "",
                AppConfig.searchText, "album", "", "",
                "", "", "", "", "",
                "", "", "", "", null, "", ""));
        asyncTask.execute(new String[0]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_search_albums, container, false);

        musicHelper = new MusicHelper(getActivity(), new ErrorCallback() {
            @Override
            public void onContinue(int position, String type) {
                // The tap reads the album through adapter.getItem(position), so it gets the item
                // drawn at that position.
                openSongs(R.string.albums, adapter.getItem(position));
            }
        });

        albums = new ArrayList<>();
        adapter = new AlbumAdapter(getActivity(), albums, false);

        bindViews(rootView, R.id.rv_search_albums, R.id.pb_search_albums);
        RecyclerView recyclerView = (RecyclerView) contentView;
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        routeTaps(recyclerView, "");

        loadList();

        return rootView;
    }

    @Override
    protected void updateEmptyState() {
        // Any album at all counts as content; zero albums shows the empty state with the current
        // errorMessage.
        showState(albums.size() > 0);
    }
}
