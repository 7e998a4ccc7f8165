package com.calrivan.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrivan.adapter.CategoryAdapter;
import com.calrivan.interfaces.ErrorCallback;
import com.calrivan.interfaces.PlaylistCallback;
import com.calrivan.item.Artist;
import com.calrivan.mp3player.R;
import com.calrivan.task.ArtistListTask;
import com.calrivan.utils.EndlessScrollListener;
import com.calrivan.utils.MusicHelper;
import com.calrivan.utils.RecyclerTouchListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

/**
 * Shows the server's artists in a three-column grid and loads further pages as the user scrolls.
 * A tap opens the artist's page (AlbumsByArtistFragment).
 */
public class ArtistsFragment2 extends Fragment {

    private FrameLayout emptyContainer;
    private CircularProgressBar progressBar;

    private RecyclerView recyclerView;
    private CategoryAdapter adapter;
    private ArrayList<Artist> artists;
    private GridLayoutManager layoutManager;
    private MusicHelper itemRouter;

    private String errorMessage;
    /**
     * The next page to request. It advances only when a page returns at least one artist.
     */
    private int page = 1;
    private Boolean endReached = false;
    private Boolean loading = false;

    public ArtistsFragment2() {
    }

    private void loadArtists() {
        if (itemRouter.isNetworkAvailable()) {

            ArtistListTask asyncTask = new ArtistListTask(new PlaylistCallback() {
                @Override
                public void onStart() {
                    // The spinner replaces the grid only for the first page.
                    if (artists.size() == 0) {
                        emptyContainer.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onResult(String step, String code, String error, ArrayList<Artist> newArtists) {
                    if (getActivity() != null) {
                        if (step.equals("1")) {
                            if (code.equals("-1")) {
                                errorMessage = getString(R.string.err_server);
                                itemRouter.showAlert(getString(R.string.error_unauth_access), error);

                            } else if (newArtists.size() != 0) {
                                page++;
                                // The null entry at the end is CategoryAdapter's loading row; it
                                // stays until a page comes back empty.
                                removeLoader();
                                artists.addAll(newArtists);
                                artists.add(null);

                            } else {
                                endReached = true;
                                removeLoader();
                                errorMessage = getString(R.string.err_no_artist_found);
                            }

                        } else {
                            errorMessage = getString(R.string.err_server);
                        }

                        adapter.notifyDataSetChanged();
                        updateEmptyState();
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                    }
                }
            }, itemRouter.buildApiRequest("artist_list", page, "", "",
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

    private void removeLoader() {
        if (artists.size() > 0 && artists.get(artists.size() - 1) == null) {
            artists.remove(artists.size() - 1);
        }
    }

    private void openArtist(Artist artist) {
        AlbumsByArtistFragment fragment = new AlbumsByArtistFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("item", artist);
        fragment.setArguments(bundle);

        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.hide(ArtistsFragment2.this);
        ft.add(R.id.fragment, fragment, artist.getName());
        ft.addToBackStack(artist.getName());
        ft.commit();
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(artist.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_artists, container, false);

        itemRouter = new MusicHelper(getActivity(), new ErrorCallback() {
            @Override
            public void onError(int position, String type) {
                Artist artist = adapter.getArtist(position);
                if (artist != null) {
                    openArtist(artist);
                }
            }
        });

        artists = new ArrayList<>();
        adapter = new CategoryAdapter(getActivity(), artists);

        progressBar = rootView.findViewById(R.id.pb_artists);
        emptyContainer = rootView.findViewById(R.id.fl_empty);

        recyclerView = rootView.findViewById(R.id.rv_artists);
        layoutManager = new GridLayoutManager(getActivity(), 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The loading row spans all three columns.
                return adapter.isProgressItem(position) ? layoutManager.getSpanCount() : 1;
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
                        if (!adapter.isProgressItem(position)) {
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
                            loadArtists();
                        }
                    }, 0);
                }
            }
        });

        loadArtists();

        return rootView;
    }

    public void updateEmptyState() {
        if (artists.size() > 0) {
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
                    loadArtists();
                }
            });
            emptyContainer.addView(layout);
        }
    }
}
