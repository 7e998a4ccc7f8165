/*
 * Opens playlists from the drawer, checks three names, and taps the second row to open that
 * playlist's songs in a started activity.
 */
package com.calrivan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrivan.host.AppRun;
import com.calrivan.host.AppTest;
import com.calrivan.mp3player.MainActivity;
import com.calrivan.mp3player.R;

import org.junit.Test;

import java.util.Arrays;

public class PlaylistsFragment2Test extends AppTest {

    @Test
    public void playlistsListAndATapOpensThePlaylistsSongs() throws Exception {
        pastFirstOpen();
        MainActivity main = ListScreens.openMain();
        PlaylistsFragment2 playlists = ListScreens.open(main, R.id.nav_playlist);
        assertTrue(AppRun.visibleTexts(main).containsAll(Arrays.asList("Morning Mix", "Late Night Jazz", "Road Trip")));

        ListScreens.tap(playlists.getView().findViewById(R.id.rv_playlists), 1);
        // Row 1 is "Late Night Jazz"; the titles are read in list order.
        assertEquals(Arrays.asList("Blue Hour", "Brushes and Brass", "Low Tide Waltz"), ListScreens.songsShown(AppRun.launchStarted(main)));
    }
}
