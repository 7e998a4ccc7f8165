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

import com.calrivan.adapter.SongAdapter;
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
 * Shows the songs hearted in the player, as the device keeps them. A tap plays the list from the
 * tapped song.
 */
public class FavouriteFragment extends Fragment {

    private FrameLayout emptyContainer;
    private RecyclerView recyclerView;
    private SongAdapter adapter;
    private ArrayList<Song> songs;
    private MusicHelper itemRouter;
    /**
     * Marks the player's queue as this screen's list.
     */
    private String queueTag = "favourite" + new Random().nextInt(1001);

    public FavouriteFragment() {
    }

    /**
     * Makes the favourites the player's queue, unless they already are, and plays the one at
     * position.
     */
    private void playSong(int position) {
        AppConfig.isPlayed = true;
        AppConfig.isOnline = true;
        AppConfig.isDownloaded = false;
        if (!AppConfig.addedFrom.equals(queueTag)) {
            AppConfig.playList.clear();
            AppConfig.playList.addAll(songs);
            AppConfig.addedFrom = queueTag;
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

        View rootView = inflater.inflate(R.layout.fragment_favourite, container, false);

        itemRouter = new MusicHelper(getActivity(), new ErrorCallback() {
            @Override
            public void onError(int position, String type) {
                playSong(position);
            }
        });

        songs = new DataSyncManager(getActivity()).getFavourites();
        adapter = new SongAdapter(getActivity(), songs, new ItemClickListener() {
            @Override
            public void onStart() {
                updateEmptyState();
            }

            @Override
            public void onItemClick(int position) {
                itemRouter.showInterstitialThen(position, "");
            }
        }, "favourite");

        emptyContainer = rootView.findViewById(R.id.fl_empty);
        recyclerView = rootView.findViewById(R.id.rv_favourite);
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
            error_txt.setText(getString(R.string.err_no_favourite_found));
            // The list comes from the device, so there is nothing to retry.
            layout.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            emptyContainer.addView(layout);
        }
    }
}
