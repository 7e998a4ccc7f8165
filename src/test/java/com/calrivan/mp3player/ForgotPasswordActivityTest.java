/*
 * Drives the forgot-password screen through its email field and send button, then checks the toast
 * it ends with. A registered address gets the server's message and a blank entry gets the local
 * enter_email prompt. An unknown address gets "Email address not found", and once
 * AppConfig.serverUrl is switched to Accounts.NO_SERVER the app's err_server string is shown.
 */
package com.calrivan.mp3player;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.calrivan.host.AppRun;
import com.calrivan.host.AppTest;
import com.calrivan.utils.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ForgotPasswordActivityTest extends AppTest {

    @Test
    public void sendsTheEmailAndShowsTheServersMessage() throws Exception {
        Accounts.register("Ann", "ann@example.com", "secret1", "555");
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();

        send(forgot, "ann@example.com");
        assertEquals("A password reset request has been recorded for ann@example.com", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyUnknownOrUnreachable() {
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        // A lone space is expected to count as empty, so the enter_email prompt appears rather
        // than a server reply.
        send(forgot, " ");
        assertEquals(forgot.getString(R.string.enter_email), ShadowToast.getTextOfLatestToast());
        send(forgot, "nobody@example.com");
        assertEquals("Email address not found", ShadowToast.getTextOfLatestToast());
        AppConfig.serverUrl = Accounts.NO_SERVER;
        send(forgot, "ann@example.com");
        assertEquals(forgot.getString(R.string.err_server), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Settles AppRun after the click so that the toast exists before the caller reads it.
     */
    private static void send(ForgotPasswordActivity forgot, String email) {
        ((EditText) forgot.findViewById(R.id.et_forgot_email)).setText(email);
        forgot.findViewById(R.id.button_forgot_send).performClick();
        AppRun.settle();
    }
}
