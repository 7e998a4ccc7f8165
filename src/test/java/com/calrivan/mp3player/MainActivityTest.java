/*
 * Checks the main screen's navigation drawer and its back handling. Drawer items either swap the
 * visible fragment and the action bar title, or start another activity. Back returns to the
 * dashboard, and from the dashboard it opens an exit dialog whose negative button keeps the screen
 * and whose positive button finishes it. The login item reads Login or Logout from
 * AppConfig.isLogged: when logged out it opens LoginActivity with "from" set to "app", and when
 * logged in it logs out. The helpers settle AppRun after each action so the assertions see the
 * result.
 */
package com.calrivan.mp3player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.calrivan.host.AppRun;
import com.calrivan.host.AppTest;
import com.calrivan.item.SongEntry;
import com.calrivan.ui.AlbumsFragment2;
import com.calrivan.ui.AllSongsFragment;
import com.calrivan.ui.ArtistsFragment2;
import com.calrivan.ui.DashboardFragment;
import com.calrivan.ui.DownloadsFragment;
import com.calrivan.ui.FavouriteFragment;
import com.calrivan.ui.MyPlaylistFragment;
import com.calrivan.ui.PlaylistsFragment2;
import com.calrivan.utils.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    @Test
    public void drawerItemsOpenTheirScreens() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = open(false);
        // Each row holds a drawer item id, the fragment class expected to be visible and the title
        // expected on the action bar. Home comes last, which leaves the dashboard showing when the
        // activity items are tried.
        Object[][] screens = {
                {R.id.nav_artist, ArtistsFragment2.class, R.string.recommended_artist},
                {R.id.nav_albums, AlbumsFragment2.class, R.string.recommended_album},
                {R.id.nav_allsongs, AllSongsFragment.class, R.string.recommended_music},
                {R.id.nav_playlist, PlaylistsFragment2.class, R.string.playlist},
                {R.id.nav_favourite, FavouriteFragment.class, R.string.favourite},
                {R.id.nav_downloads, DownloadsFragment.class, R.string.downloads},
                {R.id.nav_myplaylist, MyPlaylistFragment.class, R.string.myplaylist},
                {R.id.nav_home, DashboardFragment.class, R.string.dashboard}};
        for (Object[] screen : screens) {
            select(main, (Integer) screen[0]);
            assertEquals(screen[1], shown(main).getClass());
            assertEquals(main.getString((Integer) screen[2]), main.getSupportActionBar().getTitle());
        }
        // These items start another activity instead. getNextStartedActivity removes each intent
        // it returns, so every row sees only its own.
        Object[][] activities = {
                {R.id.nav_music_library, OfflineMusicActivity.class},
                {R.id.nav_profile, ProfileActivity.class},
                {R.id.nav_settings, SettingActivity.class},
                {R.id.nav_donate, PayActivity.class},
                {R.id.nav_suggest, SuggestionActivity.class}};
        for (Object[] activity : activities) {
            select(main, (Integer) activity[0]);
            assertEquals(((Class<?>) activity[1]).getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void backReturnsToTheDashboardThenAsksToExit() {
        MainActivity main = open(false);
        // Two fragments deep, a single Back is expected to go straight to the dashboard rather
        // than back to the artist screen.
        select(main, R.id.nav_artist);
        select(main, R.id.nav_albums);
        assertEquals(AlbumsFragment2.class, shown(main).getClass());

        back(main);
        assertEquals(DashboardFragment.class, shown(main).getClass());
        assertEquals(main.getString(R.string.dashboard), main.getSupportActionBar().getTitle());

        // On the dashboard, Back opens the sure_exit dialog. Its negative button leaves the
        // activity running, and a further Back brings up a new dialog.
        back(main);
        assertTrue(AppRun.visibleTexts(main).contains(main.getString(R.string.sure_exit)));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_custom_negative).performClick();
        assertFalse(main.isFinishing());
        back(main);
        Dialog exit = ShadowDialog.getLatestDialog();
        exit.findViewById(R.id.button_custom_positive).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void loginItemLogsInOrOut() {
        MainActivity main = open(false);
        assertEquals(main.getString(R.string.login), main.loginMenuItem.getTitle());
        assertFalse(main.profileMenuItem.isVisible());
        select(main, R.id.nav_login);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("app", login.getStringExtra("from"));

        // Opened logged in, the item reads Logout and the profile item is visible. Selecting it
        // clears isLogged, toasts logout_success and opens LoginActivity while finishing Main.
        main = open(true);
        assertEquals(main.getString(R.string.logout), main.loginMenuItem.getTitle());
        assertTrue(main.profileMenuItem.isVisible());
        select(main, R.id.nav_login);
        assertFalse(AppConfig.isLogged);
        assertEquals(main.getString(R.string.logout_success), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /**
     * Sets pastFirstOpen, the login flags and currentUser before building, so the menu state
     * asserted right after setup reflects them; the user's id is "1" when logged in and ""
     * otherwise.
     */
    private static MainActivity open(boolean logged) {
        pastFirstOpen();
        AppConfig.isLoginEnabled = true;
        AppConfig.isLogged = logged;
        AppConfig.currentUser = new SongEntry(logged ? "1" : "", "", "", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.settle();
        return main;
    }

    private static void select(MainActivity main, int item) {
        // Fires the menu item's action as if it had been chosen, without opening the drawer.
        main.navigationView.getMenu().performIdentifierAction(item, 0);
        AppRun.settle();
    }

    private static void back(MainActivity main) {
        main.onBackPressed();
        AppRun.settle();
    }

    /** The fragment a person sees: the last one added that is not hidden. */
    private static Fragment shown(MainActivity main) {
        // Null when there are no fragments or every one is hidden.
        Fragment shown = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (!fragment.isHidden()) {
                shown = fragment;
            }
        }
        return shown;
    }
}
