/*
 * Shows saved playlists as rows, each with a four-image collage, a title and an overflow menu
 * whose handled option deletes the playlist. The constructor stores the list as both the visible
 * list and the full list, creates the storage and display helpers, and fixes the row height once.
 * Row clicks go to the listener with an index into the visible list. Deletion removes the entry
 * from storage, then from the full list and the visible list, animates the row out, and calls
 * onStart on the listener when no rows are left. The filter from getFilter matches names
 * case-insensitively and swaps the visible list.
 */
package com.calrivan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.calrivan.interfaces.ItemClickListener;
import com.calrivan.item.PlaylistItem;
import com.calrivan.mp3player.R;
import com.calrivan.utils.DataSyncManager;
import com.calrivan.utils.MusicHelper;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class PlaylistAdapter extends RecyclerView.Adapter {
    private ArrayList<PlaylistItem> playlists;
    private ArrayList<PlaylistItem> allPlaylists;
    private Context context;
    private DataSyncManager storage;
    private MusicHelper displayHelper;
    private int itemHeight = 0;
    /**
     * This flag decides how the cover strings are read, and it is passed on to storage when a
     * playlist is removed. It must not be null, because it is unboxed in bind and in the menu
     * handler.
     */
    private Boolean isOnline;
    private PlaylistFilter filter;
    private ItemClickListener listener;

    public PlaylistAdapter(Context context, ArrayList<PlaylistItem> lists, ItemClickListener listener, Boolean isOnline) {
        this.playlists = lists;
        this.allPlaylists = lists;
        this.context = context;
        this.isOnline = isOnline;
        this.listener = listener;
        this.storage = new DataSyncManager(context);
        this.displayHelper = new MusicHelper(context);
        // The row height is computed from the helper once and then applied as a fixed height on
        // every bind.
        this.itemHeight = displayHelper.getItemWidth(2, 5);
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PlaylistViewHolder playlistHolder = (PlaylistViewHolder) holder;
        bind(playlistHolder, position);

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public PlaylistViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_my_playlist, parent, false);
        return new PlaylistViewHolder(view);
    }

    public void bind(final PlaylistViewHolder holder, final int position) {
        holder.title.setText(playlists.get(position).getName());
        // Remote playlists hold image URIs; local ones hold ids resolved by the helper
        if (isOnline) {
            // Each playlist needs at least four image entries. They fill the covers in reverse
            // order: entry 3 goes into cover1, down to entry 0 into cover4.
            holder.cover1.setImageURI(playlists.get(position).getImages().get(3));
            holder.cover2.setImageURI(playlists.get(position).getImages().get(2));
            holder.cover3.setImageURI(playlists.get(position).getImages().get(1));
            holder.cover4.setImageURI(playlists.get(position).getImages().get(0));
        } else {
            // Offline entries must be decimal integer strings; a non-numeric entry throws
            // NumberFormatException during bind.
            holder.cover1.setImageURI(displayHelper.getAlbumArtUri(Integer.parseInt(playlists.get(position).getImages().get(3))));
            holder.cover2.setImageURI(displayHelper.getAlbumArtUri(Integer.parseInt(playlists.get(position).getImages().get(2))));
            holder.cover3.setImageURI(displayHelper.getAlbumArtUri(Integer.parseInt(playlists.get(position).getImages().get(1))));
            holder.cover4.setImageURI(displayHelper.getAlbumArtUri(Integer.parseInt(playlists.get(position).getImages().get(0))));
        }
        // This is set on every bind because holders are reused across rows.
        holder.container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets the row index in the current list, which after filtering
                // differs from the index in the full list. getPlaylist resolves it against the
                // same list. A tile that is animating out after a removal has no position.
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                    listener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                    showPopupMenu(holder.menuButton, holder.getAdapterPosition());
            }
        });
    }

    private void showPopupMenu(ImageView view, final int position) {
        // A new popup is built on each tap, and the position captured here is the one used when an
        // item is picked.
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_playlist, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.popup_option_playlist:
                        // The id is read before either list changes, because removing an entry
                        // shifts the positions.
                        storage.removePlaylist(playlists.get(position).getId(), isOnline);
                        // When no filter is active, both fields hold one list, so removing from
                        // both would drop two entries. When a filter is active, the item is first
                        // removed from the full list by identity, while position still points to
                        // it.
                        if (playlists != allPlaylists)
                            allPlaylists.remove(playlists.get(position));
                        playlists.remove(position);
                        // Only this row animates away. Later rows move up by one, so removing row
                        // 2 of 5 leaves rows 2 and 3 holding what were rows 3 and 4.
                        notifyItemRemoved(position);
                        Toast.makeText(context, context.getResources().getString(R.string.remove_playlist), Toast.LENGTH_SHORT).show();
                        if (playlists.size() == 0)
                            listener.onStart();
                        break;

                }
                // Returning true marks every menu item as handled, including ones this switch does
                // not match.
                return true;
            }
        });
        popup.show();
    }

    public Filter getFilter() {
        if (filter == null) {
            filter = new PlaylistFilter();
        }
        return filter;
    }

    public PlaylistItem getPlaylist(int position) {
        // This resolves an index against the visible list, which is the same list whose index the
        // row click listener passes.
        return playlists.get(position);
    }

    class PlaylistViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        SimpleDraweeView cover1, cover2, cover3, cover4;
        ImageView menuButton;
        RelativeLayout container;

        PlaylistViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.rl_myplaylist);
            title = view.findViewById(R.id.tv_myplaylist);
            menuButton = view.findViewById(R.id.iv_more_myplaylist);
            cover1 = view.findViewById(R.id.iv_myplaylist1);
            cover2 = view.findViewById(R.id.iv_myplaylist2);
            cover3 = view.findViewById(R.id.iv_myplaylist3);
            cover4 = view.findViewById(R.id.iv_myplaylist4);
        }
    }

    private class PlaylistFilter extends Filter {

        /**
         * This runs off the UI thread, and the constraint must not be null. A non-empty constraint
         * yields a new list, so later deletions must update both lists. An empty one returns the
         * full list itself.
         */
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            String filterString = constraint.toString().toLowerCase();
            if (filterString.length() > 0) {

                ArrayList<PlaylistItem> filteredItems = new ArrayList<PlaylistItem>();
                int count = allPlaylists.size();
                for (int i = 0; i < count; i++) {
                    String filterableString = allPlaylists.get(i).getName();
                    if (filterableString.toLowerCase().contains(filterString)) {
                        filteredItems.add(allPlaylists.get(i));
                    }
                }
                results.count = filteredItems.size();
                results.values = filteredItems;
            } else {
                synchronized (this) {
                    results.values = allPlaylists;
                    results.count = allPlaylists.size();
                }
            }
            return results;
        }

        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // This runs on the UI thread and redraws all rows, not just the ones that changed.
            playlists = (ArrayList<PlaylistItem>) results.values;
            notifyDataSetChanged();
        }
    }

}
