/*
 * Searches an artist's albums for text that matches none and expects the search screen to show its
 * no-albums view.
 */
package com.calrivan.ui;

import static org.junit.Assert.assertTrue;

import com.calrivan.host.AppRun;
import com.calrivan.host.AppTest;
import com.calrivan.mp3player.MainActivity;
import com.calrivan.mp3player.R;

import org.junit.Test;

public class SearchAlbumsFragmentTest extends AppTest {

    @Test
    public void aSearchThatFindsNothingShowsTheEmptyView() {
        pastFirstOpen();
        MainActivity main = ListScreens.openMain();
        // The search is made from an artist's page, so that page's albums are the ones searched.
        ListScreens.tap(main.findViewById(R.id.rv_home_artist), 0);
        ListScreens.search(main, "zzz");

        assertTrue(ListScreens.top(main) instanceof SearchAlbumsFragment);
        assertTrue(AppRun.visibleTexts(main).contains(main.getString(R.string.err_no_albums_found)));
    }
}
