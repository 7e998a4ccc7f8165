package com.calrivan.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrivan.interfaces.ItemClickListener;
import com.calrivan.item.Song;
import com.calrivan.mp3player.R;

import java.util.ArrayList;

/**
 * Multi-select song list with a check on every row. A tap on the row or on its check flips the
 * check, and the listener's onItemClick gets that row's position each time it flips.
 */
public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.SongViewHolder> {

    private ArrayList<Song> songs;
    private Context context;
    private ItemClickListener listener;
    /**
     * Checked rows by position. The list is not filtered or reordered, so positions stay valid.
     */
    private SparseBooleanArray selected = new SparseBooleanArray();

    public SongListAdapter(Context context, ArrayList<Song> songs, ItemClickListener listener) {
        this.context = context;
        this.songs = songs;
        this.listener = listener;
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_select_song, parent, false);
        return new SongViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SongViewHolder holder, int position) {
        holder.titleText.setText(songs.get(position).getTitle());
        holder.artistText.setText(songs.get(position).getArtist());
        holder.durationText.setText(songs.get(position).getDuration());

        // The listener is removed while the recycled check is set, so binding reports no flip.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(selected.get(position, false));
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                selected.put(pos, isChecked);
                listener.onItemClick(pos);
            }
        });

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.checkBox.toggle();
            }
        });
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int getSelectedCount() {
        int count = 0;
        for (int i = 0; i < songs.size(); i++) {
            if (selected.get(i, false)) {
                count++;
            }
        }
        return count;
    }

    /**
     * The checked songs in list order.
     */
    public ArrayList<Song> getSelectedSongs() {
        ArrayList<Song> selectedSongs = new ArrayList<>();
        for (int i = 0; i < songs.size(); i++) {
            if (selected.get(i, false)) {
                selectedSongs.add(songs.get(i));
            }
        }
        return selectedSongs;
    }

    /**
     * Checks or clears every row at once. The caller refreshes its own count, so no onItemClick
     * is sent for these rows.
     */
    public void selectAll(boolean select) {
        selected.clear();
        for (int i = 0; i < songs.size(); i++) {
            selected.put(i, select);
        }
        notifyDataSetChanged();
    }

    class SongViewHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        CheckBox checkBox;
        TextView titleText, artistText, durationText;

        SongViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.ll_select_song);
            checkBox = view.findViewById(R.id.cb_select_song);
            titleText = view.findViewById(R.id.tv_select_song_title);
            artistText = view.findViewById(R.id.tv_select_song_artist);
            durationText = view.findViewById(R.id.tv_select_song_duration);
        }
    }
}
