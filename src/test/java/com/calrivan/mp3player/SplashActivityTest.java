/*
 * Drives the splash screen through Robolectric and checks where it leads. On a first open, the
 * access check leaves the exit text showing and starts nothing. After pastFirstOpen, it starts
 * MainActivity, logs in first when auto-login holds stored details, or sends a pushed category to
 * SongByCatActivity. Each test builds the activity, lets the main looper run with AppRun.settle or
 * AppRun.waitFor, then reads the next started intent from the shadow. State is shared through
 * AppConfig statics and SessionManager, so each test sets them before building the splash.
 */
package com.calrivan.mp3player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calrivan.host.AppRun;
import com.calrivan.host.AppTest;
import com.calrivan.item.SongEntry;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class SplashActivityTest extends AppTest {

    @Test
    public void firstOpenIsRefusedByTheAccessCheck() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppRun.settle();

        assertTrue(AppRun.visibleTexts(splash).contains(splash.getString(R.string.exit)));
        // This is the same wait under which laterOpenGoesOnToMain sees Main started, so a null
        // next intent here means the refusal held rather than the splash being slow.
        AppRun.waitFor(Duration.ofSeconds(5));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void laterOpenGoesOnToMain() {
        pastFirstOpen();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppRun.waitFor(Duration.ofSeconds(5));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void laterOpenLogsInWithTheStoredDetailsThenOpensMain() throws Exception {
        pastFirstOpen();
        Accounts.register("Ann", "ann@example.com", "secret1", "555");
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        // Auto-login is on and the user starts logged out, so any isLogged true after opening can
        // only come from the splash's own login.
        session.setAutoLogin(true);
        AppConfig.isLogged = false;

        // a refused login still goes on to Main, without a user
        session.setLoginDetails(new SongEntry("", "", "ann@example.com", ""), true, "wrong");
        assertEquals(MainActivity.class.getName(), openSplash(new Intent()).getComponent().getClassName());
        assertFalse(AppConfig.isLogged);

        // The second call replaces the stored wrong password with the one registered above, on the
        // same session, before the splash is opened again.
        session.setLoginDetails(new SongEntry("", "", "ann@example.com", ""), true, "secret1");
        assertEquals(MainActivity.class.getName(), openSplash(new Intent()).getComponent().getClassName());
        assertTrue(AppConfig.isLogged);
        assertEquals("Ann", AppConfig.currentUser.getName());
    }

    @Test
    public void pushedCategoryOpensItsSongs() {
        pastFirstOpen();
        // Artist and album ids are set to "0" beside the category, and the test expects the
        // category screen with its id and name as extras.
        AppConfig.pushCatId = "2";
        AppConfig.pushCatName = "Jazz";
        AppConfig.pushArtistId = "0";
        AppConfig.pushAlbumId = "0";
        Intent next = openSplash(new Intent().putExtra("ispushnoti", true));
        // pushCatId is a static that outlives this test, so it is put back to "0" as soon as the
        // splash has read it.
        AppConfig.pushCatId = "0";

        assertEquals(SongByCatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("id"));
        assertEquals("Jazz", next.getStringExtra("name"));
    }

    /**
     * Points the given intent at SplashActivity so extras such as ispushnoti reach it, lets three
     * seconds of main-looper time pass, and returns the intent the splash started, or null.
     */
    private static Intent openSplash(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        AppRun.waitFor(Duration.ofSeconds(3));
        return shadowOf(splash).getNextStartedActivity();
    }
}
