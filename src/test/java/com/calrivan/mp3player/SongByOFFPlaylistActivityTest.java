/*
 * Tests a playlist made of songs found on the device. openRoad adds two device songs, runs the
 * library scan, creates the playlist Road holding the first inList scanned songs and opens its
 * screen. It keeps the playlist id for roadSongs, which reads the stored list back. The tests add
 * a song through the add and select screens, play and queue the playlist, remove a song through
 * the edit screen and delete the playlist. They also use a row menu to set a ringtone and an
 * alarm, remove a song and delete its file. MediaRows is registered under the MediaStore authority
 * to record the rows written when the ringtone is set.
 */
package com.calrivan.mp3player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.content.ContentValues;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.calrivan.host.AppRun;
import com.calrivan.host.AppTest;
import com.calrivan.item.PlaylistItem;
import com.calrivan.item.Song;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.DataSyncManager;
import com.calrivan.utils.MusicHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class SongByOFFPlaylistActivityTest extends AppTest {

    private final DataSyncManager store = new DataSyncManager(RuntimeEnvironment.getApplication());
    /**
     * Set by openRoad and read by roadSongs, so roadSongs works only after openRoad has run in the
     * same test.
     */
    private String playlistId;

    /** Two device songs, as the library's scan finds them, and the playlist "Road" holding the first `inList`. */
    private ActivityController<SongByOFFPlaylistActivity> openRoad(int inList) {
        SongScreens.addDeviceSong("Attic Tune", "Lio");
        SongScreens.addDeviceSong("Tide Song", "Mara");
        new MusicHelper(RuntimeEnvironment.getApplication()).scanLocalSongs();
        PlaylistItem road = store.addPlaylist("Road", false).get(0);
        playlistId = road.getId();
        for (int i = 0; i < inList; i++) {
            // Songs come from AppConfig.offlineSongs in scan order: inList 1 puts only Attic Tune
            // in Road, and 2 puts both songs.
            store.addToPlaylist(AppConfig.offlineSongs.get(i), playlistId, false);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongByOFFPlaylistActivity.class)
                .putExtra("item", store.getPlaylists(false).get(0));
        ActivityController<SongByOFFPlaylistActivity> controller = Robolectric.buildActivity(SongByOFFPlaylistActivity.class, intent).setup();
        AppRun.settle();
        return controller;
    }

    private ArrayList<Song> roadSongs() {
        return store.loadPlaylistSongs(playlistId, false);
    }

    private static RecyclerView songs(SongByOFFPlaylistActivity activity) {
        return activity.findViewById(R.id.rv_song_by_playlist);
    }

    @Test
    public void songsAddedThroughTheAddScreensPlayAndQueue() throws Exception {
        ActivityController<SongByOFFPlaylistActivity> controller = openRoad(1);
        SongByOFFPlaylistActivity activity = controller.get();
        activity.findViewById(R.id.ll_add_2_offplay).performClick();
        Add2OfflinePlaylistActivity add = (Add2OfflinePlaylistActivity) AppRun.launchStarted(activity);
        add.findViewById(R.id.ll_local).performClick();
        SelectSongActivity select = (SelectSongActivity) AppRun.launchStarted(add);
        // Row 1 is Tide Song, the song not yet in Road; selecting it makes the title read 1
        // selected.
        SongScreens.row(select.findViewById(R.id.rv_select), 1, R.id.ll_select_song).performClick();
        assertEquals("1 " + select.getString(R.string.selected), select.getSupportActionBar().getTitle().toString());
        select.findViewById(R.id.tv_select_add).performClick();
        assertTrue(select.isFinishing());
        assertEquals(2, roadSongs().size());

        // After pausing and resuming, the screen shows the added song as its second row.
        controller.pause().resume();
        AppRun.settle();
        assertEquals(2, songs(activity).getAdapter().getItemCount());
        AppConfig.isInterstitialAd = false;
        SongScreens.row(songs(activity), 1, R.id.ll_off_songlist).performClick();
        AppRun.settle();
        AppRun.waitFor(Duration.ofSeconds(1));
        assertEquals("Tide Song", AppConfig.playList.get(AppConfig.playPos).getTitle());
        // Playing from this screen leaves AppConfig.isOnline false, marking the play list as
        // device songs.
        assertFalse(AppConfig.isOnline);
        assertTrue(PlayerService.isPlaying());

        activity.findViewById(R.id.ll_addQueue).performClick();
        // With isOnline false, the queue button appends Road's two songs to the two already
        // playing, giving four, and shows no dialog.
        assertEquals(4, AppConfig.playList.size());
        assertEquals(activity.getString(R.string.queue_updated), ShadowToast.getTextOfLatestToast());

        // Once isOnline is true, the same button asks first. Confirming replaces the queue with
        // Road's two songs, sets playPos to 0 and switches back to offline.
        AppConfig.isOnline = true;
        activity.findViewById(R.id.ll_addQueue).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertEquals(2, AppConfig.playList.size());
        assertEquals(0, AppConfig.playPos);
        assertFalse(AppConfig.isOnline);
    }

    @Test
    public void editRemovesSongsAndDeleteRemovesThePlaylist() throws Exception {
        SongByOFFPlaylistActivity activity = openRoad(2).get();
        activity.findViewById(R.id.ll_edit).performClick();
        SelectSongActivity edit = (SelectSongActivity) AppRun.launchStarted(activity);
        // Opened through edit, the select screen's action button reads remove instead of add.
        assertEquals(edit.getString(R.string.remove), ((TextView) edit.findViewById(R.id.tv_select_add)).getText().toString());
        // Row 0, Attic Tune, is removed, which leaves Tide Song alone in Road.
        SongScreens.row(edit.findViewById(R.id.rv_select), 0, R.id.ll_select_song).performClick();
        edit.findViewById(R.id.tv_select_add).performClick();
        assertEquals(1, roadSongs().size());
        assertEquals("Tide Song", roadSongs().get(0).getTitle());

        activity.findViewById(R.id.ll_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertTrue(store.getPlaylists(false).isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRowMenuSetsTheRingtoneRemovesTheSongAndDeletesItsFile() {
        SongByOFFPlaylistActivity activity = openRoad(2).get();
        SongScreens.row(songs(activity), 0, R.id.iv_off_songlist_option).performClick();
        SongScreens.pickMenuItem(R.id.popup_off_setas);
        Dialog sheet = ShadowDialog.getLatestDialog();
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // With WRITE_SETTINGS denied, setting a ringtone must send the user to the system page for
        // that permission rather than write anything.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        sheet.findViewById(R.id.ll_set_ring).performClick();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Registering MediaRows for the MediaStore authority makes the inserts during ringtone
        // setup land in its rows list.
        MediaRows media = Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        sheet.findViewById(R.id.ll_set_ring).performClick();
        assertEquals(activity.getString(R.string.ringtone_set), ShadowToast.getTextOfLatestToast());
        // The first inserted row must hold the song's file path and be flagged as a ringtone.
        assertEquals(roadSongs().get(0).getUrl(), media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(media.rows.get(0).getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        // MediaRows numbers ids by row count, so the first insert's uri ends in 1, and that uri
        // must become the default ringtone.
        assertEquals("1", RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE).getLastPathSegment());
        // The file has no duration tag, and the alarm is set all the same.
        sheet.findViewById(R.id.ll_set_alarm).performClick();
        assertEquals(activity.getString(R.string.alarm_set), ShadowToast.getTextOfLatestToast());

        // The row is held before the song is removed, so the click below tests a row that is on
        // its way out.
        View leaving = SongScreens.row(songs(activity), 0, R.id.ll_off_songlist);
        SongScreens.row(songs(activity), 0, R.id.iv_off_songlist_option).performClick();
        // popup_off_add_song takes the song out of Road on this screen, leaving one song.
        SongScreens.pickMenuItem(R.id.popup_off_add_song);
        assertEquals(1, roadSongs().size());
        leaving.performClick();  // a tap on the row while it animates out does nothing
        AppRun.settle();
        // An empty play list shows that the tap on the leaving row started nothing.
        assertTrue(AppConfig.playList.isEmpty());

        // Deleted while a search shows it, the song stays gone once the search is cleared.
        File tide = new File(roadSongs().get(0).getUrl());
        activity.searchView.setIconified(false);
        activity.searchView.setQuery("tide", false);
        AppRun.settle();
        SongScreens.row(songs(activity), 0, R.id.iv_off_songlist_option).performClick();
        SongScreens.pickMenuItem(R.id.popup_off_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertFalse(tide.exists());
        assertEquals(activity.getString(R.string.file_deleted), ShadowToast.getTextOfLatestToast());
        activity.searchView.setQuery("", false);
        AppRun.settle();
        // With the search cleared no rows remain, as Road held only Tide Song after the earlier
        // removal.
        assertEquals(0, songs(activity).getAdapter().getItemCount());
    }

    /** The device's MediaStore as setting a ringtone uses it (Robolectric's own can't delete by a selection). */
    public static class MediaRows extends ContentProvider {
        /**
         * Each inserted ContentValues in order; insert returns an id equal to the list size after
         * adding, so ids start at 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // delete changes nothing and reports zero rows, so rows keeps every insert for the
            // checks.
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
