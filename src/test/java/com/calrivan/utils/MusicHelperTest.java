/*
 * Each request that MusicHelper.buildApiRequest makes is sent through the task the app uses for
 * it. The values the task passes to its callback are recorded by a dynamic proxy, and the test
 * server's answers then show that the right fields reached it. run executes a task, idles the main
 * looper so the callback fires, and copies the recorded values. callback clears that shared
 * record, so each callback is made just before its own run. Some tests also read the server's
 * stored reports and suggestions, or set the current user through the profile task.
 */
package com.calrivan.utils;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.calrivan.host.AppTest;
import com.calrivan.interfaces.AlbumCallback;
import com.calrivan.interfaces.ArtistCallback;
import com.calrivan.interfaces.DownloadCallback;
import com.calrivan.interfaces.PlaylistCallback;
import com.calrivan.interfaces.ProgressCallback;
import com.calrivan.interfaces.SearchResultCallback;
import com.calrivan.interfaces.ShareCallback;
import com.calrivan.interfaces.SongListCallback;
import com.calrivan.interfaces.SyncCallback;
import com.calrivan.task.AlbumListTask;
import com.calrivan.task.ArtistListTask;
import com.calrivan.task.HomeTask;
import com.calrivan.task.LoginTask;
import com.calrivan.task.MessageStatusTask;
import com.calrivan.task.PlaylistTask;
import com.calrivan.task.ReportTask;
import com.calrivan.task.ResultStatusTask;
import com.calrivan.task.SearchTask;
import com.calrivan.task.SimpleStatusTask;
import com.calrivan.task.SongListTask;
import com.calrivan.task.SongRateTask;
import com.calrivan.task.StatusTask;
import com.calrivan.task.UserProfileTask;
import com.calrivan.task.UserRateTask;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

/**
 * buildApiRequest's fields per method, checked by what the replacement server does with them when a
 * task sends the request; parseDuration, which the sleep timer gives hours:minutes; and downloadBitmap.
 * Argument order of buildApiRequest: method, page, device, id, search, searchType, cat, album, artist,
 * playlist, rate, email, password, name, phone, userId, message, file, musicId, code.
 */
public class MusicHelperTest extends AppTest {

    /**
     * Built on the application context and shared by the helpers of a test.
     */
    private final MusicHelper app = new MusicHelper(RuntimeEnvironment.getApplication());
    /**
     * Filled by the proxy and cleared by callback(), so it holds one task's values at a time.
     */
    private final List<Object> got = new ArrayList<>();

    /** A callback of the given type that records the values the task hands it. */
    private <T> T callback(Class<T> type) {
        got.clear();
        // The proxy handles every method of the interface in one way: it appends that call's
        // arguments in order and returns null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (args != null) {
                got.addAll(Arrays.asList(args));
            }
            return null;
        }));
    }

    /** Runs the task as the app does and returns what its callback received. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private List<Object> run(AsyncTask task) {
        // The cast passes an empty array as the varargs itself, so the task gets zero parameters
        // rather than one array element.
        task.execute((Object[]) new String[0]); // as the app calls execute() on AsyncTask<String, ...> or raw tasks
        // Runs the main-looper work the task queued, so the callback has fired before its values
        // are copied.
        shadowOf(Looper.getMainLooper()).idle();
        // A copy, so the next callback()'s clear does not empty the list handed back.
        return new ArrayList<>(got);
    }

    /**
     * Item types differ between tasks, so each id is read through a getId method found by
     * reflection.
     */
    private static List<String> ids(Object items) throws ReflectiveOperationException {
        List<String> ids = new ArrayList<>();
        for (Object item : (List<?>) items) {
            ids.add((String) item.getClass().getMethod("getId").invoke(item));
        }
        return ids;
    }

    /**
     * Fills only the account fields; page is 0, the file is null and every other field is empty.
     */
    private RequestBody account(String method, String email, String password, String name, String phone, String userId) {
        return app.buildApiRequest(method, 0, "", "", "", "", "", "", "", "", "", email, password, name, phone, userId, "", null, "", "");
    }

    /**
     * Returns the ids in the list the song task hands its callback as the fourth value.
     */
    private List<String> songs(String method, int page, String cat, String album, String artist, String playlist)
            throws ReflectiveOperationException {
        return ids(run(new SongListTask(callback(ArtistCallback.class), app.buildApiRequest(method, page, "", "", "", "", cat,
                album, artist, playlist, "", "", "", "", "", "", "", null, "", ""))).get(3));
    }

    /**
     * Registers an account, then logs in with it and returns the user id found in the login
     * callback's fourth value.
     */
    private String register(String email, String password) {
        run(new ResultStatusTask(callback(ProgressCallback.class), account("user_register", email, password, "Ann", "555", "")));
        return (String) run(new LoginTask(callback(ShareCallback.class), account("user_login", email, password, "", "", ""))).get(3);
    }

    @Test
    public void accountMethodsSendTheFieldsTheServerReads() {
        // For register, the callback's first two values are expected to be "1" and "1".
        assertEquals(asList("1", "1"), run(new ResultStatusTask(callback(ProgressCallback.class),
                account("user_register", "ann@mail.example", "pw1", "Ann", "555", ""))).subList(0, 2));
        List<Object> login = run(new LoginTask(callback(ShareCallback.class), account("user_login", "ann@mail.example", "pw1", "", "", "")));
        assertEquals(asList("1", "1"), login.subList(0, 2));
        // The login callback's fourth value is the user id and its fifth is the name.
        assertEquals("Ann", login.get(4));
        String userId = (String) login.get(3);

        // The profile task sets AppConfig.currentUser, which is read directly below.
        run(new UserProfileTask(callback(ProgressCallback.class), account("user_profile", "", "", "", "", userId)));
        assertEquals(asList(userId, "Ann", "ann@mail.example", "555"), asList(AppConfig.currentUser.getId(),
                AppConfig.currentUser.getName(), AppConfig.currentUser.getEmail(), AppConfig.currentUser.getMobile()));

        // Only the email is sent; the returned message names that address.
        List<Object> forgot = run(new StatusTask(callback(ProgressCallback.class), account("forgot_pass", "ann@mail.example", "", "", "", "")));
        assertEquals("1", forgot.get(1));
        assertTrue(((String) forgot.get(2)).contains("ann@mail.example"));

        // The update changes all four fields; a fresh profile fetch and a login with the new email
        // and password confirm that the server stored them.
        assertEquals("1", run(new MessageStatusTask(callback(ProgressCallback.class),
                account("user_profile_update", "bea@mail.example", "pw2", "Bea", "556", userId))).get(1));
        run(new UserProfileTask(callback(ProgressCallback.class), account("user_profile", "", "", "", "", userId)));
        assertEquals(asList("Bea", "bea@mail.example", "556"), asList(AppConfig.currentUser.getName(),
                AppConfig.currentUser.getEmail(), AppConfig.currentUser.getMobile()));
        assertEquals("1", run(new LoginTask(callback(ShareCallback.class), account("user_login", "bea@mail.example", "pw2", "", "", ""))).get(1));
    }

    @Test
    public void catalogueMethodsSendTheirIdsAndPage() throws ReflectiveOperationException {
        // Each song method reads its own id slot: category 3 gives 7, 8, 12, album 5 gives 9, 10,
        // and page 2 of all songs gives 5 to 8.
        assertEquals(asList("7", "8", "12"), songs("cat_songs", 1, "3", "", "", ""));
        assertEquals(asList("9", "10"), songs("album_songs", 1, "", "5", "", ""));
        assertEquals(asList("11", "12"), songs("artist_name_songs", 1, "", "", "5", ""));
        assertEquals(asList("7", "8", "12"), songs("playlist_songs", 1, "", "", "", "2"));
        assertEquals(asList("5", "6", "7", "8"), songs("all_songs", 2, "", "", "", ""));

        // The artist id goes in the artist slot, the ninth argument.
        assertEquals(asList("1", "2"), ids(run(new AlbumListTask(callback(SongListCallback.class), app.buildApiRequest(
                "artist_album_list", 1, "", "", "", "", "", "", "1", "", "", "", "", "", "", "", "", null, "", ""))).get(3)));
        // Page 2 of the artist list holds only artist 5.
        assertEquals(asList("5"), ids(run(new ArtistListTask(callback(PlaylistCallback.class), app.buildApiRequest(
                "artist_list", 2, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null, "", ""))).get(3)));
        assertEquals(asList("3"), ids(run(new PlaylistTask(callback(AlbumCallback.class), app.buildApiRequest(
                "playlist", 1, "", "", "", "", "", "", "", "3", "", "", "", "", "", "", "", null, "", ""))).get(3)));

        // A song search for "tide" returns song 12 as the second callback value and an empty list
        // as the fourth.
        List<Object> found = run(new SearchTask(callback(SyncCallback.class), app.buildApiRequest(
                "song_search", 1, "", "", "tide", "songs", "", "", "", "", "", "", "", "", "", "", "", null, "", "")));
        assertEquals(asList("12"), ids(found.get(1)));
        assertEquals(asList(), ids(found.get(3)));
    }

    @Test
    public void ratingMethodsSendTheSongAndTheDevice() throws ReflectiveOperationException {
        // Identifies the song by musicId and the device by dev-1; the same request body is sent
        // again after rating.
        RequestBody ownRate = app.buildApiRequest("single_song", 0, "dev-1", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null, "trk-0008", "");
        // Before any rating, this device's rating for the song is 0.
        assertEquals(0, run(new UserRateTask(callback(DownloadCallback.class), ownRate)).get(3));

        // Rates song 8 a 4 from dev-1; the rating check that follows then reads 4.
        List<Object> rated = run(new SongRateTask(callback(DownloadCallback.class), app.buildApiRequest(
                "song_rating", 0, "dev-1", "8", "", "", "", "", "", "", "4", "", "", "", "", "", "", null, "", "")));
        assertEquals(asList("1", "1"), rated.subList(0, 2));
        assertEquals(4, rated.get(3));
        assertEquals(4, run(new UserRateTask(callback(DownloadCallback.class), ownRate)).get(3));

        // Home suggests the unrated songs of the categories this device has rated in.
        assertEquals(asList("7", "12"), ids(run(new HomeTask(callback(SearchResultCallback.class), app.buildApiRequest(
                "home", 0, "dev-1", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null, "", ""))).get(4)));
    }

    @Test
    public void reportAndSuggestionSendTheUserAndTheirText() throws Exception {
        // A fresh account supplies the user id that the report and the suggestion send.
        String userId = register("cy@mail.example", "pw");

        assertEquals("1", run(new ReportTask(callback(ProgressCallback.class), app.buildApiRequest("song_report", 0, "", "5",
                "", "", "", "", "", "", "", "", "", "", "", userId, "Skips at 1:00", null, "trk-0005", ""))).get(1));
        // Reads the first report the test server recorded, keyed by field name.
        Map<String, String> report = server.getReports().get(0);
        assertEquals(asList(userId, "5", "trk-0005", "Skips at 1:00"),
                asList(report.get("user_id"), report.get("song_id"), report.get("music_id"), report.get("report")));

        // A three-byte temporary image, so the size stored on the server shows the file part was
        // uploaded whole.
        File image = File.createTempFile("cover", ".png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        assertEquals("1", run(new SimpleStatusTask(callback(ProgressCallback.class), app.buildApiRequest("song_suggest", 0, "", "",
                "", "", "", "", "", "", "", "", "", "Rain Song", "", userId, "Please add it", image, "", ""))).get(1));
        Map<String, String> suggestion = server.getSuggestions().get(0);
        assertEquals(asList(userId, "Rain Song", "Please add it"),
                asList(suggestion.get("user_id"), suggestion.get("song_title"), suggestion.get("message")));
        assertEquals(3, Files.size(new File(suggestion.get("image_path")).toPath()));
    }

    @Test
    public void parseDurationReadsTheSleepTimersHoursAndMinutes() {
        // "01:30" is 1 hour 30 minutes, which is 90 × 60 × 1000 = 5,400,000 ms.
        assertEquals((90 * 60 * 1000L), app.parseDuration("01:30"));
    }

    @Test
    public void downloadBitmapReadsAnImageOverPlainHttp() {
        // The test server's port on loopback over plain http; any decoded image passes.
        assertNotNull(app.downloadBitmap("http://127.0.0.1:" + server.getPort() + "/media/album1.png"));
    }
}
