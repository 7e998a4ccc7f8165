/*
 * Shows recently played songs as rows of art, title and category, each with an options menu.
 * Tapping the art passes the row's adapter position to the ItemClickListener. The menu can add to
 * the shared play queue, open the add-to-playlist dialog, download, open SongByCatActivity for the
 * song's album or artist, share, or search YouTube. The queue and download items are gated by
 * global AppConfig flags. The song list is the caller's object and is only read here.
 */
package com.calrivan.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.calrivan.interfaces.ItemClickListener;
import com.calrivan.item.PlaylistItem;
import com.calrivan.item.Song;
import com.calrivan.mp3player.R;
import com.calrivan.mp3player.SongByCatActivity;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.GlobalBus;
import com.calrivan.utils.MusicHelper;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class RecentAdapter extends RecyclerView.Adapter<RecentAdapter.RecentViewHolder> {

    /**
     * The caller's list, read by index; this adapter never changes it.
     */
    private ArrayList<Song> songs;

    private Context context;
    private ItemClickListener listener;
    private MusicHelper musicHelper;

    public RecentAdapter(Context context, ArrayList<Song> songs, ItemClickListener listener) {
        this.context = context;
        this.songs = songs;
        this.listener = listener;
        musicHelper = new MusicHelper(context);
    }

    // method for popup menu options
    private void showPopupMenu(ImageView view, final int position) {
        // The position is the one captured when the options button was tapped, and each handler
        // reads songs.get(position) when its item is chosen.
        PopupMenu popupMenu = new PopupMenu(context, view);
        popupMenu.getMenuInflater().inflate(R.menu.popup_song, popupMenu.getMenu());

        // Queueing appears only when AppConfig.isOnline is set, and downloading only when
        // AppConfig.isSongDownload is set.
        if (!AppConfig.isOnline)
            popupMenu.getMenu().findItem(R.id.popup_add_queue).setVisible(false);

        if (!AppConfig.isSongDownload)
            popupMenu.getMenu().findItem(R.id.popup_download).setVisible(false);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // add song to queue
                    case R.id.popup_add_queue:
                        // Appends to the shared play queue, signals bus subscribers with an empty
                        // PlaylistItem, then confirms with a toast.
                        AppConfig.playList.add(songs.get(position));
                        GlobalBus.getBus().post(new PlaylistItem("", "", null));
                        Toast.makeText(context, context.getResources().getString(R.string.queue_updated), Toast.LENGTH_SHORT).show();
                        // Unlike the other cases, this one breaks out of the switch and reaches
                        // the final return true.
                        break;

                    // add to playlist
                    case R.id.popup_add_song:
                        musicHelper.showAddToPlaylistDialog(songs.get(position), true);
                        return true;

                    // downloads the song
                    case R.id.popup_download:
                        musicHelper.downloadSong(songs.get(position));
                        return true;

                    // goes to album
                    case R.id.popup_goto_album:
                        // Album screen: the extras are the albums type string, the song's album
                        // id, and a fixed album label as the title.
                        Intent intent = new Intent(context, SongByCatActivity.class);
                        intent.putExtra("type", context.getString(R.string.albums));
                        intent.putExtra("id", songs.get(position).getAlbumId());
                        intent.putExtra("name", context.getString(R.string.s_album));
                        context.startActivity(intent);
                        return true;

                    // goes to artist
                    case R.id.popup_goto_artist:
                        // Artist screen: the same activity, with the artist type string, the
                        // artist id, and the artist's own name as the title.
                        Intent artistIntent = new Intent(context, SongByCatActivity.class);
                        artistIntent.putExtra("type", context.getString(R.string.artist));
                        artistIntent.putExtra("id", songs.get(position).getArtistId());
                        artistIntent.putExtra("name", songs.get(position).getArtist());
                        context.startActivity(artistIntent);
                        return true;

                    // share song
                    case R.id.popup_share:
                        // This passes true, whereas OfflineSongAdapter passes false when sharing
                        // its local files.
                        musicHelper.shareSong(songs.get(position), true);
                        return true;

                    // open up youtube
                    case R.id.popup_youtube:
                        // If nothing in the YouTube package handles the search, startActivity
                        // throws ActivityNotFoundException and a toast is shown instead. Example
                        // query: artist "A" and title "B" give "A - B".
                        try {
                            Intent searchIntent = new Intent(Intent.ACTION_SEARCH);
                            searchIntent.setPackage("com.google.android.youtube");
                            searchIntent.putExtra("query", songs.get(position).getArtist() + " - " + songs.get(position).getTitle());
                            searchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(searchIntent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(context, context.getResources().getString(R.string.youtube_not_installed), Toast.LENGTH_SHORT).show();
                        }

                        return true;
                }

                // Ids not matched above are also reported as handled.
                return true;
            }
        });

        popupMenu.show();
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public RecentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRecentViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecentViewHolder holder, int position) {
        bindRecentViewHolder(holder, position);
    }

    public void bindRecentViewHolder(final RecentViewHolder holder, final int position) {
        holder.titleView.setText(songs.get(position).getTitle());
        holder.categoryView.setText(songs.get(position).getCategory());

        // getImage is loaded here as a URI string, not as a file path.
        holder.artImage.setImageURI(songs.get(position).getImage());

        holder.optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, so it follows rows moved after binding.
                showPopupMenu(holder.optionsButton, holder.getAdapterPosition());
            }
        });

        holder.artImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the art image opens the song; the title and category views have no click
                // listener.
                listener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // The item id is the row index.
        return position;
    }

    public RecentViewHolder createRecentViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_recent, parent, false);

        return new RecentViewHolder(v);
    }

    /**
     * Holds the four row views, found once per inflated layout.
     */
    class RecentViewHolder extends RecyclerView.ViewHolder {
        // objects of views used in item layout
        TextView titleView;
        TextView categoryView;
        SimpleDraweeView artImage;
        ImageView optionsButton;

        RecentViewHolder(View v) {
            super(v);

            // initialize id to view
            artImage = v.findViewById(R.id.iv_recent);
            optionsButton = v.findViewById(R.id.iv_recent_more);
            titleView = v.findViewById(R.id.tv_recent_song);
            categoryView = v.findViewById(R.id.tv_recent_cat);
        }
    }
}
