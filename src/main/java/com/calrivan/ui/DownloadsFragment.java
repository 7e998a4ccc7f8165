package com.calrivan.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrivan.adapter.OfflineSongAdapter;
import com.calrivan.interfaces.ErrorCallback;
import com.calrivan.interfaces.ItemClickListener;
import com.calrivan.item.Song;
import com.calrivan.mp3player.PlayerService;
import com.calrivan.mp3player.R;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.DataSyncManager;
import com.calrivan.utils.MusicHelper;

import java.util.ArrayList;
import java.util.Random;

/**
 * Shows the downloaded songs. A tap plays them as the downloads queue; the row menu shares or
 * deletes a download.
 */
public class DownloadsFragment extends Fragment {

    private FrameLayout emptyContainer;
    private RecyclerView recyclerView;
    private OfflineSongAdapter adapter;
    private ArrayList<Song> songs;
    private MusicHelper itemRouter;
    /**
     * Marks the player's queue as this screen's list; the list's size is appended, so a queue
     * taken before a download was deleted is replaced.
     */
    private String queueTag = "downloads" + new Random().nextInt(1001);

    public DownloadsFragment() {
    }

    /**
     * Makes the downloads the player's queue, unless they already are, and plays the one at
     * position. The files play from the device, not from the server.
     */
    private void playSong(int position) {
        String tag = queueTag + songs.size();

        AppConfig.isPlayed = true;
        AppConfig.isOnline = false;
        AppConfig.isDownloaded = true;
        if (!AppConfig.addedFrom.equals(tag)) {
            AppConfig.playList.clear();
            AppConfig.playList.addAll(songs);
            AppConfig.addedFrom = tag;
            AppConfig.isQueueChanged = true;
        }
        AppConfig.playPos = position;

        Intent intent = new Intent(getActivity(), PlayerService.class);
        intent.setAction("action.ACTION_PLAY");
        getActivity().startService(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_downloads, container, false);

        itemRouter = new MusicHelper(getActivity(), new ErrorCallback() {
            @Override
            public void onError(int position, String type) {
                playSong(position);
            }
        });

        songs = new DataSyncManager(getActivity()).getDownloads();
        adapter = new OfflineSongAdapter(getActivity(), songs, new ItemClickListener() {
            @Override
            public void onStart() {
                updateEmptyState();
            }

            @Override
            public void onItemClick(int position) {
                itemRouter.showInterstitialThen(position, "");
            }
        }, "downloads");

        emptyContainer = rootView.findViewById(R.id.fl_empty);
        recyclerView = rootView.findViewById(R.id.rv_downloads);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        updateEmptyState();

        return rootView;
    }

    public void updateEmptyState() {
        if (songs.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);

        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();

            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = vi.inflate(R.layout.layout_err_nodata, null);
            TextView error_txt = layout.findViewById(R.id.tv_empty_msg);
            error_txt.setText(getString(R.string.err_no_downloads_found));
            // The list comes from the device, so there is nothing to retry.
            layout.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            emptyContainer.addView(layout);
        }
    }
}
