package com.calrivan.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.calrivan.interfaces.SongListCallback;
import com.calrivan.item.EqualizerChangeEvent;
import com.calrivan.mp3player.R;
import com.calrivan.mp3player.SongByCatActivity;
import com.calrivan.task.AlbumListTask;
import com.calrivan.utils.EndlessScrollListener;
import com.calrivan.utils.MusicHelper;
import com.calrivan.utils.RecyclerTouchListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

/**
 * Shows the server's albums in a two-column grid and loads further pages as the user scrolls. A
 * tap opens the album's songs in SongByCatActivity.
 */
public class AlbumsFragment2 extends Fragment {

    private FrameLayout emptyContainer;
    private CircularProgressBar progressBar;

    private RecyclerView recyclerView;
    private AlbumAdapter adapter;
    private ArrayList<EqualizerChangeEvent> albums;
    private GridLayoutManager layoutManager;
    private MusicHelper itemRouter;

    private String errorMessage;
    /**
     * The next page to request. It advances only when a page returns at least one album.
     */
    private int page = 1;
    private Boolean endReached = false;
    private Boolean loading = false;

    public AlbumsFragment2() {
    }

    private void loadAlbums() {
        if (itemRouter.isNetworkAvailable()) {

            AlbumListTask asyncTask = new AlbumListTask(new SongListCallback() {
                @Override
                public void onStart() {
                    // The spinner replaces the grid only for the first page.
                    if (albums.size() == 0) {
                        emptyContainer.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onResult(String step, String code, String error, ArrayList<EqualizerChangeEvent> newAlbums) {
                    if (getActivity() != null) {
                        if (step.equals("1")) {
                            if (code.equals("-1")) {
                                errorMessage = getString(R.string.err_server);
                                itemRouter.showAlert(getString(R.string.error_unauth_access), error);

                            } else if (newAlbums.size() != 0) {
                                page++;
                                albums.addAll(newAlbums);
                                adapter.notifyDataSetChanged();

                            } else {
                                // An empty page marks the end of the list.
                                endReached = true;
                                errorMessage = getString(R.string.err_no_albums_found);
                                adapter.hideLoader();
                            }

                        } else {
                            errorMessage = getString(R.string.err_server);
                        }

                        updateEmptyState();
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                    }
                }
            }, itemRouter.buildApiRequest("album_list", page, "", "",
                    "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", null, "", ""));
            asyncTask.execute(new String[0]);

        } else {
            loading = false;
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyState();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_albums, container, false);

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
        adapter = new AlbumAdapter(getActivity(), albums, true);

        progressBar = rootView.findViewById(R.id.pb_albums);
        emptyContainer = rootView.findViewById(R.id.fl_empty);

        recyclerView = rootView.findViewById(R.id.rv_albums);
        layoutManager = new GridLayoutManager(getActivity(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The loader row spans both columns, and every album takes one column.
                return adapter.isLoaderPosition(position) ? layoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(),
                new RecyclerTouchListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        if (!adapter.isLoaderPosition(position)) {
                            itemRouter.showInterstitialThen(position, "");
                        }
                    }
                }));

        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The fragment's own page field decides which page is requested.
                if (!endReached && !loading) {
                    loading = true;
                    // Posted, so the load starts after the current scroll callback returns.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadAlbums();
                        }
                    }, 0);
                }
            }
        });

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
                    endReached = false;
                    loadAlbums();
                }
            });
            emptyContainer.addView(layout);
        }
    }
}
