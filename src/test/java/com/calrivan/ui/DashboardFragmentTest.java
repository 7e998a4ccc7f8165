/*
 * Checks Home's lists and its error views. The first test taps a row in each Home list and reads
 * the result. A song row sets the play queue to that list and plays the tapped song, while a
 * banner row replaces the queue. An album row starts SongByCatActivity, and an artist row pushes
 * AlbumsByArtistFragment. The second test points the app at a closed port, then removes the
 * network, then restores both, pressing the retry button after each change.
 */
package com.calrivan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calrivan.host.AppRun;
import com.calrivan.host.AppTest;
import com.calrivan.mp3player.MainActivity;
import com.calrivan.mp3player.R;
import com.calrivan.mp3player.SongByCatActivity;
import com.calrivan.utils.AppConfig;

import org.junit.Test;

import java.util.Arrays;

public class DashboardFragmentTest extends AppTest {

    @Test
    public void homeShowsTheServersListsAndATapPlaysOrOpens() {
        pastFirstOpen();
        MainActivity main = ListScreens.openMain();
        assertTrue(AppRun.visibleTexts(main).containsAll(Arrays.asList("Fresh Picks", "Static Harbour", "Low Tide", "Blue Hour")));

        // Row 1 of the Home songs: the queue becomes all four Home songs in list order (7, 1, 2,
        // 9), and the tapped row's song, id 1, plays.
        ListScreens.tap(main.findViewById(R.id.rv_home_songs), 1);
        assertEquals(Arrays.asList("7", "1", "2", "9"), ListScreens.ids(AppConfig.playList));
        assertEquals("1", ListScreens.playing().getId());

        // Banner row 1 loads three songs (7, 8, 12), and the first of them, id 7, plays rather
        // than one at the tapped index.
        ListScreens.tap(main.findViewById(R.id.rv_home_banner), 1);
        assertEquals(Arrays.asList("7", "8", "12"), ListScreens.ids(AppConfig.playList));
        assertEquals("7", ListScreens.playing().getId());

        // The album tap reaches SongByCatActivity with the albums string as its type plus the
        // album's id and name.
        ListScreens.tap(main.findViewById(R.id.rv_home_album), 0);
        Intent album = shadowOf(main).getNextStartedActivity();
        assertEquals(SongByCatActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(main.getString(R.string.albums), album.getStringExtra("type"));
        assertEquals("6", album.getStringExtra("id"));
        assertEquals("Low Tide", album.getStringExtra("name"));

        ListScreens.tap(main.findViewById(R.id.rv_home_artist), 0);
        // The artist page takes Home's place in the fragment container, so Home's "Fresh Picks" is
        // no longer visible.
        assertTrue(ListScreens.top(main) instanceof AlbumsByArtistFragment);
        assertTrue(AppRun.visibleTexts(main).containsAll(Arrays.asList("Static Harbour", "Low Tide")));
        assertFalse(AppRun.visibleTexts(main).contains("Fresh Picks"));
    }

    @Test
    public void serverDownThenNoNetworkShowTheirViewsAndRetryLoadsHome() throws Exception {
        pastFirstOpen();
        // Kept so the real server can be restored before the last retry.
        String server = AppConfig.serverUrl;
        // closedPort frees the port it bound, so connections are refused and Home shows the server
        // error.
        AppConfig.serverUrl = ListScreens.closedPort();
        MainActivity main = ListScreens.openMain();
        assertTrue(AppRun.visibleTexts(main).contains(main.getString(R.string.err_server)));

        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept to put back later; a null active network makes the app see no connection.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        main.findViewById(R.id.btn_empty_try).performClick();
        AppRun.settle();
        assertTrue(AppRun.visibleTexts(main).contains(main.getString(R.string.err_internet_not_conn)));

        // Both the network and the server URL must be back before this retry, or Home would show
        // an error view again.
        shadowOf(network).setActiveNetworkInfo(online);
        AppConfig.serverUrl = server;
        main.findViewById(R.id.btn_empty_try).performClick();
        AppRun.settle();
        assertTrue(AppRun.visibleTexts(main).contains("Fresh Picks"));
        assertFalse(AppRun.visibleTexts(main).contains(main.getString(R.string.err_internet_not_conn)));
    }
}
