/*
 * Shows local songs in a RecyclerView, with a search filter and a per-row options menu for
 * sharing, queueing, adding to or removing from a playlist, deleting the file, setting it as
 * ringtone, notification or alarm sound, and a YouTube search. Rows bind from songs, the visible
 * list, while allSongs keeps the full list. Both start as the same object, and SongFilter swaps
 * songs for a filtered copy or back to allSongs. Row taps report an index into allSongs through
 * the ItemClickListener, so callers can index the unfiltered list. Menu actions that remove rows
 * update both lists when they differ, then notify the adapter.
 */
package com.calrivan.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.calrivan.interfaces.ItemClickListener;
import com.calrivan.item.PlaylistItem;
import com.calrivan.item.Song;
import com.calrivan.mp3player.PlayerService;
import com.calrivan.mp3player.R;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.DataSyncManager;
import com.calrivan.utils.GlobalBus;
import com.calrivan.utils.MusicHelper;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import java.io.File;
import java.util.ArrayList;

public class OfflineSongAdapter extends RecyclerView.Adapter<OfflineSongAdapter.SongViewHolder> {

    /**
     * Rows currently shown. After a non-empty search it is the filtered list from SongFilter;
     * otherwise it is the same object as allSongs.
     */
    private ArrayList<Song> songs;
    /**
     * Full list given to the constructor. The filter always searches this list, and row taps are
     * mapped back to indices in it.
     */
    private ArrayList<Song> allSongs;

    private Context context;
    private ItemClickListener listener;
    private SongFilter filter;
    private MusicHelper musicHelper;
    /**
     * Source of the list: "downloads", the playlist string resource, or another value. It decides
     * which menu items appear, how album art is loaded and whether a deletion also updates the
     * downloads record.
     */
    private String sourceType;
    private DataSyncManager dataSyncManager;

    /**
     * Both fields start as the caller's list object, so until a search runs, every removal through
     * either field changes that one list, which the caller also holds.
     */
    public OfflineSongAdapter(Context context, ArrayList<Song> songs, ItemClickListener listener, String type) {
        this.songs = songs;
        this.allSongs = songs;
        this.context = context;
        this.sourceType = type;
        this.listener = listener;
        musicHelper = new MusicHelper(context);
        dataSyncManager = new DataSyncManager(context);
    }

    /**
     * Linear search of allSongs by id that returns the first match. If no id matches it returns 0,
     * the same as the first row. Example: with allSongs ids [a, b, c] and songID "c", the loop
     * stops at i = 2 and returns 2.
     */
    private int findSongPosition(String songID) {
        int position = 0;

        for (int i = 0; i < allSongs.size(); i++) {
            if (songID.equals(allSongs.get(i).getId())) {
                position = i;
                break;
            }
        }

        return position;
    }

    /**
     * On Android 6.0 and later, changing default sounds needs the write-settings permission.
     * Without it, this only opens the system screen to grant it, and nothing is set until the user
     * picks the option again.
     */
    private void applySetAs(final int position, String type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            context.startActivity(intent);
        } else {
            setAsByType(position, type);
        }
    }

    // methods for popup
    private void showPopupMenu(ImageView imageView, final int position) {
        PopupMenu popupMenu = new PopupMenu(context, imageView);
        popupMenu.getMenuInflater().inflate(R.menu.popup_song_off, popupMenu.getMenu());

        // Downloaded songs get no set-as, playlist or queue items.
        if (sourceType.equals("downloads")) {
            popupMenu.getMenu().findItem(R.id.popup_off_setas).setVisible(false);
            popupMenu.getMenu().findItem(R.id.popup_off_add_song).setVisible(false);
            popupMenu.getMenu().findItem(R.id.popup_off_add_queue).setVisible(false);
        }

        // In a playlist, the add-to-playlist item is relabelled as remove, which the add_song case
        // below handles.
        if (sourceType.equals(context.getString(R.string.playlist)))
            popupMenu.getMenu().findItem(R.id.popup_off_add_song).setTitle(context.getString(R.string.remove));

        // The queue item is also hidden whenever the global online or downloaded flag is set.
        if (AppConfig.isOnline || AppConfig.isDownloaded)
            popupMenu.getMenu().findItem(R.id.popup_off_add_queue).setVisible(false);

        if (!musicHelper.isYoutubeInstalled())
            popupMenu.getMenu().findItem(R.id.popup_off_youtube).setVisible(false);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.popup_off_share:
                        musicHelper.shareSong(songs.get(position), false);
                        break;

                    case R.id.popup_off_add_queue:
                        // Appends to the shared play queue. The posted PlaylistItem carries no
                        // data and only signals the change to bus subscribers.
                        AppConfig.playList.add(songs.get(position));
                        GlobalBus.getBus().post(new PlaylistItem("", "", null));
                        break;

                    case R.id.popup_off_add_song:
                        if (sourceType.equals(context.getString(R.string.playlist))) {
                            // The database entry goes first, while songs still holds the row. When
                            // the list becomes empty the listener is told through onStart.
                            dataSyncManager.removeFromPlaylist(songs.get(position).getId(), false);
                            // The song is removed from allSongs by object, so its index there need
                            // not be known.
                            if (songs != allSongs)
                                allSongs.remove(songs.get(position));
                            songs.remove(position);
                            notifyItemRemoved(position);
                            Toast.makeText(context, context.getResources().getString(R.string.remove_from_playlist), Toast.LENGTH_SHORT).show();

                            if (songs.size() == 0)
                                listener.onStart();

                        } else
                            musicHelper.showAddToPlaylistDialog(songs.get(position), false);

                        break;

                    case R.id.popup_off_delete:
                        deleteSong(position);
                        break;

                    case R.id.popup_off_setas:
                        showSetAsSheet(position);
                        break;

                    case R.id.popup_off_youtube:
                        // A search intent aimed at the YouTube app package, with the song title as
                        // the query. The item is visible only when MusicHelper.isYoutubeInstalled
                        // returned true.
                        Intent intent = new Intent(Intent.ACTION_SEARCH);
                        intent.setPackage("com.google.android.youtube");
                        intent.putExtra("query", songs.get(position).getTitle());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        break;
                }

                // Every item is reported as handled, including ids the switch does not match.
                return true;
            }
        });

        popupMenu.show();
    }

    /**
     * Reads duration and artist from the file's metadata, then registers the file in MediaStore as
     * audio flagged at once for ringtone, notification, alarm and music, and makes it the default
     * ringtone. The stored title is the file name with its extension. setAsAlarm and
     * setAsNotification build the same row and differ only in which default they set and in the
     * toast.
     */
    private void setAsRingtone(Song song) {
        String path = song.getUrl();
        File file = new File(path);
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(file.getAbsolutePath());

        String title = file.getName();
        String duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String artist = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.DURATION, duration);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);

        // Any row already holding this path is deleted first, so the insert leaves a single row
        // for the file, and that row's new URI becomes the default.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        Uri newUri = context.getContentResolver().insert(uri, values);
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);
        Toast.makeText(context, context.getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
    }

    /**
     * Dispatches on the key passed from the set-as sheet; any other key does nothing.
     */
    private void setAsByType(int position, String type) {
        switch (type) {
            case "ring":
                setAsRingtone(songs.get(position));
                break;

            case "noti":
                setAsNotification(songs.get(position));
                break;

            case "alarm":
                setAsAlarm(songs.get(position));
                break;
        }
    }

    /**
     * Builds the same MediaStore row as setAsRingtone, but makes it the default alarm sound.
     */
    private void setAsAlarm(Song song) {
        String path = song.getUrl();
        File file = new File(path);
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(file.getAbsolutePath());

        String title = file.getName();
        String duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String artist = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.DURATION, duration);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);

        Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        Uri newUri = context.getContentResolver().insert(uri, values);

        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, newUri);
        Toast.makeText(context, context.getResources().getString(R.string.alarm_set), Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the same MediaStore row as setAsRingtone, but makes it the default notification
     * sound.
     */
    private void setAsNotification(Song song) {
        String path = song.getUrl();
        File file = new File(path);
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(file.getAbsolutePath());

        String title = file.getName();
        String duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String artist = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.DURATION, duration);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);

        Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        Uri newUri = context.getContentResolver().insert(uri, values);
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, newUri);
        Toast.makeText(context, context.getResources().getString(R.string.noti_set), Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks for confirmation before deleting. Both File objects and the position are captured when
     * the dialog opens and are used when the user confirms.
     */
    private void deleteSong(final int position) {
        final File audioFile = new File(songs.get(position).getUrl());
        // The second file removed with the audio is whatever path getImageSmall holds.
        final File infoFile = new File(songs.get(position).getImageSmall());
        AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder = new AlertDialog.Builder(context, R.style.ThemeDialog);
        else
            builder = new AlertDialog.Builder(context);

        builder.setTitle(context.getString(R.string.delete));
        builder.setMessage(context.getString(R.string.sure_delete));

        builder.setPositiveButton(context.getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // If the audio file is already gone, confirming changes nothing: no file, record
                // or row is removed.
                if (audioFile.exists()) {
                    // Only for the downloads source is the song also dropped from the stored
                    // downloads record, and this happens before the files are deleted.
                    if (sourceType.equals("downloads"))
                        dataSyncManager.removeFromDownload(songs.get(position).getId());

                    audioFile.delete();
                    infoFile.delete();
                    // While a search is active songs is a separate list, so the full list loses
                    // the song too.
                    if (songs != allSongs)
                        allSongs.remove(songs.get(position));
                    songs.remove(position);
                    notifyItemRemoved(position);
                    Toast.makeText(context, context.getResources().getString(R.string.file_deleted), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Cancel has an empty handler, so the dialog simply closes.
        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        builder.show();
    }

    /**
     * Shows a bottom sheet with three choices. Each choice routes through applySetAs with the key
     * that setAsByType expects: ring, noti or alarm.
     */
    private void showSetAsSheet(final int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        View sheetView = inflater.inflate(R.layout.layout_audio_setas, null);
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(context);
        mBottomSheetDialog.setContentView(sheetView);
        // Clears the default background of the sheet's container view.
        mBottomSheetDialog.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
        mBottomSheetDialog.show();

        LinearLayout ringtoneButton = mBottomSheetDialog.findViewById(R.id.ll_set_ring);
        LinearLayout notiButton = mBottomSheetDialog.findViewById(R.id.ll_set_noti);
        LinearLayout alarmButton = mBottomSheetDialog.findViewById(R.id.ll_set_alarm);

        ringtoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applySetAs(position, "ring");
            }
        });

        notiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applySetAs(position, "noti");
            }
        });

        alarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applySetAs(position, "alarm");
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the visible list, so a search shrinks the count.
        return songs.size();
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSongViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final SongViewHolder holder, int position) {
        bindSongViewHolder(holder, position);
    }

    /**
     * Fills one row: title, duration, artist, album art or equalizer, and the two click listeners.
     * Text comes from position, while the art lookup and the listeners use
     * holder.getAdapterPosition().
     */
    public void bindSongViewHolder(final SongViewHolder holder, final int position) {
        holder.nameView.setText(songs.get(position).getTitle());
        holder.durationView.setText(songs.get(position).getDuration());
        // Example for a non-downloads source: a getImageSmall of "42" parses to album id 42, while
        // a non-numeric value throws NumberFormatException.
        Uri uri;

        // Downloaded songs keep an image file path in getImage. Other sources keep a numeric
        // album id in getImageSmall, which must parse as an int.
        if (sourceType.equals("downloads"))
            uri = Uri.fromFile(new File(songs.get(holder.getAdapterPosition()).getImage()));

        else
            uri = musicHelper.getAlbumArtUri(Integer.parseInt(songs.get(holder.getAdapterPosition()).getImageSmall()));

        holder.artImage.setImageURI(uri);

        // The equalizer replaces the art only on the row whose id matches the queue item at
        // AppConfig.playPos, and only while the player is playing. playPos must then be a valid
        // index into playList.
        if (PlayerService.isPlaying() && AppConfig.playList.get(AppConfig.playPos).getId().equals(songs.get(position).getId())) {
            holder.artImage.setVisibility(View.GONE);
            holder.equalizerView.setVisibility(View.VISIBLE);
            holder.equalizerView.animateBars();

        } else {
            holder.artImage.setVisibility(View.VISIBLE);
            holder.equalizerView.setVisibility(View.GONE);
            holder.equalizerView.stopBars();
        }

        holder.artistView.setText(songs.get(position).getArtist());

        holder.songItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A row that is animating out after a removal has no position.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION)
                    return;
                // Records in the global flag whether playback starts from downloads. That flag
                // also hides the queue item in showPopupMenu.
                AppConfig.isDownloaded = sourceType.equals("downloads");
                // The listener gets the index in allSongs, not the visible row. For example, when
                // a search shows only the song at allSongs index 3, tapping row 0 passes 3.
                listener.onItemClick(findSongPosition(songs.get(holder.getAdapterPosition()).getId()));
            }
        });

        holder.optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu is built for the row's current position, and taps on rows that are
                // being removed are ignored.
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                    showPopupMenu(holder.optionsButton, holder.getAdapterPosition());
            }
        });
    }

    /**
     * The item id is just the row index, so it changes whenever rows shift.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public SongViewHolder createSongViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_offline_songs, parent, false);

        return new SongViewHolder(v);
    }

    // filter to search offline songs
    public Filter getFilter() {
        // A single SongFilter is created on the first call and reused afterwards.
        if (filter == null)
            filter = new SongFilter();

        return filter;
    }

    /**
     * Holds the row views, looked up once when the row layout is inflated.
     */
    class SongViewHolder extends RecyclerView.ViewHolder {
        // objects of views used in item layout
        RelativeLayout songItemLayout;
        TextView nameView;
        TextView artistView;
        TextView durationView;
        SimpleDraweeView artImage;
        EqualizerView equalizerView;
        ImageView optionsButton;

        SongViewHolder(View v) {
            super(v);

            // initialize id to view
            songItemLayout = v.findViewById(R.id.ll_off_songlist);
            nameView = v.findViewById(R.id.tv_off_songlist_name);
            durationView = v.findViewById(R.id.tv_off_songlist_duration);
            equalizerView = v.findViewById(R.id.equalizer_view_off);
            artistView = v.findViewById(R.id.tv_off_songlist_art);
            artImage = v.findViewById(R.id.iv_off_songlist);
            optionsButton = v.findViewById(R.id.iv_off_songlist_option);
        }
    }

    /**
     * Searches allSongs by title. Android's Filter runs performFiltering on a worker thread and
     * publishResults on the UI thread, where songs is replaced and the whole list is redrawn.
     */
    private class SongFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // The match is a case-insensitive substring test: both the query and each title are
            // lowercased, so "ROCK" matches "Hard rock" and "Rock On".
            String charString = charSequence.toString().toLowerCase();
            FilterResults filterResults = new FilterResults();

            if (charString.toString().length() > 0) {
                ArrayList<Song> filteredList = new ArrayList<>();

                for (int i = 0, l = allSongs.size(); i < l; i++) {

                    if (allSongs.get(i).getTitle().toLowerCase().contains(charString))
                        filteredList.add(allSongs.get(i));
                }

                filterResults.count = filteredList.size();
                filterResults.values = filteredList;

            } else {
                // An empty query returns allSongs itself, not a copy, so after publishing, songs
                // and allSongs are the same object again.
                synchronized (this) {
                    filterResults.values = allSongs;
                    filterResults.count = allSongs.size();
                }
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // The cast holds because performFiltering only ever stores an ArrayList<Song> as its
            // values.
            songs = (ArrayList<Song>) filterResults.values;
            notifyDataSetChanged();
        }
    }
}
