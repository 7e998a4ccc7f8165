package com.calrivan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.calrivan.item.Artist;
import com.calrivan.item.EqualizerChangeEvent;
import com.calrivan.mp3player.R;
import com.calrivan.mp3player.SongByCatActivity;
import com.calrivan.utils.EmptyViews;
import com.calrivan.utils.MusicHelper;
import com.calrivan.utils.RecyclerTouchListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

/**
 * The base of the drawer's screens that load their list from the server: the spinner while it
 * loads, then the list or, in its place, the no-internet, server-error or no-data view whose Retry
 * loads the list again. It also opens what a tap on an album, a playlist or an artist leads to.
 */
public abstract class BaseListFragment extends Fragment {

    protected FrameLayout emptyContainer;
    protected CircularProgressBar progressBar;
    /**
     * The list, or the view that holds the lists; the empty view takes its place.
     */
    protected View contentView;
    protected MusicHelper musicHelper;

    protected String errorMessage;

    /**
     * Starts the server request for the list.
     */
    protected abstract void requestList();

    /**
     * Shows the list, or the empty view that matches errorMessage (see showState).
     */
    protected abstract void updateEmptyState();

    /**
     * Finds the spinner, the empty view's container and the content view in rootView.
     */
    protected void bindViews(View rootView, int contentId, int progressId) {
        progressBar = rootView.findViewById(progressId);
        emptyContainer = rootView.findViewById(R.id.fl_empty);
        contentView = rootView.findViewById(contentId);
    }

    /**
     * Requests the list, or without a network shows the no-internet view. Retry calls it again.
     */
    protected void loadList() {
        if (musicHelper.isNetworkAvailable()) {
            requestList();
        } else {
            onNoNetwork();
        }
    }

    /**
     * Without a network: the no-internet view.
     */
    protected void onNoNetwork() {
        errorMessage = getString(R.string.err_internet_not_conn);
        updateEmptyState();
    }

    /**
     * Shows only the spinner, while the list loads.
     */
    protected void showLoading() {
        emptyContainer.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the list when it has entries, else the view that matches errorMessage, whose Retry
     * calls onRetry.
     */
    protected void showState(boolean hasItems) {
        EmptyViews.show(getContext(), contentView, emptyContainer, hasItems, errorMessage,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onRetry();
                    }
                });
    }

    /**
     * Retry on the empty view.
     */
    protected void onRetry() {
        loadList();
    }

    /**
     * A tap on one of list's cells goes through musicHelper, as type.
     */
    protected void routeTaps(RecyclerView list, final String type) {
        list.addOnItemTouchListener(new RecyclerTouchListener(getActivity(),
                new RecyclerTouchListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        musicHelper.showInterstitialThen(position, type);
                    }
                }));
    }

    /**
     * Opens the songs of an album or a server playlist (type R.string.albums or R.string.playlist)
     * in SongByCatActivity.
     */
    protected void openSongs(int type, EqualizerChangeEvent item) {
        Intent intent = new Intent(getActivity(), SongByCatActivity.class);
        intent.putExtra("type", getString(type));
        intent.putExtra("id", item.getId());
        intent.putExtra("name", item.getName());
        startActivity(intent);
    }

    /**
     * Opens the artist's page (AlbumsByArtistFragment) over this screen, with the artist's name as
     * the title.
     */
    protected void openArtist(Artist artist) {
        AlbumsByArtistFragment fragment = new AlbumsByArtistFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("item", artist);
        fragment.setArguments(bundle);

        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.hide(this);
        ft.add(R.id.fragment, fragment, artist.getName());
        ft.addToBackStack(artist.getName());
        ft.commit();
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(artist.getName());
        }
    }
}
