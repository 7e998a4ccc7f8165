/*
 * Lists playlist names in a dialog's RecyclerView and reports which one was tapped. Binding sets
 * each row's name along with a click listener that passes the row's current adapter position to
 * the ItemClickListener, which the caller maps onto its own list.
 */
package com.calrivan.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrivan.interfaces.ItemClickListener;
import com.calrivan.item.PlaylistItem;
import com.calrivan.mp3player.R;

import java.util.ArrayList;

public class PlaylistDialogAdapter extends RecyclerView.Adapter<PlaylistDialogAdapter.PlaylistViewHolder> {

    private ArrayList<PlaylistItem> playlists;
    private ArrayList<PlaylistItem> allPlaylists;
    private ItemClickListener listener;

    /**
     * Both fields refer to the caller's list object, and rows are read from playlists.
     */
    public PlaylistDialogAdapter(ArrayList<PlaylistItem> playlists, ItemClickListener listener) {
        this.playlists = playlists;
        this.allPlaylists = playlists;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    @Override
    public PlaylistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPlaylistViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final PlaylistViewHolder holder, int position) {
        bindPlaylistViewHolder(holder, position);
    }

    public void bindPlaylistViewHolder(final PlaylistViewHolder holder, final int position) {
        holder.nameView.setText(playlists.get(position).getName());

        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than taken from binding, so rows
                // shifted since binding report their current index.
                listener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // The item id is the row index.
        return position;
    }

    public PlaylistViewHolder createPlaylistViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_playlist_dialog, parent, false);

        return new PlaylistViewHolder(v);
    }

    /**
     * Holds the single name view, which also receives the click.
     */
    class PlaylistViewHolder extends RecyclerView.ViewHolder {
        // objects of views used in item layout
        TextView nameView;

        PlaylistViewHolder(View v) {
            super(v);

            // initialize id to view
            nameView = v.findViewById(R.id.textView_playlist_dialog);
        }
    }
}
