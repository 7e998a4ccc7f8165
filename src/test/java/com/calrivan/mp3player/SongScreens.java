package com.calrivan.mp3player;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.calrivan.host.AppRun;
import com.calrivan.item.PlaylistItem;
import com.calrivan.item.Song;
import com.calrivan.item.SongEntry;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.GlobalBus;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;

/** What the song screens' tests share: a user on the server, a catalogue song, row and menu taps. */
final class SongScreens {

    private SongScreens() {
    }

    /** Registers a user (password "secret1") on the replacement server; returns its id. */
    static String register(String email) throws Exception {
        return Accounts.register("Ada", email, "secret1", "555");
    }

    /** A registered user, logged in as the app keeps it; returns its id. */
    static String logIn(String email) throws Exception {
        String id = register(email);
        AppConfig.currentUser = new SongEntry(id, "Ada", email, "");
        AppConfig.isLogged = true;
        return id;
    }

    /** The catalogue's first song (City Glow), playing alone in the queue. */
    static Song playFirstSong() {
        Song song = new Song("1", "1", "Pop", "Nova Lane", "", "", "", "City Glow", "0:01", "", "2", "4", "120", "14",
                "1", "1", "trk-0001", "false");
        AppConfig.playList = new ArrayList<>();
        AppConfig.playList.add(song);
        AppConfig.playPos = 0;
        GlobalBus.getBus().post(new PlaylistItem("", "", null));  // the queue changed, as the app tells it
        return song;
    }

    /** Adds an audio file to the device's MediaStore (the file itself, a few bytes, too); returns its path. */
    static String addDeviceSong(String title, String artist) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, title + ".mp3");
        values.put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/");
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.DURATION, 61_000);
        values.put(MediaStore.Audio.Media.ALBUM_ID, 7);
        values.put(MediaStore.Audio.Media.ARTIST_ID, 3);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor c = resolver.query(uri, new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            File file = new File(c.getString(0));
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[]{1, 2, 3});
            return file.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The row view at position, found by id, of a laid-out list. */
    static View row(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** Picks an item of the popup menu in front: the platform's or AppCompat's. */
    static void pickMenuItem(int itemId) {
        PopupMenu platform = ShadowPopupMenu.getLatestPopupMenu();
        if (platform != null && shadowOf(platform).isShowing()) {
            shadowOf(platform).getOnMenuItemClickListener().onMenuItemClick(platform.getMenu().findItem(itemId));
        } else {
            ArrayList<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
            ListView list = findList(windows.get(windows.size() - 1));
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                    list.performItemClick(null, i, i);
                }
            }
        }
        AppRun.settle();
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
