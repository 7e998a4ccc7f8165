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

import com.calrivan.adapter.AlbumAdapter;
import com.calrivan.interfaces.ErrorCallback;
import com.calrivan.interfaces.SyncCallback;
import com.calrivan.item.Artist;
import com.calrivan.item.EqualizerChangeEvent;
import com.calrivan.item.Song;
import com.calrivan.mp3player.R;
import com.calrivan.mp3player.SongByCatActivity;
import com.calrivan.task.SearchTask;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.MusicHelper;
import com.calrivan.utils.RecyclerTouchListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

/**
 * Shows the albums that match AppConfig.searchText in a two-column grid, from one search request.
 * A tap opens the album's songs in SongByCatActivity.
 */
public class SearchAlbumsFragment extends Fragment {

    private FrameLayout emptyContainer;
    private CircularProgressBar progressBar;

    private RecyclerView recyclerView;
    private AlbumAdapter adapter;
    private ArrayList<EqualizerChangeEvent> albums;
    private GridLayoutManager layoutManager;
    private MusicHelper itemRouter;

    private String errorMessage;

    public SearchAlbumsFragment() {
    }

    private void loadAlbums() {
        if (itemRouter.isNetworkAvailable()) {

            SearchTask asyncTask = new SearchTask(new SyncCallback() {
                @Override
                public void onStart() {
                    albums.clear();
                    adapter.notifyDataSetChanged();
                    emptyContainer.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoaded(String step, ArrayList<Song> newSongs, ArrayList<Artist> newArtists,
                                     ArrayList<EqualizerChangeEvent> newAlbums) {
                    // Only the albums of the reply are shown here.
                    if (getActivity() != null) {
                        if (step.equals("1")) {
                            albums.addAll(newAlbums);
                            adapter.notifyDataSetChanged();
                            errorMessage = getString(R.string.err_no_albums_found);

                        } else {
                            errorMessage = getString(R.string.err_server);
                        }

                        updateEmptyState();
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }, itemRouter.buildApiRequest("song_search", 1, "", "",
                    AppConfig.searchText, "album", "", "",
                    "", "", "", "", "",
                    "", "", "", "", null, "", ""));
            asyncTask.execute(new String[0]);

        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyState();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_search_albums, container, false);

        itemRouter = new MusicHelper(getActivity(), new ErrorCallback() {
            @Override
            public void onError(int position, String type) {
                Intent intent = new Intent(getActivity(), SongByCatActivity.class);
                intent.putExtra("type", getString(R.string.albums));
                intent.putExtra("id", adapter.getItem(position).getId());
                intent.putExtra("name", adapter.getItem(position).getName());
                startActivity(intent);
            }
        });

        albums = new ArrayList<>();
        adapter = new AlbumAdapter(getActivity(), albums, false);

        progressBar = rootView.findViewById(R.id.pb_search_albums);
        emptyContainer = rootView.findViewById(R.id.fl_empty);

        recyclerView = rootView.findViewById(R.id.rv_search_albums);
        layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(),
                new RecyclerTouchListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        itemRouter.showInterstitialThen(position, "");
                    }
                }));

        loadAlbums();

        return rootView;
    }

    public void updateEmptyState() {
        if (albums.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);

        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();

            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout;
            if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                layout = vi.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                layout = vi.inflate(R.layout.layout_err_server, null);
            } else {
                layout = vi.inflate(R.layout.layout_err_nodata, null);
            }
            TextView error_txt = layout.findViewById(R.id.tv_empty_msg);
            error_txt.setText(errorMessage);

            View erTryBtn = layout.findViewById(R.id.btn_empty_try);
            erTryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadAlbums();
                }
            });
            emptyContainer.addView(layout);
        }
    }
}
