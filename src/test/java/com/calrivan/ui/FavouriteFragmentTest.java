/*
 * Checks favourites end to end. An empty list shows its message; then a song hearted in the player
 * appears on the favourites screen, and tapping it plays it.
 */
package com.calrivan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrivan.host.AppRun;
import com.calrivan.host.AppTest;
import com.calrivan.mp3player.MainActivity;
import com.calrivan.mp3player.R;
import com.calrivan.utils.AppConfig;

import org.junit.Test;

import java.util.Arrays;

public class FavouriteFragmentTest extends AppTest {

    @Test
    public void aSongHeartedInThePlayerIsListedAndPlays() {
        pastFirstOpen();
        MainActivity main = ListScreens.openMain();
        ListScreens.open(main, R.id.nav_favourite);
        assertTrue(AppRun.visibleTexts(main).contains(main.getString(R.string.err_no_favourite_found)));
        // Back to Home, since the song rows tapped next are Home's.
        main.onBackPressed();
        AppRun.settle();

        ListScreens.tap(main.findViewById(R.id.rv_home_songs), 1);
        // Home's row 1 is "City Glow", id 1, which is now the song in the player.
        main.findViewById(R.id.iv_max_fav).performClick();
        AppRun.settle();
        FavouriteFragment favourites = ListScreens.open(main, R.id.nav_favourite);
        assertTrue(AppRun.visibleTexts(main).contains("City Glow"));

        ListScreens.tap(favourites.getView().findViewById(R.id.rv_favourite), 0);
        // The queue holds only the favourites list, here the one song.
        assertEquals(Arrays.asList("1"), ListScreens.ids(AppConfig.playList));
        assertEquals("City Glow", ListScreens.playing().getTitle());
    }
}
