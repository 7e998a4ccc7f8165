/*
 * Keeps one SQLite database whose song tables share the SONG_COLUMNS layout, so songValues and
 * readSong convert a Song to and from a row in one fixed order. Tables with an online column keep
 * server and device songs apart. Every public method maps its Boolean kind to "1" or "0" through
 * flag. Order comes from the autoincrement row_id: descending for newest first, ascending for
 * oldest first. Re-adding a song to recents, favourites or downloads deletes its old row first, so
 * it returns with a fresh row_id at the top.
 */
package com.calrivan.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calrivan.item.AppDetailsModel;
import com.calrivan.item.PlaylistItem;
import com.calrivan.item.Song;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The app's local store (SQLite): recent songs, favourites, the user's playlists of online songs
 * and of device songs (kept apart by the online flag), downloads and the last app details.
 * Values always go in as parameters.
 */
public class DataSyncManager extends SQLiteOpenHelper {

    private static final String DB_NAME = "mp3player.db";
    /**
     * Raising this number runs onUpgrade, which drops every table and so loses all stored data.
     */
    private static final int DB_VERSION = 1;

    private static final String TABLE_RECENT = "recent";
    private static final String TABLE_FAV = "favourite";
    private static final String TABLE_PLAYLIST = "playlist";
    private static final String TABLE_PLAYLIST_SONG = "playlist_song";
    private static final String TABLE_DOWNLOAD = "download";
    private static final String TABLE_ABOUT = "about";

    /**
     * row_id is the autoincrement key, and its order stands for the order in which rows were
     * added.
     */
    private static final String ROW = "row_id";
    private static final String ONLINE = "online";
    private static final String PLAYLIST_ID = "pid";
    private static final String PLAYLIST_NAME = "name";

    /**
     * sid holds the song's own id as text; no table declares it unique, so the add methods keep it
     * unique by deleting before inserting.
     */
    private static final String SONG_ID = "sid";
    // The song columns in the order of Song's constructor.
    private static final String[] SONG_COLUMNS = {SONG_ID, "cat_id", "category", "artist", "url", "image",
            "image_small", "title", "duration", "desc_url", "total_rate", "average_rating", "views", "downloads",
            "artist_id", "album_id", "song_key", "next_page"};
    /**
     * saveAbout writes these columns in this order, and loadAbout reads them back by position 0 to
     * 9.
     */
    private static final String[] ABOUT_COLUMNS = {"app_name", "app_logo", "app_description", "app_version",
            "app_author", "app_contact", "app_email", "app_website", "app_privacy_policy", "app_developed_by"};

    public DataSyncManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Returns ", sid TEXT, cat_id TEXT, …" with a leading comma, so each CREATE statement can
     * append it right after its own fixed columns.
     */
    private static String songColumnsSql() {
        StringBuilder sb = new StringBuilder();
        for (String column : SONG_COLUMNS) {
            sb.append(", ").append(column).append(" TEXT");
        }
        return sb.toString();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String rowKey = ROW + " INTEGER PRIMARY KEY AUTOINCREMENT";
        // online is an INTEGER column; the bound "1" and "0" strings are stored as numbers by
        // SQLite's column affinity, and "=?" comparisons against them still match.
        db.execSQL("CREATE TABLE " + TABLE_RECENT + " (" + rowKey + ", " + ONLINE + " INTEGER" + songColumnsSql() + ")");
        db.execSQL("CREATE TABLE " + TABLE_FAV + " (" + rowKey + songColumnsSql() + ")");
        // pid is the playlist's autoincrement key; playlist_song stores it as TEXT in its own pid
        // column to tie songs to their playlist.
        db.execSQL("CREATE TABLE " + TABLE_PLAYLIST + " (" + PLAYLIST_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + PLAYLIST_NAME + " TEXT, " + ONLINE + " INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_PLAYLIST_SONG + " (" + rowKey + ", " + PLAYLIST_ID + " TEXT, "
                + ONLINE + " INTEGER" + songColumnsSql() + ")");
        db.execSQL("CREATE TABLE " + TABLE_DOWNLOAD + " (" + rowKey + songColumnsSql() + ")");
        // about has a plain integer key with no autoincrement, because saveAbout always writes row
        // 1.
        StringBuilder about = new StringBuilder("CREATE TABLE " + TABLE_ABOUT + " (" + ROW + " INTEGER PRIMARY KEY");
        for (String column : ABOUT_COLUMNS) {
            about.append(", ").append(column).append(" TEXT");
        }
        db.execSQL(about.append(")").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The upgrade drops every table and recreates the current schema; it does not migrate any
        // data.
        for (String table : new String[]{TABLE_RECENT, TABLE_FAV, TABLE_PLAYLIST, TABLE_PLAYLIST_SONG, TABLE_DOWNLOAD, TABLE_ABOUT}) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    private static ContentValues songValues(Song song) {
        String[] values = {song.getId(), song.getCatId(), song.getCategory(), song.getArtist(), song.getUrl(),
                song.getImage(), song.getImageSmall(), song.getTitle(), song.getDuration(), song.getDescUrl(),
                song.getTotalRate(), song.getAverageRating(), song.getViews(), song.getDownloads(),
                song.getArtistId(), song.getAlbumId(), song.getSongKey(), song.getNextPage()};
        ContentValues cv = new ContentValues();
        for (int i = 0; i < SONG_COLUMNS.length; i++) {
            // A null field is stored as "", so rows written here never hold a missing song value.
            cv.put(SONG_COLUMNS[i], values[i] == null ? "" : values[i]);
        }
        return cv;
    }

    private static Song readSong(Cursor c) {
        String[] v = new String[SONG_COLUMNS.length];
        for (int i = 0; i < SONG_COLUMNS.length; i++) {
            // Looking up each column by name lets the cursor come from a SELECT * on any song
            // table, whatever extra columns such as online or pid it has.
            String value = c.getString(c.getColumnIndexOrThrow(SONG_COLUMNS[i]));
            v[i] = value == null ? "" : value;
        }
        // The indexes follow SONG_COLUMNS, which is listed in the order of Song's constructor.
        return new Song(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12], v[13],
                v[14], v[15], v[16], v[17]);
    }

    private ArrayList<Song> querySongs(String table, String selection, String[] args, String order, String limit) {
        ArrayList<Song> songs = new ArrayList<>();
        // A null column list selects every column; limit is a string such as "4", or null for no
        // limit.
        Cursor c = getReadableDatabase().query(table, null, selection, args, null, null, order, limit);
        try {
            while (c.moveToNext()) {
                songs.add(readSong(c));
            }
        } finally {
            // Closing in finally releases the cursor even when readSong throws.
            c.close();
        }
        return songs;
    }

    private boolean exists(String table, String selection, String[] args) {
        // Fetches at most one row id, with "1" as the limit, only to test whether any row matches.
        Cursor c = getReadableDatabase().query(table, new String[]{ROW}, selection, args, null, null, null, "1");
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    private static String flag(Boolean online) {
        // null counts as false, so a missing kind is read and written as device songs ("0").
        return online != null && online ? "1" : "0";
    }

    // Recent songs

    /**
     * Puts the song at the top of the recent songs of its kind (a song played again moves up).
     */
    public void addToRecent(Song song, Boolean online) {
        SQLiteDatabase db = getWritableDatabase();
        // Example: replaying online song 7 whose row sits at row_id 3 deletes that row and inserts
        // a new one with the next row_id, say 12, so loadRecentSongs lists it first.
        db.delete(TABLE_RECENT, SONG_ID + "=? AND " + ONLINE + "=?", new String[]{song.getId(), flag(online)});
        ContentValues cv = songValues(song);
        cv.put(ONLINE, flag(online));
        db.insert(TABLE_RECENT, null, cv);
    }

    /**
     * The recent songs of one kind, newest first, at most limit of them.
     */
    public ArrayList<Song> loadRecentSongs(Boolean online, int limit) {
        // A negative limit becomes "0", which returns no rows; with limit 10, the newest ten songs
        // of that kind come back.
        return querySongs(TABLE_RECENT, ONLINE + "=?", new String[]{flag(online)}, ROW + " DESC",
                String.valueOf(Math.max(limit, 0)));
    }

    // Favourites

    public boolean isFav(String id) {
        return exists(TABLE_FAV, SONG_ID + "=?", new String[]{id});
    }

    public void addToFav(Song song) {
        SQLiteDatabase db = getWritableDatabase();
        // Deleting first means a favourite is never stored twice, and hearting it again moves it
        // to the top of getFavourites.
        db.delete(TABLE_FAV, SONG_ID + "=?", new String[]{song.getId()});
        db.insert(TABLE_FAV, null, songValues(song));
    }

    public void removeFromFav(String id) {
        getWritableDatabase().delete(TABLE_FAV, SONG_ID + "=?", new String[]{id});
    }

    /**
     * The favourite songs, the latest hearted first.
     */
    public ArrayList<Song> getFavourites() {
        return querySongs(TABLE_FAV, null, null, ROW + " DESC", null);
    }

    // Playlists

    /**
     * The playlists of one kind, oldest first. Each carries the images of its first four songs in
     * reverse (the first song's at index 3, as PlaylistAdapter reads them), padded at the low
     * indices to four entries: "" for online playlists, "0" (no album) for device playlists.
     */
    public ArrayList<PlaylistItem> getPlaylists(Boolean online) {
        ArrayList<PlaylistItem> playlists = new ArrayList<>();
        Cursor c = getReadableDatabase().query(TABLE_PLAYLIST, new String[]{PLAYLIST_ID, PLAYLIST_NAME},
                ONLINE + "=?", new String[]{flag(online)}, null, null, PLAYLIST_ID + " ASC");
        try {
            while (c.moveToNext()) {
                String id = c.getString(0);
                String name = c.getString(1);
                ArrayList<String> images = new ArrayList<>();
                // Example: an online playlist with songs A and B added in that order gives [A, B],
                // which is padded to [A, B, "", ""] and reversed to ["", "", B, A].
                for (Song song : querySongs(TABLE_PLAYLIST_SONG, PLAYLIST_ID + "=?", new String[]{id}, ROW + " ASC", "4")) {
                    images.add(song.getImage());
                }
                while (images.size() < 4) {
                    images.add(flag(online).equals("1") ? "" : "0");
                }
                Collections.reverse(images);
                playlists.add(new PlaylistItem(id, name, images));
            }
        } finally {
            c.close();
        }
        return playlists;
    }

    /**
     * Creates a playlist and returns the playlists of that kind, the new one last.
     */
    public ArrayList<PlaylistItem> addPlaylist(String name, Boolean online) {
        ContentValues cv = new ContentValues();
        cv.put(PLAYLIST_NAME, name);
        cv.put(ONLINE, flag(online));
        // The new row gets the highest pid, so the ascending reload in getPlaylists lists it last.
        getWritableDatabase().insert(TABLE_PLAYLIST, null, cv);
        return getPlaylists(online);
    }

    public void removePlaylist(String playlistId, Boolean online) {
        SQLiteDatabase db = getWritableDatabase();
        // The playlist's songs are deleted before the playlist row, and both deletes are limited
        // to the given kind.
        db.delete(TABLE_PLAYLIST_SONG, PLAYLIST_ID + "=? AND " + ONLINE + "=?", new String[]{playlistId, flag(online)});
        db.delete(TABLE_PLAYLIST, PLAYLIST_ID + "=? AND " + ONLINE + "=?", new String[]{playlistId, flag(online)});
    }

    /**
     * Adds the song at the end of the playlist; a song already in it is not added again.
     */
    public void addToPlaylist(Song song, String playlistId, Boolean online) {
        String[] args = {playlistId, song.getId()};
        // The duplicate check matches only on playlist id and song id.
        if (exists(TABLE_PLAYLIST_SONG, PLAYLIST_ID + "=? AND " + SONG_ID + "=?", args)) {
            return;
        }
        ContentValues cv = songValues(song);
        cv.put(PLAYLIST_ID, playlistId);
        cv.put(ONLINE, flag(online));
        // The new row gets the next row_id, which puts the song last in loadPlaylistSongs'
        // ascending order.
        getWritableDatabase().insert(TABLE_PLAYLIST_SONG, null, cv);
    }

    /**
     * The playlist's songs in the order they were added.
     */
    public ArrayList<Song> loadPlaylistSongs(String playlistId, Boolean online) {
        return querySongs(TABLE_PLAYLIST_SONG, PLAYLIST_ID + "=? AND " + ONLINE + "=?",
                new String[]{playlistId, flag(online)}, ROW + " ASC", null);
    }

    /**
     * Takes the song out of the playlists of that kind.
     */
    public void removeFromPlaylist(String songId, Boolean online) {
        getWritableDatabase().delete(TABLE_PLAYLIST_SONG, SONG_ID + "=? AND " + ONLINE + "=?",
                new String[]{songId, flag(online)});
    }

    // Downloads

    /**
     * Records a saved download; song.getUrl() is the saved file's path.
     */
    public void addToDownloads(Song song) {
        SQLiteDatabase db = getWritableDatabase();
        // Deleting first keeps one row per song id, so saving a download again moves it to the top
        // of getDownloads.
        db.delete(TABLE_DOWNLOAD, SONG_ID + "=?", new String[]{song.getId()});
        db.insert(TABLE_DOWNLOAD, null, songValues(song));
    }

    public boolean isDownloaded(String id) {
        return exists(TABLE_DOWNLOAD, SONG_ID + "=?", new String[]{id});
    }

    public void removeFromDownload(String id) {
        getWritableDatabase().delete(TABLE_DOWNLOAD, SONG_ID + "=?", new String[]{id});
    }

    /**
     * The downloaded songs, the latest first.
     */
    public ArrayList<Song> getDownloads() {
        return querySongs(TABLE_DOWNLOAD, null, null, ROW + " DESC", null);
    }

    // App details

    /**
     * Stores AppConfig.aboutInfo; false when it holds no details.
     */
    public boolean saveAbout() {
        AppDetailsModel about = AppConfig.aboutInfo;
        if (about == null) {
            return false;
        }
        String[] values = {about.getAppName(), about.getAppLogo(), about.getAppDescription(), about.getAppVersion(),
                about.getAppCompany(), about.getAppContact(), about.getAppEmail(), about.getAppWebsite(),
                about.getAppPrivacyUrl(), about.getAppTermsUrl()};
        ContentValues cv = new ContentValues();
        // Always writing row 1 with CONFLICT_REPLACE makes each save overwrite the previous
        // details instead of adding a row; insertWithOnConflict returns -1 on failure.
        cv.put(ROW, 1);
        for (int i = 0; i < ABOUT_COLUMNS.length; i++) {
            cv.put(ABOUT_COLUMNS[i], values[i]);
        }
        return getWritableDatabase().insertWithOnConflict(TABLE_ABOUT, null, cv, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /**
     * Reads the stored details into AppConfig.aboutInfo; false when none were stored.
     */
    public boolean loadAbout() {
        // Only ABOUT_COLUMNS are selected, so cursor positions 0 to 9 reach the AppDetailsModel
        // constructor in that column order.
        Cursor c = getReadableDatabase().query(TABLE_ABOUT, ABOUT_COLUMNS, ROW + "=?", new String[]{"1"},
                null, null, null);
        try {
            if (!c.moveToFirst()) {
                return false;
            }
            // AppConfig.aboutInfo is replaced only when row 1 exists; otherwise it keeps whatever
            // it held.
            AppConfig.aboutInfo = new AppDetailsModel(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                    c.getString(4), c.getString(5), c.getString(6), c.getString(7), c.getString(8), c.getString(9));
            return true;
        } finally {
            c.close();
        }
    }
}
