package com.calrivan.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrivan.adapter.SongAdapter;
import com.calrivan.interfaces.ArtistCallback;
import com.calrivan.interfaces.ErrorCallback;
import com.calrivan.interfaces.ItemClickListener;
import com.calrivan.item.Song;
import com.calrivan.mp3player.R;
import com.calrivan.task.SongListTask;
import com.calrivan.utils.MusicHelper;

import java.util.ArrayList;
import java.util.Random;

/**
 * Shows all the server's songs, page by page as the user scrolls. A tap plays the list from the
 * tapped song.
 */
public class AllSongsFragment extends PagedListFragment<Song> {

    /**
     * Marks the player's queue as this screen's list; the list's size is appended, so a queue
     * taken before more pages arrived is replaced.
     */
    private String queueKey = "allsongs" + new Random().nextInt(1001);

    public AllSongsFragment() {
    }

    @Override
    protected void requestList() {
        SongListTask asyncTask = new SongListTask(new ArtistCallback() {
            @Override
            public void onStart() {
                onPageStart();
            }

            @Override
            public void onResult(String result, String status, String message, ArrayList<Song> newSongs) {
                onPage(result, status, message, newSongs, R.string.err_no_songs_found);
            }
        }, pageRequest("all_songs"));
        asyncTask.execute(new String[0]);
    }

    /**
     * Makes the loaded songs the player's queue, unless it already is, and plays the one at
     * position.
     */
    private void playSong(int position) {
        ArrayList<Song> queue = new ArrayList<>();
        for (Song song : items) {
            if (song != null) {
                queue.add(song);
            }
        }
        musicHelper.playQueue(queue, position, queueKey + queue.size(), true, false, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_all_songs, container, false);

        musicHelper = new MusicHelper(getActivity(), new ErrorCallback() {
            @Override
            public void onContinue(int position, String type) {
                playSong(position);
            }
        });

        items = new ArrayList<>();
        adapter = new SongAdapter(getActivity(), items, new ItemClickListener() {
            @Override
            public void onStart() {
                // Only the "playlist" source removes rows, so this list never empties itself.
            }

            @Override
            public void onItemClick(int position) {
                musicHelper.showInterstitialThen(position, "");
            }
        }, "songs");

        bindViews(rootView, R.id.rv_all_songs, R.id.pb_all_songs);
        setUpRows();

        loadList();

        return rootView;
    }
}
