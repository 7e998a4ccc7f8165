/*
 * Drives the player panel that MainActivity shows, and PlayerService behind it, by tapping the
 * panel's own views against the replacement server with Robolectric's MediaPlayer. Every test
 * opens MainActivity through openMain, and most then tap a row of Home's song list to fill
 * AppConfig.playList and start playing. The tests then check the static queue state, the service,
 * views, toasts, DataSyncManager's stored rows and the server's copy of the song. AppConfig and
 * the service instance outlive a test in the same JVM, so freshPlayer and stopPlayer reset them
 * around each test.
 */
package com.calrivan.mp3player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calrivan.host.AppRun;
import com.calrivan.host.AppTest;
import com.calrivan.item.Song;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.ApiClient;
import com.calrivan.utils.DataSyncManager;
import com.calrivan.utils.MusicHelper;
import com.calrivan.utils.SessionManager;
import com.google.android.gms.ads.AdView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player panel (BaseActivity, shown by MainActivity) and PlayerService, through the panel's own views. */
public class BaseActivityTest extends AppTest {

    /**
     * Set by openMain; the rating test calls openMain a second time, and from then on every helper
     * acts on the newer activity.
     */
    private MainActivity main;

    /**
     * JUnit runs AppTest's startServer before this, so the server is already up. The flags the
     * panel reads are set to a known start: online, nothing downloaded, download and report
     * allowed, no pushed song. The first open is then marked done.
     */
    @Before
    public void freshPlayer() {
        stopPlayer();  // whatever an earlier test in this JVM left playing
        AppConfig.playPos = 0;
        AppConfig.isPlayed = false;
        AppConfig.isOnline = true;
        AppConfig.isDownloaded = false;
        AppConfig.addedFrom = "";
        AppConfig.pushSongId = "0";
        AppConfig.isSongDownload = true;
        AppConfig.showReport = true;
        pastFirstOpen();
    }

    @After
    public void stopPlayer() {
        if (PlayerService.getInstance() != null) {
            PlayerService.getInstance().stopPlayer();
        }
        AppConfig.playList.clear();
        AppConfig.isShuffle = false;
        AppConfig.isRepeat = false;
        AppConfig.isInterstitialAd = false;
        AppConfig.isBannerAd = false;
        AppConfig.bannerAdId = "";
        AppConfig.interstitialAdId = "";
        AppConfig.interstitialAdClicks = 5;
        AppConfig.adCount = 0;
    }

    /**
     * The queue holds Home's four songs, so the counter reads "1/4" for the first. Next and
     * previous move the position by one and wrap at the ends. The repeat and shuffle checks come
     * last because they change how next picks.
     */
    @Test
    public void panelPlaysPausesSkipsSeeksShufflesAndRepeats() {
        openMain();
        tapHomeSong(0);
        assertTrue(PlayerService.isPlaying());
        assertEquals(AppConfig.playList.get(0).getTitle(), text(R.id.tv_min_title));
        assertEquals("1/4", text(R.id.tv_music_song_count));

        // The same button pauses, and its image switches to the play drawable, checked through the
        // resource it was created from; the mini panel's play button then resumes.
        click(R.id.iv_music_play);
        assertFalse(PlayerService.isPlaying());
        assertEquals(R.drawable.play, shadowOf(((ImageView) main.findViewById(R.id.iv_music_play)).getDrawable()).getCreatedFromResId());
        click(R.id.iv_min_play);
        assertTrue(PlayerService.isPlaying());

        click(R.id.iv_music_next);
        assertEquals(1, AppConfig.playPos);
        assertEquals(AppConfig.playList.get(1).getTitle(), text(R.id.tv_max_title));
        assertTrue(PlayerService.isPlaying());
        click(R.id.iv_min_previous);
        assertEquals(0, AppConfig.playPos);
        // From position 0, previous wraps round to the last of the four songs, index 3.
        click(R.id.iv_music_previous);
        assertEquals(3, AppConfig.playPos);

        // Seeking: the end of a drag on the panel's seek bar (songs are "0:01": 100% is 1 s).
        SeekBar seekBar = main.findViewById(R.id.seekbar_music);
        // setProgress from code never calls onStopTrackingTouch, so the test calls it itself, and
        // the player is then at 1000 ms.
        seekBar.setProgress(100);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        AppRun.settle();
        assertEquals(1000, PlayerService.player.getCurrentPosition());

        // With repeat on, next stays on the song at index 3. The second repeat tap turns repeat
        // off before shuffle goes on, and the test then expects next to leave index 3.
        click(R.id.iv_music_repeat);
        click(R.id.iv_music_next);
        assertEquals(3, AppConfig.playPos);
        click(R.id.iv_music_repeat);
        click(R.id.iv_music_shuffle);
        assertTrue(AppConfig.isShuffle);
        click(R.id.iv_music_next);
        assertNotEquals(3, AppConfig.playPos);
        assertTrue(PlayerService.isPlaying());
    }

    /**
     * The pager has one page per queued song, four here. Turning to page 2 changes only the large
     * panel: its title and its "3/4" counter follow the page, while the mini panel still names
     * song 0, the one playing.
     */
    @Test
    public void coverPagerShowsEachSongAndPlaysTheOneTapped() {
        openMain();
        tapHomeSong(0);
        ViewPager pager = main.findViewById(R.id.viewPager_song);
        assertEquals(4, pager.getAdapter().getCount());

        pager.setCurrentItem(2);
        AppRun.settle();
        assertEquals(AppConfig.playList.get(2).getTitle(), text(R.id.tv_music_title));
        assertEquals("3/4", text(R.id.tv_music_song_count));
        assertEquals(AppConfig.playList.get(0).getTitle(), text(R.id.tv_min_title));

        // The page tagged myview2 is the one at index 2, and its play button starts that song.
        pager.findViewWithTag("myview2").findViewById(R.id.iv_vp_play).performClick();
        playerSettles();
        assertEquals(2, AppConfig.playPos);
        assertEquals(AppConfig.playList.get(2).getTitle(), text(R.id.tv_min_title));
        assertTrue(PlayerService.isPlaying());
    }

    @Test
    public void favouriteAndAddToPlaylistStoreTheSong() {
        openMain();
        tapHomeSong(1);
        Song song = AppConfig.playList.get(1);
        DataSyncManager store = new DataSyncManager(main);

        // Each tap toggles the song in DataSyncManager's favourites, which the store reads back at
        // once.
        click(R.id.iv_max_fav);
        assertTrue(store.isFav(song.getId()));
        assertEquals(main.getString(R.string.added_fav), ShadowToast.getTextOfLatestToast());
        click(R.id.iv_max_fav);
        assertFalse(store.isFav(song.getId()));

        click(R.id.iv_music_add2playlist);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_add).performClick();
        // An Add with no name typed only gives the toast, so the later Add with "Evening" makes
        // the one playlist that getPlaylists(true).get(0) reads back.
        assertEquals(main.getString(R.string.enter_playlist_name), ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.button_dialog_addplaylist).performClick();
        ((EditText) dialog.findViewById(R.id.et_playlist_name)).setText("Evening");
        dialog.findViewById(R.id.button_add).performClick();
        RecyclerView rows = dialog.findViewById(R.id.rv_dialog_playlist);
        // A RecyclerView creates its rows during layout, so the dialog's list is given a 1000 by
        // 1000 size before row 0 is tapped.
        layOut(rows);
        rows.getChildAt(0).findViewById(R.id.textView_playlist_dialog).performClick();
        AppRun.settle();
        String playlistId = store.getPlaylists(true).get(0).getId();
        assertEquals(song.getId(), store.loadPlaylistSongs(playlistId, true).get(0).getId());
        // Choosing a playlist row stores the song in it and closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void downloadSavesTheFileRecordsItAndCountsOnTheServer() throws Exception {
        openMain();
        tapHomeSong(0);
        Song song = AppConfig.playList.get(0);
        // The server's count is read before any tap, so the one download must raise it by exactly
        // one and the repeat tap must leave it there.
        int before = serverSong(song).getInt("total_download");
        DataSyncManager store = new DataSyncManager(main);

        click(R.id.iv_music_download);  // storage not allowed yet: nothing is fetched
        assertFalse(store.isDownloaded(song.getId()));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        click(R.id.iv_music_download);
        // The test settles until the store records the download, for at most 40 rounds; each
        // settle sleeps 20 times for 25 ms, so a round takes at least 0.5 s and the loop can wait
        // about 20 s in all.
        for (int i = 0; i < 40 && !store.isDownloaded(song.getId()); i++) {
            AppRun.settle();
        }
        // The file lands under external storage, in the app-named folder's temp directory, named
        // "Title - Artist.mp3"; the downloads row keeps that absolute path as its url.
        File file = new File(Environment.getExternalStorageDirectory(), main.getString(R.string.app_name)
                + "/temp/" + song.getTitle() + " - " + song.getArtist() + ".mp3");
        assertTrue(file.length() > 0);
        assertEquals(file.getAbsolutePath(), store.getDownloads().get(0).getUrl());
        assertEquals(before + 1, serverSong(song).getInt("total_download"));

        click(R.id.iv_music_download);  // a second time: only told it is there already
        assertEquals(main.getString(R.string.already_download), ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, serverSong(song).getInt("total_download"));
    }

    @Test
    public void rateSendsTheRatingAndShowsTheNewAverage() throws Exception {
        openMain();
        // Index 2 has no ratings yet, so the single rating of 4 becomes the server's new average,
        // "4".
        tapHomeSong(2);  // a song nobody has rated yet
        Song song = AppConfig.playList.get(2);
        assertEquals("0", song.getAverageRating());

        click(R.id.iv_music_rate);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RatingBar stars = dialog.findViewById(R.id.rb_add);
        assertEquals(1f, stars.getRating(), 0f);  // the server's user_rate is "0"
        stars.setRating(4);
        dialog.findViewById(R.id.button_submit_rating).performClick();
        AppRun.settle();
        assertEquals("Thank you for rating", ShadowToast.getTextOfLatestToast());
        assertEquals(4f, ((RatingBar) main.findViewById(R.id.rb_music)).getRating(), 0f);
        assertEquals("4", serverSong(song).getString("rate_avg"));
        assertFalse(dialog.isShowing());

        // Opened again, the dialog shows the rating given.
        click(R.id.iv_music_rate);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.thanks_for_rating), text(dialog.findViewById(R.id.tv_rate)));
        assertEquals(4f, ((RatingBar) dialog.findViewById(R.id.rb_add)).getRating(), 0f);

        // A device without an id: the server refuses ("0") with its message, nothing changes.
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        openMain();
        click(R.id.iv_music_rate);
        dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.rb_add)).setRating(2);
        dialog.findViewById(R.id.button_submit_rating).performClick();
        AppRun.settle();
        assertEquals("Device id is required", ShadowToast.getTextOfLatestToast());
        assertEquals("4", serverSong(song).getString("rate_avg"));
        assertEquals(4f, ((RatingBar) main.findViewById(R.id.rb_music)).getRating(), 0f);

        // No server: the panel says so.
        click(R.id.iv_music_rate);
        dialog = ShadowDialog.getLatestDialog();
        // The address changes only after the dialog has opened, so only the submit goes to a
        // loopback port nothing listens on; the next test's startServer points serverUrl back at a
        // live server.
        AppConfig.serverUrl = "http://127.0.0.1:1/adminpanel/api.php";
        dialog.findViewById(R.id.button_submit_rating).performClick();
        AppRun.settle();
        assertEquals(main.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void volumeAndSleepTimer() {
        openMain();
        tapHomeSong(0);
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);

        // The volume dialog's seek bar spans the music stream's full range, and setting its
        // progress from code changes the stream volume at once.
        click(R.id.iv_music_volume);
        SeekBar volume = findInWindows(R.id.seekbar_volume);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
        volume.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Sleep timer: set one minute, the alarm fires, the player stops and the timer clears.
        SessionManager session = new SessionManager(main);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        click(R.id.imageView_sleep_expand);
        // The dialog's default choice is one minute, so the alarm is due 60,000 ms from now, with
        // a second of slack. Firing it must stop the player and clear the timer, the two steps
        // SleepTimeReceiver takes.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_selecttime_positive).performClick();
        assertTrue(session.isSleepTimerOn());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(System.currentTimeMillis() + 60_000, alarm.getTriggerAtMs(), 1000);
        alarms.fireAlarm(alarm);
        AppRun.settle();
        assertFalse(PlayerService.isPlaying());
        assertFalse(session.isSleepTimerOn());

        // Set again, then stopped from the timer's own dialog: the alarm is gone.
        click(R.id.imageView_sleep_expand);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_selecttime_positive).performClick();
        // A second expand while a timer runs opens the running timer's dialog; with a minute set
        // moments ago, the time left reads between 00:00:50 and 00:00:59.
        click(R.id.imageView_sleep_expand);
        Dialog running = ShadowDialog.getLatestDialog();
        assertTrue(text(running.findViewById(R.id.textView_time)).matches("00:00:5\\d"));
        // Its positive button cancels the timer: the session turns it off and the alarm manager
        // holds no alarm.
        running.findViewById(R.id.button_time_positive).performClick();
        assertFalse(session.isSleepTimerOn());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // the cropped picture is decoded for real
    public void shareAsWordsAndAsACroppedPicture() throws Exception {
        openMain();
        tapHomeSong(0);
        Song song = AppConfig.playList.get(0);

        // As words, the app starts a chooser whose EXTRA_INTENT holds the share intent with the
        // song's title in its text. As a picture, it needs storage permission and starts the
        // cropper with a screenshot as the source.
        click(R.id.iv_music_share);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_asword).performClick();
        Intent words = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(words.getStringExtra(Intent.EXTRA_TEXT).contains(song.getTitle()));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        click(R.id.iv_music_share);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_aspicture).performClick();
        Intent toCrop = shadowOf(main).getNextStartedActivity();
        // The cropper is built from the very intent main started. Its Crop button is found by text
        // and clicked, and its result is handed back to main as Android would deliver it.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, toCrop).setup().get();
        for (View view : viewsOf(cropper.getWindow().getDecorView())) {
            if (view instanceof Button && "Crop".contentEquals(((Button) view).getText())) {
                view.performClick();
            }
        }
        shadowOf(main).receiveResult(toCrop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        AppRun.settle();
        Intent picture = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", picture.getType());
        assertTrue(picture.getStringExtra(Intent.EXTRA_TEXT).contains(song.getTitle()));
        File shared = new File(((Uri) picture.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(shared.length() > 0);

        // Where the screenshot or the cropped picture can't be written, nothing is cropped or shared.
        File screenshot = new File(((Uri) toCrop.getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE)).getPath());
        // Directories in place of both files make each write fail: the screenshot step starts no
        // cropper, and the same crop result handed back again starts no share.
        assertTrue(screenshot.delete() && screenshot.mkdir() && shared.delete() && shared.mkdir());
        // Cleared so that an activity started earlier cannot pass for one started by the failing
        // run.
        shadowOf(main).clearNextStartedActivities();
        click(R.id.iv_music_share);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_aspicture).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(main).receiveResult(toCrop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        AppRun.settle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void optionMenuOpensTheDescriptionSheetAndReport() {
        openMain();
        tapHomeSong(0);
        Song song = AppConfig.playList.get(0);

        // The option button opens a popup menu in a window of its own, which is why clickMenuItem
        // searches every window. The description sheet loads the song's description URL in a
        // WebView.
        click(R.id.iv_max_option);
        clickMenuItem(R.id.popup_base_desc);
        WebView page = findInWindows(R.id.webView_bottom);
        assertEquals(song.getDescUrl(), shadowOf(page).getLastLoadedUrl());
        assertEquals(song.getTitle(), text(findInWindows(R.id.tv_desc_title)));

        click(R.id.iv_max_option);
        clickMenuItem(R.id.popup_base_report);
        assertEquals(ReportActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withNoQueueOrNoNetworkThePanelSaysSo() {
        openMain();
        // With an empty queue, play and next only show the toast. Once a song plays and the
        // network is gone, next refuses and the position stays at 0.
        click(R.id.iv_music_play);
        assertEquals(main.getString(R.string.err_no_songs_selected), ShadowToast.getTextOfLatestToast());
        click(R.id.iv_music_next);
        assertEquals(main.getString(R.string.err_no_songs_selected), ShadowToast.getTextOfLatestToast());

        tapHomeSong(0);
        shadowOf(((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)))
                .setActiveNetworkInfo(null);
        click(R.id.iv_min_next);
        assertEquals(main.getString(R.string.err_internet_not_conn), ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppConfig.playPos);
    }

    @Test
    public void adsRunAgainstTheStandInAndTheInterstitialGateGoesOn() {
        // The ad settings are set before openMain, so the panel is built with them. With
        // interstitialAdClicks at 2, the second song tap is the one where an interstitial is due.
        AppConfig.isBannerAd = true;
        AppConfig.bannerAdId = "banner-unit";
        AppConfig.isInterstitialAd = true;
        AppConfig.interstitialAdId = "interstitial-unit";
        AppConfig.interstitialAdClicks = 2;
        AppConfig.adCount = 0;
        openMain();
        ViewGroup adBox = main.findViewById(R.id.ll_adView);
        assertTrue(adBox.getChildAt(0) instanceof AdView);
        assertFalse(main.adLoaded);  // the stand-in never fills

        tapHomeSong(0);  // first tap: no interstitial due, the song plays at once
        assertEquals(0, AppConfig.playPos);
        assertTrue(PlayerService.isPlaying());
        // Second tap: the interstitial is tried first; the stand-in fails it and the song plays.
        ((RecyclerView) main.findViewById(R.id.rv_home_songs)).getChildAt(1).findViewById(R.id.ll_songlist).performClick();
        // Right after the second tap the position is still 0; it moves to 1 only once
        // playerSettles lets the failed ad load come back. With interstitials off, the third tap
        // plays index 2 at once.
        assertEquals(0, AppConfig.playPos);
        playerSettles();
        assertEquals(1, AppConfig.playPos);
        assertTrue(PlayerService.isPlaying());
        AppConfig.isInterstitialAd = false;
        tapHomeSong(2);
        assertEquals(2, AppConfig.playPos);
    }

    // ---------------------------------------------------------------- helpers

    private void openMain() {
        // After setup, settle lets Home's server calls return, so its song rows exist before a
        // test taps them.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.settle();
    }

    /** Taps a song of Home's song list, as a person does, and lets the player prepare it. */
    private void tapHomeSong(int row) {
        RecyclerView songs = main.findViewById(R.id.rv_home_songs);
        // row is a child index of the laid-out list, not an adapter position; the two match only
        // while the list is not scrolled.
        songs.getChildAt(row).findViewById(R.id.ll_songlist).performClick();
        playerSettles();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        // Every panel tap is followed by playerSettles, because many of the buttons start the
        // service or prepare a song.
        playerSettles();
    }

    /** The started service runs; MediaPlayer then prepares after a short delay of the clock. */
    private static void playerSettles() {
        // settle delivers the recorded service starts. waitFor then moves the looper clock 50 ms,
        // past the 10 ms preparation delay AppRun gives every source, so the prepared callback
        // runs before a last settle.
        AppRun.settle();
        AppRun.waitFor(Duration.ofMillis(50));
    }

    private String text(int id) {
        return text(main.findViewById(id));
    }

    private static String text(View view) {
        // Throws ClassCastException when the view is not a TextView, and NullPointerException when
        // the id was not found.
        return ((TextView) view).getText().toString();
    }

    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 1000);
    }

    /** A view in any window shown now (dialogs, popups). */
    @SuppressWarnings("unchecked")
    private static <T extends View> T findInWindows(int id) {
        // Walks every root view that WindowManagerGlobal holds, dialogs and popups as well as the
        // activity, and returns the first match; with no match the test fails with the id in the
        // message.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View found = windows.getRootView(name).findViewById(id);
            if (found != null) {
                return (T) found;
            }
        }
        throw new AssertionError("no view " + id + " shown");
    }

    /** Picks an item of the popup menu shown now. */
    private void clickMenuItem(int itemId) {
        // A popup menu shows its items in a ListView whose adapter items are MenuItems, so the
        // item is found by id and clicked by list position with no row view, then settled.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            for (View view : viewsOf(windows.getRootView(name))) {
                if (view instanceof ListView) {
                    ListView list = (ListView) view;
                    for (int i = 0; i < list.getAdapter().getCount(); i++) {
                        Object item = list.getAdapter().getItem(i);
                        if (item instanceof MenuItem && ((MenuItem) item).getItemId() == itemId) {
                            list.performItemClick(null, i, 0);
                            AppRun.settle();
                            return;
                        }
                    }
                }
            }
        }
        throw new AssertionError("no menu item " + itemId + " shown");
    }

    private static List<View> viewsOf(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        // Breadth-first: the list grows while it is read, so each group's children are appended
        // and visited later, the root first.
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(i);
                for (int j = 0; j < group.getChildCount(); j++) {
                    views.add(group.getChildAt(j));
                }
            }
        }
        return views;
    }

    /** The song as the server now holds it (single_song). */
    private JSONObject serverSong(Song song) throws Exception {
        // The same single_song request the app builds, with the song's id and key, read as
        // Accounts.call reads its reply: the first object of the ONLINE_MP3 array.
        String reply = ApiClient.getResponse(AppConfig.serverUrl, new MusicHelper(main).buildApiRequest("single_song", 0,
                "test", song.getId(), "", "", "", "", "", "", "", "", "", "", "", "", "", null, song.getSongKey(), ""));
        return new JSONObject(reply).getJSONArray("ONLINE_MP3").getJSONObject(0);
    }
}
