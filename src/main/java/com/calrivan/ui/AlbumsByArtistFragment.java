/*
 * Shows an artist's albums in a two-column grid, loaded a page at a time from the server, with a
 * button for all of the artist's songs and a search box that opens album search. loadAlbums starts
 * an AlbumListTask for the current page. Its callback then appends the results and advances page,
 * marks the end, or records an error message that updateEmptyState turns into an empty-state
 * layout with a retry button. Scrolling near the end calls loadAlbums again in append mode,
 * guarded by loading and endReached. Clicks pass a position and type string to
 * MusicHelper.showInterstitialThen, and the ErrorCallback's onContinue opens SongByCatActivity
 * from such a pair.
 */
package com.calrivan.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrivan.adapter.AlbumAdapter;
import com.calrivan.interfaces.ErrorCallback;
import com.calrivan.interfaces.SongListCallback;
import com.calrivan.item.Artist;
import com.calrivan.item.EqualizerChangeEvent;
import com.calrivan.mp3player.R;
import com.calrivan.mp3player.SongByCatActivity;
import com.calrivan.task.AlbumListTask;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.EndlessScrollListener;
import com.calrivan.utils.MusicHelper;
import com.calrivan.utils.RecyclerTouchListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class AlbumsByArtistFragment extends Fragment {

    private FrameLayout emptyContainer;
    private CircularProgressBar progressBar;
    private LinearLayout allSongsButton;
    private TextView artistNameView;

    private RecyclerView recyclerView;
    private AlbumAdapter adapter;
    private ArrayList<EqualizerChangeEvent> albums;
    private GridLayoutManager layoutManager;
    private MusicHelper musicHelper;

    private String errorMessage;
    private Artist artist;
    /**
     * The next page to request. It starts at 1 and rises only when a page returns at least one
     * album.
     */
    private int page = 1;
    /**
     * Set once a page comes back empty. It stops scroll loads but not the retry button.
     */
    private Boolean endReached = false;
    /**
     * False until the first scroll load. While false, showAlbums builds a new adapter, and
     * afterwards it only notifies the existing one.
     */
    private Boolean appendMode = false;
    /**
     * Set by the scroll listener before a load is queued and cleared when the reply or the
     * no-network path finishes, so a pending request blocks further scroll loads.
     */
    private Boolean loading = false;

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        public boolean onQueryTextChange(String newText) {
            return false;
        }

        public boolean onQueryTextSubmit(String query) {
            // Spaces are encoded before storing, so "rock songs" becomes "rock%20songs".
            AppConfig.searchText = query.replace(" ", "%20");
            SearchAlbumsFragment fragment = new SearchAlbumsFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // When the first fragment is not on the back stack and each later one adds one entry,
            // the count equals the index of the topmost fragment. That fragment is hidden before
            // the search fragment is added.
            ft.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
            ft.add(R.id.fragment, fragment, AlbumsByArtistFragment.this.getString(R.string.search_albums));
            ft.addToBackStack(getString(R.string.search_albums));
            ft.commit();
            return true;
        }
    };

    private void loadAlbums() {
        if (musicHelper.isNetworkAvailable()) {

            AlbumListTask asyncTask = new AlbumListTask(new SongListCallback() {
                @Override
                public void onStart() {
                    // The spinner replaces the grid only on the first load, while no albums are
                    // held, so later pages keep the grid visible.
                    if (albums.size() == 0) {
                        albums.clear();

                        emptyContainer.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onResult(String result, String status, String message, ArrayList<EqualizerChangeEvent> albums) {
                    // Skips all work once the fragment has no activity, since getString and the
                    // views would then be used without one.
                    if (getActivity() != null) {
                        if (result.equals("1")) {
                            // A "-1" status only shows an alert with the server's message, and
                            // page and the list stay unchanged.
                            if (status.equals("-1")) {
                                musicHelper.showAlert(getString(R.string.error_unauth_access), message);

                            } else {
                                if (albums.size() != 0) {
                                    // page advances only on a non-empty reply, so an error or
                                    // empty reply leaves the same page to be requested again.
                                    page++;
                                    AlbumsByArtistFragment.this.albums.addAll(albums);
                                    showAlbums();

                                } else {
                                    endReached = true;
                                    errorMessage = getString(R.string.err_no_albums_found);
                                    // adapter is assigned only in showAlbums, so when the very
                                    // first page is empty it is still null, and the resulting
                                    // exception is caught here.
                                    try {
                                        adapter.hideLoader();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    updateEmptyState();
                                }
                            }

                        } else {
                            errorMessage = getString(R.string.err_server);
                            updateEmptyState();
                        }

                        // Runs after every reply, so the spinner is hidden and scroll loads are
                        // allowed again whatever the outcome.
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                    }
                }
            }, musicHelper.buildApiRequest("artist_album_list", page, "", "",
                    "", "", "", "",
                    artist.getId(), "", "", "", "",
                    "", "", "", "", null, "", ""));
            asyncTask.execute(String.valueOf(page));

        } else {
            // Without a network no request is sent, and only the empty state is updated, and the
            // fragment no longer counts a page as loading.
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyState();
            loading = false;
        }
    }

    private void showAlbums() {
        // Later pages are added to the same list the adapter already holds, so notifying it is
        // enough.
        if (!appendMode) {
            adapter = new AlbumAdapter(getActivity(), albums, true);
            recyclerView.setAdapter(adapter);
            updateEmptyState();

        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_albums_by_art, container, false);

        musicHelper = new MusicHelper(getActivity(), new ErrorCallback() {
            @Override
            public void onContinue(int position, String type) {
                Intent intent = new Intent(getActivity(), SongByCatActivity.class);
                switch (type) {
                    case "":
                        intent.putExtra("type", getString(R.string.albums));
                        // Type "" means a grid item was clicked, and the position indexes the
                        // adapter's items. Type "all" comes from the all-songs button and uses the
                        // artist instead.
                        intent.putExtra("id", adapter.getItem(position).getId());
                        intent.putExtra("name", adapter.getItem(position).getName());
                        break;
                    case "all":
                        intent.putExtra("type", getString(R.string.artist));
                        intent.putExtra("id", artist.getId());
                        intent.putExtra("name", artist.getName());
                        break;
                }
                startActivity(intent);
            }
        });

        albums = new ArrayList<>();
        // The fragment needs an "item" argument holding an Artist, whose id drives the request and
        // whose name fills the header.
        artist = (Artist) getArguments().getSerializable("item");

        progressBar = rootView.findViewById(R.id.pb_albums);
        emptyContainer = rootView.findViewById(R.id.fl_empty);
        artistNameView = rootView.findViewById(R.id.tv_artist);
        allSongsButton = rootView.findViewById(R.id.ll_artist_all_songs);

        recyclerView = rootView.findViewById(R.id.rv_albums);
        layoutManager = new GridLayoutManager(getActivity(), 2);
        // The loader row spans both columns while each album takes one. With three albums, for
        // example, the rows are two albums, one album, then the loader alone.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.isLoaderPosition(position) ? layoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        artistNameView.setText(artist.getName());

        allSongsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                musicHelper.showInterstitialThen(0, "all");
            }
        });

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(),
                new RecyclerTouchListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        musicHelper.showInterstitialThen(position, "");
                    }
                }));

        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The listener's page argument is not used, because the fragment's own page field
                // decides which page loads.
                if (!endReached && !loading) {
                    loading = true;
                    // A zero delay still runs the load on a later pass of the main thread's
                    // message loop, outside the scroll callback.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            appendMode = true;
                            loadAlbums();
                        }
                    }, 0);
                }
            }
        });

        loadAlbums();

        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * Shows the grid when albums are held. Otherwise it shows an empty-state view chosen by
     * comparing errorMessage with three string resources.
     */
    public void updateEmptyState() {
        if (albums.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);

        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Old error views are removed first, so a retry that fails again does not stack a
            // second layout.
            emptyContainer.removeAllViews();

            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = null;
            // errorMessage must equal one of these three strings whenever this runs with an empty
            // list.
            if (errorMessage.equals(getString(R.string.err_no_albums_found))) {
                layout = vi.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                layout = vi.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                layout = vi.inflate(R.layout.layout_err_server, null);
            }
            TextView error_txt = layout.findViewById(R.id.tv_empty_msg);
            error_txt.setText(errorMessage);

            View erTryBtn = layout.findViewById(R.id.btn_empty_try);
            erTryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A retry reuses the current page and appendMode, so the page that failed or
                    // came back empty is requested again.
                    loadAlbums();
                }
            });
            emptyContainer.addView(layout);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves the menu holding only what menu_search inflates.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search),
                MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView search = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        search.setOnQueryTextListener(queryListener);
    }
}
