/*
 * Exercises the login form end to end. A successful login opens MainActivity, finishes the form
 * and sets AppConfig's logged-in user. With remember me ticked, SessionManager keeps the email and
 * password that the next form shows. Field checks reject an empty or malformed email and a
 * password ending in a space, setting errors on the fields with no toast and no login. A wrong
 * password and an unreachable server each leave a toast and start nothing. Each test begins on a
 * freshly built form with isLogged cleared.
 */
package com.calrivan.mp3player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.calrivan.host.AppRun;
import com.calrivan.host.AppTest;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {

    /**
     * Rebuilt before every test; the first test swaps in a second instance partway through.
     */
    private LoginActivity login;

    @Before
    public void openLogin() {
        AppConfig.isLogged = false;
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void logsInAndRemembersTheDetails() throws Exception {
        Accounts.register("Ann", "ann@example.com", "secret1", "555");
        fill("ann@example.com", "secret1");
        // Ticks remember me, after which both isAutoLogin and isRemember are expected to be true.
        login.findViewById(R.id.ll_checkbox).performClick();
        login.findViewById(R.id.button_login).performClick();
        AppRun.settle();

        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertTrue(AppConfig.isLogged);
        assertEquals("Ann", AppConfig.currentUser.getName());
        // A separate SessionManager reads back what the login stored; the same instance is read
        // again after Mia's login below.
        SessionManager session = new SessionManager(login);
        assertTrue(session.isAutoLogin() && session.isRemember());
        assertEquals("ann@example.com", session.getEmail());
        assertEquals("secret1", session.getPassword());
        // the next visit fills the form from the remembered details
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("secret1", ((EditText) again.findViewById(R.id.et_login_password)).getText().toString());

        // a later login without "remember me" leaves no password for the next start to log in with
        Accounts.register("Mia", "mia@example.com", "secret2", "556");
        // Reassigned so that fill and the clicks act on the form that was filled from the
        // remembered details.
        login = again;
        fill("mia@example.com", "secret2");
        // The same click on this prefilled form is expected to leave remember me off: isRemember
        // becomes false and the stored password becomes "".
        login.findViewById(R.id.ll_checkbox).performClick();
        login.findViewById(R.id.button_login).performClick();
        AppRun.settle();
        assertEquals("Mia", AppConfig.currentUser.getName());
        assertFalse(session.isRemember());
        assertEquals("", session.getPassword());
    }

    @Test
    public void fieldChecksRefuseBeforeAnyRequest() {
        fill("", "secret1");
        login.findViewById(R.id.button_login).performClick();
        assertEquals(login.getString(R.string.cannot_empty), error(R.id.et_login_email));

        fill("ann.example.com", "secret1");
        login.findViewById(R.id.button_login).performClick();
        assertEquals(login.getString(R.string.error_invalid_email), error(R.id.et_login_email));

        fill("ann@example.com", "secret1 ");
        login.findViewById(R.id.button_login).performClick();
        assertEquals(login.getString(R.string.pass_end_space), error(R.id.et_login_password));
        // Settling after the last refusal shows that none of the three checks queued a toast or
        // logged anyone in.
        AppRun.settle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(AppConfig.isLogged);
    }

    @Test
    public void refusedOrUnreachableLoginStaysOnTheForm() throws Exception {
        Accounts.register("Ann", "ann@example.com", "secret1", "555");
        fill("ann@example.com", "wrong");
        login.findViewById(R.id.button_login).performClick();
        AppRun.settle();
        assertEquals("Email or password is incorrect", ShadowToast.getTextOfLatestToast());

        // Pointing serverUrl at Accounts.NO_SERVER makes even correct details end in the
        // err_server toast.
        AppConfig.serverUrl = Accounts.NO_SERVER;
        fill("ann@example.com", "secret1");
        login.findViewById(R.id.button_login).performClick();
        AppRun.settle();
        assertEquals(login.getString(R.string.err_server), ShadowToast.getTextOfLatestToast());
        assertFalse(AppConfig.isLogged);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void skipAndLinksOpenTheirScreens() {
        // Sign-up and forgot-password open their screens over the form without finishing it; only
        // skip finishes it, and the user stays logged out.
        login.findViewById(R.id.tv_login_signup).performClick();
        assertEquals(RegisterActivity.class.getName(), next().getComponent().getClassName());
        login.findViewById(R.id.tv_forgotpass).performClick();
        assertEquals(ForgotPasswordActivity.class.getName(), next().getComponent().getClassName());
        assertFalse(login.isFinishing());

        login.findViewById(R.id.button_skip).performClick();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertFalse(AppConfig.isLogged);
    }

    private Intent next() {
        return shadowOf(login).getNextStartedActivity();
    }

    private void fill(String email, String password) {
        ((EditText) login.findViewById(R.id.et_login_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
    }

    /**
     * Returns the field's error as a String, or null when none is set, so assertEquals compares
     * text rather than CharSequence objects.
     */
    private String error(int field) {
        CharSequence error = ((EditText) login.findViewById(field)).getError();
        return error == null ? null : error.toString();
    }
}
