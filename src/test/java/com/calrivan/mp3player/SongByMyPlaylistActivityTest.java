/*
 * Follows a user playlist through its whole life. Two album songs are added from their row menus
 * to a new playlist, Faves. The playlist is opened from the main screen's my-playlist page,
 * searched and played. It loses a song while filtered and is finally deleted from its tile menu.
 * store reads the saved playlists directly with the same true flag on every call.
 */
package com.calrivan.mp3player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.calrivan.host.AppRun;
import com.calrivan.host.AppTest;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.DataSyncManager;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class SongByMyPlaylistActivityTest extends AppTest {

    /**
     * Reads what the screens saved, so checks compare with stored data rather than with the views.
     */
    private final DataSyncManager store = new DataSyncManager(RuntimeEnvironment.getApplication());

    /** An album's song row menu: add to playlist, in the dialog making the playlist first when asked. */
    private static void addToPlaylist(RecyclerView songs, int position, String newPlaylist) {
        SongScreens.row(songs, position, R.id.iv_songlist_option).performClick();
        SongScreens.pickMenuItem(R.id.popup_add_song);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (newPlaylist != null) {
            dialog.findViewById(R.id.button_dialog_addplaylist).performClick();
            ((EditText) dialog.findViewById(R.id.et_playlist_name)).setText(newPlaylist);
            dialog.findViewById(R.id.button_add).performClick();
            AppRun.settle();
        }
        // The first playlist row in the dialog is picked; with only Faves existing, both calls add
        // to it.
        SongScreens.row(dialog.findViewById(R.id.rv_dialog_playlist), 0, R.id.textView_playlist_dialog).performClick();
        AppRun.settle();
    }

    @Test
    public void aPlaylistMadeFromSongsPlaysSearchesAndLosesASongThenItself() throws Exception {
        Intent albumIntent = new Intent(RuntimeEnvironment.getApplication(), SongByCatActivity.class)
                .putExtra("type", RuntimeEnvironment.getApplication().getString(R.string.albums)).putExtra("id", "1");
        SongByCatActivity album = Robolectric.buildActivity(SongByCatActivity.class, albumIntent).setup().get();
        AppRun.settle();
        RecyclerView albumSongs = album.findViewById(R.id.rv_song_by_cat);
        addToPlaylist(albumSongs, 0, "Faves");
        // null skips making a playlist, so the second song goes into the Faves made by the first
        // call.
        addToPlaylist(albumSongs, 1, null);
        String faves = store.getPlaylists(true).get(0).getId();
        assertEquals(2, store.loadPlaylistSongs(faves, true).size());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.settle();
        // Calling onNavigationItemSelected directly opens the my-playlist page without opening the
        // drawer.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_myplaylist));
        AppRun.settle();
        RecyclerView tiles = main.findViewById(R.id.rv_my_playlist);
        SongScreens.row(tiles, 0, R.id.rl_myplaylist).performClick();
        // The tile tap started the playlist screen, and launchStarted gives the test that activity
        // to drive.
        SongByMyPlaylistActivity playlist = (SongByMyPlaylistActivity) AppRun.launchStarted(main);
        RecyclerView songs = playlist.findViewById(R.id.rv_song_by_playlist);
        assertTrue(AppRun.visibleTexts(playlist).contains("2 " + playlist.getString(R.string.songs)));

        playlist.searchView.setIconified(false);
        // The query neon leaves one of the two songs. Tapping it still queues both songs with
        // playPos on Neon Rain, so the search narrows only the view, not the play list.
        playlist.searchView.setQuery("neon", false);
        AppRun.settle();
        assertEquals(1, songs.getAdapter().getItemCount());
        AppConfig.isInterstitialAd = false;
        SongScreens.row(songs, 0, R.id.ll_songlist).performClick();
        AppRun.settle();
        AppRun.waitFor(Duration.ofSeconds(1));
        assertEquals(2, AppConfig.playList.size());
        assertEquals("Neon Rain", AppConfig.playList.get(AppConfig.playPos).getTitle());
        assertTrue(PlayerService.isPlaying());

        // Removed while a search shows it, the song stays gone once the search is cleared.
        playlist.searchView.setQuery("city", false);
        AppRun.settle();
        // The row view is held before the menu removes the song, so the later click tests a row
        // that is on its way out.
        View leaving = SongScreens.row(songs, 0, R.id.ll_songlist);
        SongScreens.row(songs, 0, R.id.iv_songlist_option).performClick();
        // On this screen popup_add_song is the item that takes the song out of the playlist, as
        // the size of one below shows.
        SongScreens.pickMenuItem(R.id.popup_add_song);
        leaving.performClick();  // a tap on the row while it animates out does nothing
        assertEquals("Neon Rain", store.loadPlaylistSongs(faves, true).get(0).getTitle());
        assertEquals(1, store.loadPlaylistSongs(faves, true).size());
        // Clearing the search must not bring back the removed song; only one row remains.
        playlist.searchView.setQuery("", false);
        AppRun.settle();
        assertEquals(1, songs.getAdapter().getItemCount());

        // The same check on the playlist tile before it is deleted; afterwards the page shows its
        // no-playlist message.
        View leavingTile = SongScreens.row(tiles, 0, R.id.rl_myplaylist);
        SongScreens.row(tiles, 0, R.id.iv_more_myplaylist).performClick();
        SongScreens.pickMenuItem(R.id.popup_option_playlist);
        leavingTile.performClick();
        assertTrue(store.getPlaylists(true).isEmpty());
        assertTrue(AppRun.visibleTexts(main).contains(main.getString(R.string.err_no_playlist_found)));
    }
}
