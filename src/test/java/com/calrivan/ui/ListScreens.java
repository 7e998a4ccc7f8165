package com.calrivan.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calrivan.host.AppRun;
import com.calrivan.item.Song;
import com.calrivan.mp3player.MainActivity;
import com.calrivan.mp3player.R;
import com.calrivan.utils.GlobalBus;
import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** The drawer's list screens as a person reaches them: Main past its first open, a drawer item, a tap on a row. */
final class ListScreens {

    private ListScreens() {
    }

    /** Main, opened after the first open (behind the refused access check), on its Home screen. */
    static MainActivity openMain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GlobalBus.getBus().removeAllStickyEvents();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.settle();
        return main;
    }

    /** Selects a drawer item and returns the screen now on top. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T open(MainActivity main, int navItem) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navItem, 0);
        AppRun.settle();
        return (T) top(main);
    }

    static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /** A finger tap on the row at position, as RecyclerTouchListener and the rows' own listeners see it. */
    static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        AppRun.settle();
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        AppRun.settle();
    }

    /** Submits text in the search field of the toolbar's menu. */
    static void search(MainActivity main, String text) {
        Toolbar toolbar = main.findViewById(R.id.toolbar_offline_music);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery(text, true);
        AppRun.settle();
    }

    /** Scrolls the list to its last row, as a person does to load the next page. */
    static void scrollToEnd(RecyclerView list) {
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        AppRun.settle();
    }

    /** Opens the row's menu with its button and picks the item titled title. */
    static void rowMenu(Activity activity, RecyclerView list, int position, int button, String title) {
        list.scrollToPosition(position);
        AppRun.settle();
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(button).performClick();
        AppRun.settle();
        choose(activity, title);
    }

    /** Picks the item titled title in the popup menu now showing, as a finger does. */
    static void choose(Activity activity, String title) {
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        List<View> views = windows.getViews();
        for (int w = views.size() - 1; w >= 0; w--) {
            ListView menu = find(views.get(w), ListView.class);
            if (menu != null) {
                for (int i = 0; i < menu.getChildCount(); i++) {
                    TextView item = find(menu.getChildAt(i), TextView.class);
                    if (item != null && title.equals(item.getText().toString())) {
                        menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
                        AppRun.settle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The song titles that SongByCatActivity lists, in order. */
    static List<String> songsShown(Activity songs) {
        RecyclerView list = songs.findViewById(R.id.rv_song_by_cat);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tv_songlist_name);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /** A loopback address where nothing listens: the server is down. */
    static String closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/api.php";
        }
    }

    /** The song the player was last told to play. */
    static Song playing() {
        return GlobalBus.getBus().getStickyEvent(Song.class);
    }

    static List<String> ids(List<Song> songs) {
        List<String> ids = new ArrayList<>();
        for (Song song : songs) {
            ids.add(song.getId());
        }
        return ids;
    }
}
