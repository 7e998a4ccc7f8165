package com.calrivan.ui;

import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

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
        ListScreens.tap(main.findViewById(R.id.rv_home_artist), 0);
        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar_offline_music)).getMenu()
                .findItem(R.id.menu_search).getActionView();
        search.setQuery("zzz", true);
        AppRun.settle();

        assertTrue(ListScreens.top(main) instanceof SearchAlbumsFragment);
        assertTrue(AppRun.visibleTexts(main).contains(main.getString(R.string.err_no_albums_found)));
    }
}
