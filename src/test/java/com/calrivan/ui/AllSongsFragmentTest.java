/*
 * Checks the all-songs list inside MainActivity against the test server. It covers paging on
 * scroll, playing the whole loaded list from a tapped row, the row option menu's actions, and the
 * retry button after a failed first load. openAllSongs selects the nav item and returns the
 * fragment's RecyclerView. ListScreens helpers scroll, tap and pick menu items, and the assertions
 * read the queue from AppConfig.playList and playPos.
 */
package com.calrivan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.calrivan.host.AppRun;
import com.calrivan.host.AppTest;
import com.calrivan.mp3player.MainActivity;
import com.calrivan.mp3player.R;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.DataSyncManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class AllSongsFragmentTest extends AppTest {

    private RecyclerView openAllSongs(MainActivity main) {
        AllSongsFragment songs = ListScreens.open(main, R.id.nav_allsongs);
        return songs.getView().findViewById(R.id.rv_all_songs);
    }

    @Test
    public void pagesLoadAsTheListScrollsAndATapPlaysFromThere() {
        pastFirstOpen();
        MainActivity main = ListScreens.openMain();
        RecyclerView list = openAllSongs(main);
        // Two scrolls to the end are needed, since each only reaches the bottom of what has loaded
        // so far.
        ListScreens.scrollToEnd(list);
        ListScreens.scrollToEnd(list);
        // Twelve songs over the server's pages of four, and no loading row once a page comes back empty.
        assertEquals(12, list.getAdapter().getItemCount());

        ListScreens.tap(list, 11);
        // Tapping the last row queues all twelve loaded songs in list order and sets playPos to
        // the tapped index, 11.
        assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"), ListScreens.ids(AppConfig.playList));
        assertEquals(11, AppConfig.playPos);
        assertEquals("Low Tide Waltz", ListScreens.playing().getTitle());
    }

    @Test
    public void theRowMenuQueuesAddsSharesAndGoesToTheAlbumOrArtist() {
        pastFirstOpen();
        MainActivity main = ListScreens.openMain();
        RecyclerView list = openAllSongs(main);
        ListScreens.tap(list, 0);
        // queued is the queue size after playing row 0, so the song appended by Add to queue must
        // sit at index queued.
        int queued = AppConfig.playList.size();

        ListScreens.rowMenu(main, list, 1, R.id.iv_songlist_option, main.getString(R.string.add_to_queue));
        assertEquals(queued + 1, AppConfig.playList.size());
        assertEquals("2", AppConfig.playList.get(queued).getId());

        DataSyncManager store = new DataSyncManager(main);
        // The id is taken from the first entry addPlaylist returns, and the dialog's row 0 is
        // expected to be that playlist.
        String mine = store.addPlaylist("Mine", true).get(0).getId();
        ListScreens.rowMenu(main, list, 1, R.id.iv_songlist_option, main.getString(R.string.add_to_playlist));
        ListScreens.tap(ShadowDialog.getLatestDialog().findViewById(R.id.rv_dialog_playlist), 0);
        assertEquals(Arrays.asList("2"), ListScreens.ids(store.loadPlaylistSongs(mine, true)));

        ListScreens.rowMenu(main, list, 1, R.id.iv_songlist_option, main.getString(R.string.share));
        // Share goes through a chooser, so the share intent is the EXTRA_INTENT inside the one
        // that was started.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Neon Rain - Nova Lane"));

        // Row 4 is used for album and artist because its song carries album id "3" and artist id
        // "2", named The Quiet Hours.
        ListScreens.rowMenu(main, list, 4, R.id.iv_songlist_option, main.getString(R.string.go_to_album));
        Intent album = shadowOf(main).getNextStartedActivity();
        assertEquals(main.getString(R.string.albums), album.getStringExtra("type"));
        assertEquals("3", album.getStringExtra("id"));

        ListScreens.rowMenu(main, list, 4, R.id.iv_songlist_option, main.getString(R.string.go_to_artist));
        Intent artist = shadowOf(main).getNextStartedActivity();
        assertEquals(main.getString(R.string.artist), artist.getStringExtra("type"));
        assertEquals("2", artist.getStringExtra("id"));
        assertEquals("The Quiet Hours", artist.getStringExtra("name"));
    }

    @Test
    public void aServerDownOnTheFirstPageShowsRetryWhichLoadsIt() throws Exception {
        pastFirstOpen();
        MainActivity main = ListScreens.openMain();
        // The real URL is kept so it can be restored; closedPort sends the first load to a dead
        // address, so the fragment shows the server error.
        String server = AppConfig.serverUrl;
        AppConfig.serverUrl = ListScreens.closedPort();
        RecyclerView list = openAllSongs(main);
        assertTrue(AppRun.visibleTexts(main).contains(main.getString(R.string.err_server)));

        AppConfig.serverUrl = server;
        // top returns the fragment in front, whose empty view holds the retry button.
        ListScreens.top(main).getView().findViewById(R.id.btn_empty_try).performClick();
        AppRun.settle();
        assertTrue(AppRun.visibleTexts(main).contains("City Glow"));
        // More than four items means more than one page of four loaded once the URL was restored.
        assertTrue(list.getAdapter().getItemCount() > 4);
    }
}
