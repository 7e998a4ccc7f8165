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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
public class MyPlaylistFragment extends Fragment {

    private FrameLayout emptyContainer;
    private RecyclerView recyclerView;
    private PlaylistAdapter adapter;
    private ArrayList<PlaylistItem> playlists;

    public MyPlaylistFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_my_playlist, container, false);

        playlists = new DataSyncManager(getActivity()).getPlaylists(true);
        adapter = new PlaylistAdapter(getActivity(), playlists, new ItemClickListener() {
            @Override
            public void onStart() {
                // The last playlist was removed.
                updateEmptyState();
            }

            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(getActivity(), SongByMyPlaylistActivity.class);
                intent.putExtra("item", adapter.getPlaylist(position));
                startActivity(intent);
            }
        }, true);

        emptyContainer = rootView.findViewById(R.id.fl_empty);
        recyclerView = rootView.findViewById(R.id.rv_my_playlist);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        updateEmptyState();

        return rootView;
    }

    public void updateEmptyState() {
        if (playlists.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);

        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();

            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = vi.inflate(R.layout.layout_err_nodata, null);
            TextView error_txt = layout.findViewById(R.id.tv_empty_msg);
            error_txt.setText(getString(R.string.err_no_playlist_found));
            // The list comes from the device, so there is nothing to retry.
            layout.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            emptyContainer.addView(layout);
        }
    }
}
