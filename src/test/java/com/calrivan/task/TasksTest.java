/*
 * Runs the app's network tasks with a recording callback and checks the arguments passed back in
 * three failure cases. The cases are a refusal in the server's reply, an access-check refusal, and
 * a port with nothing listening. run builds a dynamic proxy for any callback interface that
 * appends every argument it receives, executes the task, then idles the main looper so the result
 * is delivered before the list is returned. request fills MusicHelper.buildApiRequest, varying
 * only the method, page, id, rate, email and password.
 */
package com.calrivan.task;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;

import com.calrivan.host.AppTest;
import com.calrivan.interfaces.ArtistCallback;
import com.calrivan.interfaces.DownloadCallback;
import com.calrivan.interfaces.RequestCallback;
import com.calrivan.interfaces.ShareCallback;
import com.calrivan.utils.ApiClient;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.MusicHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import okhttp3.RequestBody;

/** What the tasks hand their screens when the server refuses, denies access, or can't be reached. */
public class TasksTest extends AppTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Built once per test instance against the Robolectric application; request uses it to encode
     * each API body.
     */
    private final MusicHelper app = new MusicHelper(context);

    /** Builds the task with a recording callback, runs it as the app does, returns what the callback got. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static <T> List<Object> run(Class<T> callbackType, Function<T, AsyncTask> task) {
        List<Object> got = new ArrayList<>();
        T callback = callbackType.cast(Proxy.newProxyInstance(callbackType.getClassLoader(), new Class<?>[]{callbackType},
                (proxy, method, args) -> {
                    if (args != null) {
                        got.addAll(Arrays.asList(args));
                    }
                    return null;
                }));
        task.apply(callback).execute((Object[]) new String[0]); // as the app calls execute() on AsyncTask<String, ...> or raw tasks
        // AsyncTask posts its result to the main looper; idling the looper runs that step, so the
        // callback has fired before got is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return got;
    }

    private RequestBody request(String method, int page, String id, String rate, String email, String password) {
        return app.buildApiRequest(method, page, "dev-1", id, "", "", "", "", "", "", rate, email, password, "", "", "", "", null, "", "");
    }

    @Test
    public void serverRefusalReachesTheScreenAsStatusZeroWithItsMessage() {
        assertEquals(asList("1", "0", "Email or password is incorrect", "", ""), run(ShareCallback.class,
                cb -> new LoginTask(cb, request("user_login", 0, "", "", "nobody@mail.example", "pw"))));
        assertEquals(asList("1", "0", "No data found", asList()), run(ArtistCallback.class,
                cb -> new SongListTask(cb, request("all_songs", 9, "", "", "", ""))));
        List<Object> rate = run(DownloadCallback.class, cb -> new SongRateTask(cb, request("song_rating", 0, "1", "9", "", "")));
        // Only positions 0, 1 and 3 are compared; the message at position 2 is left out.
        assertEquals(asList("1", "0", 0), asList(rate.get(0), rate.get(1), rate.get(3)));
    }

    @Test
    public void accessCheckRefusalIsStatusMinusOneAndStoresNoDetails() {
        // aboutInfo is cleared first, so the null after the run shows the -1 refusal left it
        // unset, not a value from an earlier test.
        AppConfig.aboutInfo = null;
        List<Object> got = run(RequestCallback.class, cb -> new AppDetailsTask(context, cb));
        assertEquals(asList("1", "-1"), got.subList(0, 2));
        assertNull(AppConfig.aboutInfo);
    }

    @Test
    public void noNetworkGivesEmptyReplyAndEveryTaskReportsFailure() throws IOException {
        int closedPort;
        // Binding to port 0 takes a free port, and closing it straight away leaves an address with
        // nothing listening, so every connection below is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        AppConfig.serverUrl = "http://127.0.0.1:" + closedPort + "/adminpanel/api.php";
        RequestBody body = request("single_song", 0, "1", "", "", "");

        // ApiClient turns the refused connection into an empty string rather than an exception,
        // and each task below turns that into its own failure arguments.
        assertEquals("", ApiClient.getResponse(AppConfig.serverUrl, body));
        assertEquals(asList("0", "0", "", "", ""), run(ShareCallback.class, cb -> new LoginTask(cb, body)));
        assertEquals(asList("0", "0", ""), run(RequestCallback.class, cb -> new AppDetailsTask(context, cb)));
        assertEquals(asList("0", "0", "", asList()), run(ArtistCallback.class, cb -> new SongListTask(cb, body)));
        assertEquals(asList("0", "0", "", 0), run(DownloadCallback.class, cb -> new SongRateTask(cb, body)));
        // UserRateTask reports failure with "false" first, instead of the "0", "0" pair the other
        // tasks give.
        assertEquals(asList("false", "", "", 0), run(DownloadCallback.class, cb -> new UserRateTask(cb, body)));
    }
}
