/*
 * Tests the registration screen, which is built fresh before each test. The screen's own checks on
 * name, email, a password ending in a space, password match and phone must put an error on the
 * right field before any request. Server refusals of the email show their message on the email
 * field, and an unreachable server gives a toast and starts nothing. A successful sign-up toasts,
 * opens login, finishes, and leaves an account that can log in.
 */
package com.calrivan.mp3player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.calrivan.host.AppRun;
import com.calrivan.host.AppTest;
import com.calrivan.utils.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RegisterActivityTest extends AppTest {

    /**
     * Rebuilt by openRegister before every test, so field errors and started intents never carry
     * from one test to another.
     */
    private RegisterActivity register;

    @Before
    public void openRegister() {
        register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    @Test
    public void registersThenOpensLogin() throws Exception {
        submit("Ann", "ann@example.com", "secret1", "secret1", "555");

        assertEquals("Registration successful", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(register).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(register.isFinishing());
        assertEquals("1", Accounts.call("user_login", "ann@example.com", "secret1", "", "", "").getString("success"));
    }

    @Test
    public void serverRefusalsOfTheEmailShowOnTheEmailField() throws Exception {
        Accounts.register("Ann", "ann@example.com", "secret1", "555");
        submit("Bob", "ann@example.com", "secret2", "secret2", "556");
        assertEquals("Email address already registered", error(R.id.et_regis_email));

        // "a@" passes the screen's own check; the server refuses its format
        submit("Bob", "bob@", "secret2", "secret2", "556");
        assertEquals("Invalid email format", error(R.id.et_regis_email));

        // Pointing serverUrl at Accounts.NO_SERVER makes the request fail; the screen must report
        // this with the err_server toast and start no next activity.
        AppConfig.serverUrl = Accounts.NO_SERVER;
        submit("Bob", "bob@example.com", "secret2", "secret2", "556");
        assertEquals(register.getString(R.string.err_server), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void fieldChecksRefuseBeforeAnyRequest() {
        // Each submission corrects the field broken before and breaks exactly one other, so each
        // expected error belongs to the field just broken.
        submit(" ", "ann@example.com", "secret1", "secret1", "555");
        assertEquals(register.getString(R.string.enter_name), error(R.id.et_regis_name));
        submit("Ann", "ann example.com", "secret1", "secret1", "555");
        assertEquals(register.getString(R.string.error_invalid_email), error(R.id.et_regis_email));
        submit("Ann", "ann@example.com", "secret1 ", "secret1 ", "555");
        assertEquals(register.getString(R.string.pass_end_space), error(R.id.et_regis_password));
        submit("Ann", "ann@example.com", "secret1", "secret2", "555");
        assertEquals(register.getString(R.string.pass_nomatch), error(R.id.et_regis_cpassword));
        submit("Ann", "ann@example.com", "secret1", "secret1", " ");
        assertEquals(register.getString(R.string.enter_phone), error(R.id.et_regis_phone));

        // A null latest toast means none of the five submissions got as far as showing a toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        register.findViewById(R.id.tv_regis_signin).performClick();
        assertTrue(register.isFinishing());
    }

    private void submit(String name, String email, String password, String confirm, String phone) {
        text(R.id.et_regis_name).setText(name);
        text(R.id.et_regis_email).setText(email);
        text(R.id.et_regis_password).setText(password);
        text(R.id.et_regis_cpassword).setText(confirm);
        text(R.id.et_regis_phone).setText(phone);
        register.findViewById(R.id.button_register).performClick();
        AppRun.settle();
    }

    private EditText text(int id) {
        return register.findViewById(id);
    }

    /**
     * Returns null when the field has no error, so a missing error fails the assertEquals cleanly
     * instead of throwing.
     */
    private String error(int field) {
        CharSequence error = text(field).getError();
        return error == null ? null : error.toString();
    }
}
