/*
 * Lists songs with a cover or playing indicator, counts, a rating and an options menu, and shows
 * null entries as loading rows. The constructor stores one list as both the visible list and the
 * full list and builds the music and storage helpers. The source value decides whether the menu
 * removes songs from a playlist or offers to add them to one. Row clicks map the visible row to
 * its index in the full list by id, through findPosition, before calling the listener. The menu
 * changes shared playback state in AppConfig, posts on the global bus, and starts other
 * activities. The filter from getFilter matches titles case-insensitively and swaps the visible
 * list.
 */
package com.calrivan.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.calrivan.interfaces.ItemClickListener;
import com.calrivan.item.PlaylistItem;
import com.calrivan.item.Song;
import com.calrivan.mp3player.PlayerService;
import com.calrivan.mp3player.R;
import com.calrivan.mp3player.SongByCatActivity;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.DataSyncManager;
import com.calrivan.utils.GlobalBus;
import com.calrivan.utils.MusicHelper;
import com.facebook.drawee.view.SimpleDraweeView;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import java.util.ArrayList;

public class SongAdapter extends RecyclerView.Adapter {

    private final int viewTypeSong = 1;
    private final int viewTypeProgress = 0;
    private ArrayList<Song> songs;
    private ArrayList<Song> allSongs;
    private Context context;
    /**
     * The menu compares this with "playlist", and any other value takes the add-to-playlist path.
     * It must not be null, because equals and the string switch are called on it.
     */
    private String source;
    private MusicHelper musicHelper;
    private DataSyncManager storage;
    private ItemClickListener listener;
    private SongFilter filter;

    public SongAdapter(Context context, ArrayList<Song> songs, ItemClickListener listener, String source) {
        this.songs = songs;
        this.allSongs = songs;
        this.context = context;
        this.source = source;
        this.listener = listener;
        this.musicHelper = new MusicHelper(context);
        this.storage = new DataSyncManager(context);
    }

    /**
     * Scans the full list for the first song with this id and returns its index. For example, a
     * filtered row holding the song stored at index 7 gives 7. If no id matches, the result is 0.
     * The id argument must not be null.
     */
    private int findPosition(String id) {
        int pos = 0;

        for (int i = 0; i < allSongs.size(); i++) {
            if (id.equals(allSongs.get(i).getId())) {
                pos = i;
                break;
            }
        }

        return pos;
    }

    private void showPopupMenu(ImageView view, final int position) {
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_song, popup.getMenu());
        // Only the title changes here; the click switch then handles the same menu id as a
        // removal.
        if (source.equals("playlist"))
            popup.getMenu().findItem(R.id.popup_add_song).setTitle(context.getString(R.string.remove));
        // Which options show depends on global flags read when the menu opens, so each popup
        // reflects the settings at the moment it is shown.
        if (!AppConfig.isOnline)
            popup.getMenu().findItem(R.id.popup_add_queue).setVisible(false);
        if (!musicHelper.isYoutubeInstalled())
            popup.getMenu().findItem(R.id.popup_youtube).setVisible(false);
        if (!AppConfig.isSongDownload)
            popup.getMenu().findItem(R.id.popup_download).setVisible(false);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            // This one field is shared by the YouTube and go-to cases, and each of them assigns it
            // before use.
            Intent intent;

            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.popup_add_queue:
                        // Appends the visible song at the row index captured when the menu opened
                        // to the shared playback queue.
                        AppConfig.playList.add(songs.get(position));
                        // The post comes after the add, so any receiver that reads the queue
                        // already finds the new song.
                        GlobalBus.getBus().post(new PlaylistItem("", "", null));
                        Toast.makeText(context, context.getResources().getString(R.string.queue_updated), Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.popup_add_song:
                        // Inside a playlist this item removes the song, elsewhere it adds it to a playlist
                        switch (source) {
                            case "playlist":
                                // The song is removed from storage before it leaves the list,
                                // because its id is read through songs.get(position). While a
                                // filter is active, songs is a separate list, so the song leaves
                                // allSongs too.
                                storage.removeFromPlaylist(songs.get(position).getId(), true);
                                if (songs != allSongs)
                                    allSongs.remove(songs.get(position));
                                songs.remove(position);
                                // Only this row animates away. Later rows move up by one, and
                                // their listeners read the new index through getAdapterPosition
                                // when clicked.
                                notifyItemRemoved(position);
                                Toast.makeText(context, context.getResources().getString(R.string.remove_from_playlist), Toast.LENGTH_SHORT).show();
                                if (songs.size() == 0)
                                    listener.onStart();
                                break;
                            default:
                                // Outside a playlist, the dialog receives the song object itself
                                // rather than a position.
                                musicHelper.showAddToPlaylistDialog(songs.get(position), true);
                                break;
                        }
                        break;
                    case R.id.popup_share:
                        musicHelper.shareSong(songs.get(position), true);
                        break;
                    case R.id.popup_download:
                        musicHelper.downloadSong(songs.get(position));
                        break;
                    case R.id.popup_youtube:
                        // Targets the YouTube app by package, with a query of the artist, a dash
                        // and the title, such as "Artist - Title". This option is hidden when the
                        // app is not installed.
                        intent = new Intent(Intent.ACTION_SEARCH);
                        intent.setPackage("com.google.android.youtube");
                        intent.putExtra("query", songs.get(position).getArtist() + " - " + songs.get(position).getTitle());
                        // The NEW_TASK flag lets the start succeed when context is not an
                        // Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        break;
                    case R.id.popup_goto_album:
                        // Both go-to cases open the same activity with type, id and name extras.
                        // For an album the name is a fixed label; for an artist it is the artist's
                        // name.
                        intent = new Intent(context, SongByCatActivity.class);
                        intent.putExtra("type", context.getString(R.string.albums));
                        intent.putExtra("id", songs.get(position).getAlbumId());
                        intent.putExtra("name", context.getString(R.string.s_album));
                        context.startActivity(intent);
                        break;
                    case R.id.popup_goto_artist:
                        intent = new Intent(context, SongByCatActivity.class);
                        intent.putExtra("type", context.getString(R.string.artist));
                        intent.putExtra("id", songs.get(position).getArtistId());
                        intent.putExtra("name", songs.get(position).getArtist());
                        context.startActivity(intent);
                        break;
                }

                // Returns true for every item, which marks it as handled.
                return true;
            }
        });
        popup.show();
    }


    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries mark loading rows and get the progress layout.
        if (songs.get(position) != null)
            return viewTypeSong;
        else return viewTypeProgress;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == viewTypeSong) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_recent_songs, parent, false);
            return new SongViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_progressbar, parent, false);
            return new ProgressViewHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SongViewHolder) {
            SongAdapter.SongViewHolder songHolder = (SongAdapter.SongViewHolder) holder;
            // Views and downloads are strings that must parse as numbers; for example, "1500"
            // becomes 1500.0 before the helper formats it. Non-numeric text throws
            // NumberFormatException.
            songHolder.viewsText.setText(musicHelper.formatCount(Double.parseDouble(songs.get(position).getViews())));
            songHolder.downloadsText.setText(musicHelper.formatCount(Double.parseDouble(songs.get(position).getDownloads())));
            songHolder.nameText.setText(songs.get(position).getTitle());
            songHolder.durationText.setText(songs.get(position).getDuration());
            songHolder.cover.setImageURI(songs.get(position).getImage());
            songHolder.avgRateText.setTypeface(songHolder.avgRateText.getTypeface(), Typeface.BOLD);
            // The same rating string sets the text and, parsed as a float, the bar, so it must be
            // numeric as well.
            songHolder.avgRateText.setText(songs.get(position).getAverageRating());
            songHolder.ratingBar.setRating(Float.parseFloat(songs.get(position).getAverageRating()));
            // While playing, AppConfig.playPos must index AppConfig.playList. Both branches set
            // both views because holders are recycled across rows.
            if (PlayerService.isPlaying() && AppConfig.playList.get(AppConfig.playPos).getId().equals(songs.get(position).getId())) {
                songHolder.cover.setVisibility(View.GONE);
                songHolder.equalizer.setVisibility(View.VISIBLE);
                songHolder.equalizer.animateBars();
            } else {
                songHolder.cover.setVisibility(View.VISIBLE);
                songHolder.equalizer.setVisibility(View.GONE);
                songHolder.equalizer.stopBars();
            }

            // The category label falls back to the artist name when a song has no category.
            if (songs.get(position).getCategory() != null)
                songHolder.categoryText.setText(songs.get(position).getCategory());
            else
                songHolder.categoryText.setText(songs.get(position).getArtist());

            songHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks are ignored unless the row index is below the current list size, and
                    // the listener gets the index from the full list. A row that is animating out
                    // after a removal has no position.
                    if (holder.getAdapterPosition() != RecyclerView.NO_POSITION && songs.size() > holder.getAdapterPosition())
                        listener.onItemClick(findPosition(songs.get(holder.getAdapterPosition()).getId()));
                }
            });
            songHolder.optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                        showPopupMenu(((SongViewHolder) holder).optionsButton, holder.getAdapterPosition());
                }
            });

        }

    }

    @Override
    public long getItemId(int position) {
        // The id is the row index, so it does not follow a song through filtering or removal.
        return position;
    }

    public Filter getFilter() {
        // The filter is created on first request and reused afterwards.
        if (filter == null) {
            filter = new SongFilter();
        }
        return filter;
    }

    /**
     * The download count and icon are hidden only when the holder is built, so a later change to
     * isSongDownload leaves existing holders as they are.
     */
    class SongViewHolder extends RecyclerView.ViewHolder {

        TextView nameText, viewsText, downloadsText, categoryText, durationText, avgRateText;
        SimpleDraweeView cover;
        EqualizerView equalizer;
        ImageView optionsButton, downloadIcon;
        RelativeLayout container;
        RatingBar ratingBar;

        SongViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.ll_songlist);
            viewsText = view.findViewById(R.id.tv_songlist_views);
            downloadsText = view.findViewById(R.id.tv_songlist_downloads);
            nameText = view.findViewById(R.id.tv_songlist_name);
            durationText = view.findViewById(R.id.tv_songlist_duration);
            avgRateText = view.findViewById(R.id.tv_songlist_avg_rate);
            equalizer = view.findViewById(R.id.equalizer_view);
            categoryText = view.findViewById(R.id.tv_songlist_cat);
            cover = view.findViewById(R.id.iv_songlist);
            optionsButton = view.findViewById(R.id.iv_songlist_option);
            ratingBar = view.findViewById(R.id.rb_songlist);
            downloadIcon = view.findViewById(R.id.iv_downlaod_icon);
            if (!AppConfig.isSongDownload) {
                downloadsText.setVisibility(View.GONE);
                downloadIcon.setVisibility(View.GONE);
            }
        }
    }

    private static class ProgressViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;

        private ProgressViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressBar);
        }
    }

    private class SongFilter extends Filter {

        /**
         * This runs off the UI thread and matches titles by lowercase contains; for example,
         * "love" keeps "Lovely Day". The constraint must not be null. Non-empty input builds a new
         * list, so removals then update allSongs separately. Empty input returns allSongs itself.
         */
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            String filterString = constraint.toString().toLowerCase();
            if (filterString.length() > 0) {

                ArrayList<Song> filteredItems = new ArrayList<Song>();
                int count = allSongs.size();
                for (int i = 0; i < count; i++) {
                    String filterableString = allSongs.get(i).getTitle();
                    if (filterableString.toLowerCase().contains(filterString)) {
                        filteredItems.add(allSongs.get(i));
                    }
                }
                results.count = filteredItems.size();
                results.values = filteredItems;
            } else {
                synchronized (this) {
                    results.values = allSongs;
                    results.count = allSongs.size();
                }
            }
            return results;
        }

        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // This runs on the UI thread. findPosition still searches allSongs afterwards, so the
            // indexes passed on clicks keep referring to the full list.
            songs = (ArrayList<Song>) results.values;
            notifyDataSetChanged();
        }
    }

}
