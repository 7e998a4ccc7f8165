/*
 * Binds a list of album records to square cover-and-title tiles, with one optional loading row
 * after them. The row count and the view type both depend on showLoader: while it is true, the row
 * at index albums.size() is the loader, and every lower index maps straight to albums. The adapter
 * keeps the list it was given rather than a copy, so the caller adds the next page to that same
 * list and notifies, then calls hideLoader once no page remains.
 */
package com.calrivan.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrivan.item.EqualizerChangeEvent;
import com.calrivan.mp3player.R;
import com.calrivan.utils.MusicHelper;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

/**
 * Adapter for square album tiles. With showLoader set, a loading row follows the last album until
 * hideLoader is called. Taps are handled by the caller.
 */
public class AlbumAdapter extends RecyclerView.Adapter {

    /**
     * Codes returned by getItemViewType; onCreateViewHolder inflates the loader for any code other
     * than viewTypeAlbum.
     */
    private final int viewTypeAlbum = 1;
    private final int viewTypeProgress = 0;
    private ArrayList<EqualizerChangeEvent> albums;
    private boolean showLoader;
    private int thumbSize = 0;

    public AlbumAdapter(Activity activity, ArrayList<EqualizerChangeEvent> albums, boolean showLoader) {
        this.albums = albums;
        this.showLoader = showLoader;
        MusicHelper displayHelper = new MusicHelper(activity);
        // Two tiles fit side by side; the same size is used as the height.
        this.thumbSize = displayHelper.getItemWidth(2, 10);
    }

    @Override
    public int getItemCount() {
        // With 20 albums and the loader on, this returns 21, and position 20 is the loader row.
        return showLoader ? albums.size() + 1 : albums.size();
    }

    @Override
    public int getItemViewType(int position) {
        return isLoaderPosition(position) ? viewTypeProgress : viewTypeAlbum;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == viewTypeAlbum) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_album, parent, false);
            return new AlbumViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_progressbar, parent, false);
            return new ProgressViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only album tiles are bound; the loader row shows its progress bar as inflated.
        if (holder instanceof AlbumViewHolder) {
            AlbumViewHolder albumHolder = (AlbumViewHolder) holder;
            // Reapplied on every bind, so a recycled tile always gets the square size from the
            // constructor.
            albumHolder.cover.setLayoutParams(new LinearLayout.LayoutParams(thumbSize, thumbSize));
            albumHolder.title.setText(albums.get(position).getName());
            albumHolder.cover.setImageURI(albums.get(position).getImage());
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Removes the loading row, once the last page has been loaded.
     */
    public void hideLoader() {
        showLoader = false;
        // A full refresh, so the row count and every view type are read again.
        notifyDataSetChanged();
    }

    /**
     * True for the loading row, which comes after the last album.
     */
    public boolean isLoaderPosition(int position) {
        // Once hideLoader has run, no position counts as the loader.
        return showLoader && position == albums.size();
    }

    /**
     * Callers must check isLoaderPosition first, since albums.get(albums.size()) throws
     * IndexOutOfBoundsException.
     */
    public EqualizerChangeEvent getItem(int position) {
        return albums.get(position);
    }

    class AlbumViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        SimpleDraweeView cover;

        AlbumViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.tv_album_name);
            cover = view.findViewById(R.id.iv_album);
        }
    }

    private static class ProgressViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        private ProgressViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressBar);
        }
    }
}
