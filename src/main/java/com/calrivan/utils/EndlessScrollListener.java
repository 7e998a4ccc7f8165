package com.calrivan.utils;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore when the list is scrolled to within a few rows of its end. It asks once per
 * growth of the list: after a call, the next one waits until the item count has grown.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private int visibleThreshold = 5;
    private int currentPage = 1;
    private int previousTotalItemCount = 0;
    private boolean loading = true;
    private LinearLayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        // A grid row holds several items, so the threshold counts rows rather than items.
        visibleThreshold = visibleThreshold * layoutManager.getSpanCount();
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        int totalItemCount = layoutManager.getItemCount();

        // The list shrank (reloaded or its loader row removed): start counting again.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 1;
            previousTotalItemCount = totalItemCount;
            loading = totalItemCount == 0;
        }

        // The list grew, so the last request has been answered.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        if (!loading && totalItemCount > 0 && lastVisibleItemPosition + visibleThreshold >= totalItemCount) {
            currentPage++;
            loading = true;
            onLoadMore(currentPage, totalItemCount);
        }
    }

    /**
     * Called when more items should be loaded. page counts the calls since the list was last
     * filled, starting at 2; totalItemsCount is the item count at the time of the call.
     */
    public abstract void onLoadMore(int page, int totalItemsCount);
}
