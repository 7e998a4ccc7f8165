/*
 * Covers the device music library screen; openLibrary grants the audio-read permission, then
 * builds and settles the activity. One test checks that device songs are listed and that tapping
 * one fills AppConfig.playList and starts playback offline. Another checks that a song's menu
 * creates a playlist, which the playlist tab lists and opens. A third checks that without the
 * permission the screen requests it and shows no songs, then scans once the grant arrives. One
 * test also walks the library through pause, stop, restart and resume around a playlist screen.
 */
package com.calrivan.mp3player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.calrivan.host.AppRun;
import com.calrivan.host.AppTest;
import com.calrivan.item.PlaylistItem;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.DataSyncManager;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class OfflineMusicActivityTest extends AppTest {

    /**
     * Granted by openLibrary, and expected as the first permission the screen requests when it is
     * not yet held.
     */
    private static final String AUDIO = "android.permission.READ_MEDIA_AUDIO";

    private static ActivityController<OfflineMusicActivity> openLibrary() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AUDIO);
        ActivityController<OfflineMusicActivity> library = Robolectric.buildActivity(OfflineMusicActivity.class).setup();
        AppRun.settle();
        return library;
    }

    @Test
    public void listsTheDeviceSongsAndATapPlaysThem() {
        SongScreens.addDeviceSong("Tide Song", "Mara");
        SongScreens.addDeviceSong("Attic Tune", "Lio");
        // Interstitial ads are switched off before the library opens; the tap below is then
        // expected to start playback directly.
        AppConfig.isInterstitialAd = false;
        ActivityController<OfflineMusicActivity> library = openLibrary();
        OfflineMusicActivity activity = library.get();
        RecyclerView list = activity.findViewById(R.id.rv_music_library_songs);
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(AppRun.visibleTexts(activity).contains("Tide Song"));

        // Tapping row 1 is expected to queue both listed songs with playPos on "Tide Song", so
        // that song sits in the second row.
        SongScreens.row(list, 1, R.id.ll_off_songlist).performClick();
        AppRun.settle();
        // Gives one more second of AppRun time beyond settling before the player state is read.
        AppRun.waitFor(Duration.ofSeconds(1));
        assertEquals(2, AppConfig.playList.size());
        assertEquals("Tide Song", AppConfig.playList.get(AppConfig.playPos).getTitle());
        assertFalse(AppConfig.isOnline);
        assertTrue(PlayerService.isPlaying());

        // A playlist opened over the library adds its song to the queue; Back lays the library out again.
        library.pause().stop();
        DataSyncManager store = new DataSyncManager(activity);
        // The first element of the list addPlaylist returns is taken as the new playlist, and the
        // first offline song goes into it.
        String road = store.addPlaylist("Road", false).get(0).getId();
        store.addToPlaylist(AppConfig.offlineSongs.get(0), road, false);
        ActivityController<SongByOFFPlaylistActivity> playlist = Robolectric.buildActivity(SongByOFFPlaylistActivity.class,
                new Intent(activity, SongByOFFPlaylistActivity.class).putExtra("item", store.getPlaylists(false).get(0))).setup();
        // Adds the playlist's one song to the queue, taking it from 2 to 3.
        playlist.get().findViewById(R.id.ll_addQueue).performClick();
        assertEquals(3, AppConfig.playList.size());
        playlist.pause().stop().destroy();
        library.restart().resume();
        AppRun.settle();
        // Back on the library, the pager is laid out again with 3 children, the same count as the
        // queue.
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.viewPager_song)).getChildCount());
    }

    @Test
    public void aSongsMenuMakesAPlaylistThatThePlaylistTabOpens() {
        SongScreens.addDeviceSong("Tide Song", "Mara");
        OfflineMusicActivity activity = openLibrary().get();
        // Opens row 0's option menu and picks add-song, which shows the playlist dialog; a new
        // playlist named "Road" is created there and its row is tapped to add the song.
        SongScreens.row(activity.findViewById(R.id.rv_music_library_songs), 0, R.id.iv_off_songlist_option).performClick();
        SongScreens.pickMenuItem(R.id.popup_off_add_song);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_dialog_addplaylist).performClick();
        ((EditText) dialog.findViewById(R.id.et_playlist_name)).setText("Road");
        dialog.findViewById(R.id.button_add).performClick();
        AppRun.settle();
        SongScreens.row(dialog.findViewById(R.id.rv_dialog_playlist), 0, R.id.textView_playlist_dialog).performClick();
        AppRun.settle();
        PlaylistItem road = new DataSyncManager(activity).getPlaylists(false).get(0);
        assertEquals("Road", road.getName());
        assertEquals("Tide Song", new DataSyncManager(activity).loadPlaylistSongs(road.getId(), false).get(0).getTitle());

        ((TabLayout) activity.findViewById(R.id.tab_music_library)).getTabAt(1).select();
        AppRun.settle();
        assertTrue(AppRun.visibleTexts(activity).contains("Road"));
        SongScreens.row(activity.findViewById(R.id.rv_music_library_playlists), 0, R.id.rl_myplaylist).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SongByOFFPlaylistActivity.class.getName(), next.getComponent().getClassName());
        // The started intent carries the PlaylistItem as a Serializable "item" extra, the same
        // extra the first test passes to SongByOFFPlaylistActivity.
        assertEquals(road.getId(), ((PlaylistItem) next.getSerializableExtra("item")).getId());
    }

    @Test
    public void asksForTheAudioPermissionAndScansOnceGranted() {
        SongScreens.addDeviceSong("Tide Song", "Mara");
        // Built without openLibrary, so the audio permission is not held.
        OfflineMusicActivity activity = Robolectric.buildActivity(OfflineMusicActivity.class).setup().get();
        AppRun.settle();
        assertEquals(AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(AppRun.visibleTexts(activity).contains(activity.getString(R.string.err_no_songs_found)));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AUDIO);
        // The grant is first set on the application and then delivered to the callback with the
        // request code the activity asked with.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        AppRun.settle();
        assertTrue(AppRun.visibleTexts(activity).contains("Tide Song"));
    }
}
