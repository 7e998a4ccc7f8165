/*
 * Checks that SessionManager's settings outlive the instance that wrote them, by reading each one
 * back through a new SessionManager on the same Application, and that logout and init change only
 * what they should. Running on AppTest, each test starts with the player stopped, the queue empty
 * and a fresh replacement server.
 */
package com.calrivan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.calrivan.host.AppTest;
import com.calrivan.item.SongEntry;
import com.calrivan.mp3player.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SessionManagerTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstOpenStaysDoneOnceMarked() {
        // A fresh Robolectric sandbox has no stored settings, so the first open is still pending.
        assertTrue(new SessionManager(app).isFirstOpen());
        new SessionManager(app).updateSession(false);
        assertFalse(new SessionManager(app).isFirstOpen());
    }

    @Test
    public void loginDetailsKeepTheUsersEmailAndPasswordForTheNextStart() {
        new SessionManager(app).setLoginDetails(new SongEntry("7", "Ann", "ann@mail.example", "555"), true, "secret");
        SessionManager next = new SessionManager(app);
        assertEquals("ann@mail.example", next.getEmail());
        assertEquals("secret", next.getPassword());
        assertTrue(next.isRemember());

        // Turning remember off through one instance must show in the next one made.
        next.setRemember(false);
        assertFalse(new SessionManager(app).isRemember());
    }

    @Test
    public void logoutTurnsAutoLoginOffAndLeavesTheFirstOpenDone() {
        // The first open is marked done and auto-login turned on so that the asserts can tell
        // which of the two handleLogout resets.
        SessionManager session = new SessionManager(app);
        session.updateSession(false);
        session.setAutoLogin(true);
        AppConfig.isLogged = true;
        AppConfig.currentUser = new SongEntry("7", "Ann", "ann@mail.example", "");
        // A plain Activity is enough as the screen, because the test checks only which activity it
        // starts.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        new MusicHelper(screen).handleLogout();

        assertFalse(session.isAutoLogin());
        assertFalse(session.isFirstOpen());
        assertFalse(AppConfig.isLogged);
        // Logout leaves a user object with an empty id rather than a null user.
        assertEquals("", AppConfig.currentUser.getId());
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void initTurnsOffOnlyASleepTimerWhoseEndHasPassed() {
        SessionManager session = new SessionManager(app);
        // The end is 3,600,000 ms (one hour) ahead, still to come, so init keeps the timer, its
        // end and its id as they were.
        long end = System.currentTimeMillis() + 3_600_000;
        session.setSleepTimer(true, end, 42);
        session.init();
        assertTrue(session.isSleepTimerOn());
        assertEquals(end, session.getSleepTime());
        assertEquals(42, session.getSleepTimerId());

        // An end of 1 ms after the epoch has long passed, so init turns the timer off and sets its
        // end to 0.
        session.setSleepTimer(true, 1, 43);
        session.init();
        assertFalse(session.isSleepTimerOn());
        assertEquals(0, session.getSleepTime());
    }
}
