/*
 * Opens the albums screen from MainActivity's navigation and scrolls the grid to its end so every
 * page loads. It checks the tile count and one album title, then taps the fifth tile and checks
 * the songs listed by the screen that tap starts.
 */
package com.calrivan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.calrivan.host.AppRun;
import com.calrivan.host.AppTest;
import com.calrivan.mp3player.MainActivity;
import com.calrivan.mp3player.R;

import org.junit.Test;

import java.util.Arrays;

public class AlbumsFragment2Test extends AppTest {

    @Test
    public void everyPageOfAlbumsListsAndATapOpensTheAlbumsSongs() throws Exception {
        pastFirstOpen();
        MainActivity main = ListScreens.openMain();
        AlbumsFragment2 albums = ListScreens.open(main, R.id.nav_albums);
        RecyclerView grid = albums.getView().findViewById(R.id.rv_albums);
        ListScreens.scrollToEnd(grid);
        // Six tiles over the server's two pages, and no loading row once a page comes back empty.
        assertEquals(6, grid.getAdapter().getItemCount());
        assertTrue(AppRun.visibleTexts(main).contains("Low Tide"));

        // Position 4 is the fifth tile; launchStarted opens the activity that main started, so its
        // song list can be read.
        ListScreens.tap(grid, 4);
        assertEquals(Arrays.asList("Open Window", "Summer Letter"), ListScreens.songsShown(AppRun.launchStarted(main)));
    }
}
