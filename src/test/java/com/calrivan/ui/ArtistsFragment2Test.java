/*
 * Walks the artists screens as a person does, using ListScreens against the test server's
 * catalogue. It opens the artist list from the drawer and taps the first artist to reach that
 * artist's album page. From that page it opens all the artist's songs, then one album, reading
 * each launched screen's song rows. It then searches the page's albums and opens a hit. Each step
 * acts on the screen the step before left on top, so the order of the steps is fixed.
 */
package com.calrivan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calrivan.host.AppRun;
import com.calrivan.host.AppTest;
import com.calrivan.mp3player.MainActivity;
import com.calrivan.mp3player.R;

import org.junit.Test;

import java.util.Arrays;

public class ArtistsFragment2Test extends AppTest {

    @Test
    public void anArtistsPageListsItsAlbumsAllItsSongsAndFindsAlbums() throws Exception {
        // Must come before ListScreens.openMain, which expects Main to be past its first open.
        pastFirstOpen();
        MainActivity main = ListScreens.openMain();
        ArtistsFragment2 artists = ListScreens.open(main, R.id.nav_artist);
        // Five artists: the server's first page of four, then the second.
        assertTrue(AppRun.visibleTexts(main).containsAll(Arrays.asList("Nova Lane", "The Quiet Hours", "Static Harbour")));

        // Row 0 is the first artist, Nova Lane, so the AlbumsByArtistFragment pushed here should
        // list that artist's albums.
        ListScreens.tap(artists.getView().findViewById(R.id.rv_artists), 0);
        AlbumsByArtistFragment page = (AlbumsByArtistFragment) ListScreens.top(main);
        assertTrue(AppRun.visibleTexts(main).containsAll(Arrays.asList("Nova Lane", "Night Lights", "Paper Skies")));
        // Slow Rivers is on the album list of another artist, so its absence shows the page lists
        // this artist's albums only.
        assertFalse(AppRun.visibleTexts(main).contains("Slow Rivers"));

        // The click starts another activity rather than a fragment; settle lets it launch and load
        // before its rows are read.
        page.getView().findViewById(R.id.ll_artist_all_songs).performClick();
        AppRun.settle();
        // Only the first two titles are checked.
        assertEquals(Arrays.asList("City Glow", "Neon Rain"), ListScreens.songsShown(AppRun.launchStarted(main)).subList(0, 2));

        // The second album row opens its own song list in a newly started activity.
        ListScreens.tap(page.getView().findViewById(R.id.rv_albums), 1);
        assertEquals(Arrays.asList("Paper Planes Home", "Fold the Map"), ListScreens.songsShown(AppRun.launchStarted(main)));

        // The query is submitted from the album page; "night" matching "Night Lights" shows the
        // match ignores case here.
        ListScreens.search(main, "night");
        SearchAlbumsFragment found = (SearchAlbumsFragment) ListScreens.top(main);
        assertTrue(AppRun.visibleTexts(main).contains("Night Lights"));
        assertFalse(AppRun.visibleTexts(main).contains("Paper Skies"));
        ListScreens.tap(found.getView().findViewById(R.id.rv_search_albums), 0);
        // A search hit starts an activity, and its intent carries the album's id and name as
        // extras.
        Intent album = shadowOf(main).getNextStartedActivity();
        assertEquals("1", album.getStringExtra("id"));
        assertEquals("Night Lights", album.getStringExtra("name"));

        // Three screens deep, a drawer item takes their place: Home and the new screen are left.
        assertTrue(ListScreens.open(main, R.id.nav_albums) instanceof AlbumsFragment2);
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
    }
}
