/*
 * Opens the link-receiving screen with VIEW intents and checks which activity it starts next.
 * Album, artist and playlist share links open SongByCatActivity, with the link's last path segment
 * as "id" and a "type" string taken from the string resource named in the table. A song link, or
 * an intent with only extras, opens MainActivity instead. In the test that skips pastFirstOpen,
 * the screen shows the unauthorized-access error and starts nothing.
 */
package com.calrivan.mp3player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.calrivan.host.AppRun;
import com.calrivan.host.AppTest;
import com.calrivan.item.SongEntry;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class LinkReceiverActivityTest extends AppTest {

    /**
     * Builds the activity on a VIEW intent for the link and lets three seconds of AppRun time
     * pass. Returns the intent it started, or null if it started none.
     */
    private static Intent open(String link) {
        LinkReceiverActivity activity = Robolectric.buildActivity(LinkReceiverActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        AppRun.waitFor(Duration.ofSeconds(3));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void shareLinksOpenTheirSongsAndOtherLinksOpenMain() {
        pastFirstOpen();
        String[][] links = {
                {"https://open.tunes.example/album/4", "albums"},
                {"https://open.tunes.example/artist/2", "artist"},
                {"https://open.tunes.example/playlist/3", "playlist"}};
        for (String[] link : links) {
            Intent next = open(link[0]);
            assertEquals(SongByCatActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(Uri.parse(link[0]).getLastPathSegment(), next.getStringExtra("id"));
            // The second column is a string resource name looked up by name, so the expected
            // "type" follows the app's own text: "albums" yields the value of R.string.albums.
            int type = RuntimeEnvironment.getApplication().getResources()
                    .getIdentifier(link[1], "string", RuntimeEnvironment.getApplication().getPackageName());
            assertEquals(RuntimeEnvironment.getApplication().getString(type), next.getStringExtra("type"));
        }
        // Unlike the three kinds above, a song link is expected to fall back to MainActivity.
        assertEquals(MainActivity.class.getName(), open("https://open.tunes.example/song/5").getComponent().getClassName());

        // Started with extras alone, as from a notification, it opens Main too.
        LinkReceiverActivity noLink = Robolectric.buildActivity(LinkReceiverActivity.class, new Intent().putExtra("isnoti", true)).setup().get();
        AppRun.waitFor(Duration.ofSeconds(3));
        assertEquals(MainActivity.class.getName(), shadowOf(noLink).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onTheFirstOpenTheAccessCheckRefusesTheLink() {
        LinkReceiverActivity activity = Robolectric.buildActivity(LinkReceiverActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://open.tunes.example/album/4"))).setup().get();
        AppRun.waitFor(Duration.ofSeconds(3));
        assertTrue(AppRun.visibleTexts(activity).contains(activity.getString(R.string.error_unauth_access)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withAutoLoginTheStoredUserIsLoggedInBeforeTheLinkOpens() throws Exception {
        pastFirstOpen();
        // The account created here accepts "secret1", so the stored password decides whether
        // auto-login succeeds.
        String id = SongScreens.register("cy@example.com");
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        session.setAutoLogin(true);
        session.setLoginDetails(new SongEntry(id, "Ada", "cy@example.com", ""), true, "wrong");
        // isLogged is cleared so that the assertions below depend only on what happens while the
        // link opens.
        AppConfig.isLogged = false;
        // With the stored password "wrong", the link still opens its screen but the user stays
        // logged out.
        assertEquals(SongByCatActivity.class.getName(), open("https://open.tunes.example/album/4").getComponent().getClassName());
        assertFalse(AppConfig.isLogged);

        // With the correct stored password, the same link logs in the stored user, and currentUser
        // carries the registered id.
        session.setLoginDetails(new SongEntry(id, "Ada", "cy@example.com", ""), true, "secret1");
        assertEquals(SongByCatActivity.class.getName(), open("https://open.tunes.example/album/4").getComponent().getClassName());
        assertTrue(AppConfig.isLogged);
        assertEquals(id, AppConfig.currentUser.getId());
    }
}
