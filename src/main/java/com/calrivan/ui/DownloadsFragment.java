package com.calrivan.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.calrivan.adapter.OfflineSongAdapter;
import com.calrivan.interfaces.ErrorCallback;
import com.calrivan.item.Song;
import com.calrivan.mp3player.R;
import com.calrivan.utils.DataSyncManager;
import com.calrivan.utils.MusicHelper;

import java.util.ArrayList;
import java.util.Random;

/**
 * Shows the downloaded songs. A tap plays them as the downloads queue; the row menu shares or
 * deletes a download.
 */
public class DownloadsFragment extends DeviceListFragment {

    private ArrayList<Song> songs;
    /**
     * Marks the player's queue as this screen's list; the list's size is appended, so a queue
     * taken before a download was deleted is replaced.
     */
    private String queueKey = "downloads" + new Random().nextInt(1001);

    public DownloadsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_downloads, container, false);

        musicHelper = new MusicHelper(getActivity(), new ErrorCallback() {
            @Override
            public void onContinue(int position, String type) {
                // The downloads become the queue, unless they already are; the files play from
                // the device, not from the server.
                musicHelper.playQueue(songs, position, queueKey + songs.size(), false, true, false);
            }
        });

        songs = new DataSyncManager(getActivity()).getDownloads();
        setUpList(rootView, R.id.rv_downloads, new LinearLayoutManager(getActivity()),
                new OfflineSongAdapter(getActivity(), songs, rowListener(), "downloads"));

        return rootView;
    }

    @Override
    public void updateEmptyState() {
        showState(songs.size() > 0, R.string.err_no_downloads_found);
    }
}
