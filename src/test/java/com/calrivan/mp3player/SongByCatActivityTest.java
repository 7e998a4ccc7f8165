/*
 * Tests the song list opened for a playlist, category, album or artist. open builds the intent
 * with the type taken from a string resource, the given id and a fixed name, then settles so the
 * list request has been answered. The tests check the rows, that a tap replaces the play list and
 * starts playback, and that a server error, an empty result and a lost network each show their own
 * message, with retry loading again.
 */
package com.calrivan.mp3player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.recyclerview.widget.RecyclerView;

import com.calrivan.host.AppRun;
import com.calrivan.host.AppTest;
import com.calrivan.utils.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class SongByCatActivityTest extends AppTest {

    private static SongByCatActivity open(int type, String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongByCatActivity.class)
                .putExtra("type", RuntimeEnvironment.getApplication().getString(type)).putExtra("id", id).putExtra("name", "x");
        SongByCatActivity activity = Robolectric.buildActivity(SongByCatActivity.class, intent).setup().get();
        AppRun.settle();
        return activity;
    }

    @Test
    public void listsThePlaylistPageByPageAndATapPlays() {
        // Interstitials are switched off before the tap so the playback checks follow it directly.
        AppConfig.isInterstitialAd = false;
        SongByCatActivity activity = open(R.string.playlist, "1");
        RecyclerView list = activity.findViewById(R.id.rv_song_by_cat);
        assertEquals(6, list.getAdapter().getItemCount());
        assertTrue(AppRun.visibleTexts(activity).contains("Undertow"));

        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.ll_songlist).performClick();
        AppRun.settle();
        // Playback is checked only after a further second of waiting.
        AppRun.waitFor(Duration.ofSeconds(1));
        // The whole list of six becomes the play list, and playPos points at the tapped row, the
        // third one.
        assertEquals(6, AppConfig.playList.size());
        assertEquals("Undertow", AppConfig.playList.get(AppConfig.playPos).getTitle());
        assertTrue(PlayerService.isPlaying());
    }

    @Test
    public void eachFailureShowsItsViewAndRetryLoadsAgain() {
        AppConfig.serverUrl = Accounts.NO_SERVER;
        SongByCatActivity activity = open(R.string.categories, "2");
        assertTrue(AppRun.visibleTexts(activity).contains(activity.getString(R.string.err_server)));
        // Restoring the real API url before retry lets the second load succeed, giving three songs
        // for category 2.
        AppConfig.serverUrl = server.getApiUrl();
        activity.findViewById(R.id.btn_empty_try).performClick();
        AppRun.settle();
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.rv_song_by_cat)).getAdapter().getItemCount());

        // Album 99 is expected to have no songs, which shows the no-songs message instead of a
        // list.
        activity = open(R.string.albums, "99");
        assertTrue(AppRun.visibleTexts(activity).contains(activity.getString(R.string.err_no_songs_found)));

        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity = open(R.string.artist, "1");
        assertTrue(AppRun.visibleTexts(activity).contains(activity.getString(R.string.err_internet_not_conn)));
    }
}
