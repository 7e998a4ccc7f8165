package com.calrivan.ui;

import android.os.Handler;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrivan.adapter.AlbumAdapter;
import com.calrivan.mp3player.R;
import com.calrivan.utils.EndlessScrollListener;
import com.calrivan.utils.RecyclerTouchListener;

import java.util.ArrayList;

import okhttp3.RequestBody;

/**
 * The base of the drawer's screens that load their list page by page as the user scrolls: the
 * spinner for the first page only, the handling of each page of the server's reply (the "-1"
 * unauthorised alert, a page of entries, an empty page that ends the list) and the loading row.
 * T is the type of the entries.
 */
public abstract class PagedListFragment<T> extends BaseListFragment {

    /**
     * The entries shown. CategoryAdapter and SongAdapter draw a null entry as the loading row,
     * which stays at the end until a page comes back empty; AlbumAdapter draws its own.
     */
    protected ArrayList<T> items;
    protected RecyclerView.Adapter adapter;
    /**
     * The next page to request. It advances only when a page returns at least one entry.
     */
    protected int page = 1;
    protected Boolean endReached = false;
    protected Boolean loading = false;

    /**
     * The request for the next page of the server's list method.
     */
    protected RequestBody pageRequest(String method) {
        return musicHelper.buildApiRequest(method, page, "", "",
                "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", null, "", "");
    }

    /**
     * The task's onStart: the spinner replaces the list only for the first page.
     */
    protected void onPageStart() {
        if (items.size() == 0) {
            showLoading();
        }
    }

    /**
     * The task's onResult. noDataMessage is shown when the list is empty at its end.
     */
    protected void onPage(String result, String status, String message, ArrayList<T> newItems, int noDataMessage) {
        if (getActivity() != null) {
            if (result.equals("1")) {
                if (status.equals("-1")) {
                    errorMessage = getString(R.string.err_server);
                    musicHelper.showAlert(getString(R.string.error_unauth_access), message);

                } else if (newItems.size() != 0) {
                    page++;
                    removeLoader();
                    items.addAll(newItems);
                    if (!(adapter instanceof AlbumAdapter)) {
                        items.add(null);
                    }

                } else {
                    // An empty page marks the end of the list.
                    endReached = true;
                    removeLoader();
                    errorMessage = getString(noDataMessage);
                    if (adapter instanceof AlbumAdapter) {
                        ((AlbumAdapter) adapter).hideLoader();
                    }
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

    private void removeLoader() {
        if (items.size() > 0 && items.get(items.size() - 1) == null) {
            items.remove(items.size() - 1);
        }
    }

    private boolean isLoaderRow(int position) {
        if (adapter instanceof AlbumAdapter) {
            return ((AlbumAdapter) adapter).isLoaderPosition(position);
        }
        return items.get(position) == null;
    }

    @Override
    protected void updateEmptyState() {
        showState(items.size() > 0);
    }

    @Override
    protected void onNoNetwork() {
        // The next scroll near the end may ask again.
        loading = false;
        super.onNoNetwork();
    }

    @Override
    protected void onRetry() {
        // Asks for the same page again, since page advances only on entries.
        endReached = false;
        super.onRetry();
    }

    /**
     * Sets the content view up as a list of rows that loads the next page near its end.
     */
    protected void setUpRows() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        setUpList(layoutManager, new PageListener(layoutManager));
    }

    /**
     * Sets the content view up as a grid of columns that loads the next page near its end. The
     * loading row spans all the columns; a tap on any other cell goes through musicHelper.
     */
    protected void setUpGrid(int columns) {
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return isLoaderRow(position) ? layoutManager.getSpanCount() : 1;
            }
        });
        RecyclerView list = setUpList(layoutManager, new PageListener(layoutManager));

        list.addOnItemTouchListener(new RecyclerTouchListener(getActivity(),
                new RecyclerTouchListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        if (!isLoaderRow(position)) {
                            musicHelper.showInterstitialThen(position, "");
                        }
                    }
                }));
    }

    private RecyclerView setUpList(RecyclerView.LayoutManager layoutManager, EndlessScrollListener pager) {
        RecyclerView list = (RecyclerView) contentView;
        list.setLayoutManager(layoutManager);
        list.setItemAnimator(new DefaultItemAnimator());
        list.setHasFixedSize(true);
        list.setAdapter(adapter);
        list.addOnScrollListener(pager);
        return list;
    }

    /**
     * Requests the next page when the list is scrolled near its end. The fragment's own page field
     * decides which page is requested.
     */
    private class PageListener extends EndlessScrollListener {

        PageListener(LinearLayoutManager layoutManager) {
            super(layoutManager);
        }

        PageListener(GridLayoutManager layoutManager) {
            // A grid counts its threshold in rows.
            super(layoutManager);
        }

        @Override
        public void onLoadMore(int page, int totalItemsCount) {
            if (!endReached && !loading) {
                loading = true;
                // Posted, so the load starts after the current scroll callback returns.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadList();
                    }
                }, 0);
            }
        }
    }
}
