/*
 * Checks the song report screen against the reports the test server records. openWithReport starts
 * the first song, opens the screen, types the text, submits and settles. A logged-in user's report
 * must reach the server with user id, song id and text. A blank text, a logged-out user and a lost
 * network each stop the report before it is sent.
 */
package com.calrivan.mp3player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.calrivan.host.AppRun;
import com.calrivan.host.AppTest;
import com.calrivan.utils.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class ReportActivityTest extends AppTest {

    private static ReportActivity openWithReport(String text) {
        // A song is played first; the report the test expects names song id 1, the first song.
        SongScreens.playFirstSong();
        ReportActivity activity = Robolectric.buildActivity(ReportActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_report)).setText(text);
        activity.findViewById(R.id.button_report_submit).performClick();
        AppRun.settle();
        return activity;
    }

    @Test
    public void aLoggedInUserReportsTheSong() throws Exception {
        String userId = SongScreens.logIn("ada@example.com");
        ReportActivity activity = openWithReport("The audio cuts out");

        assertEquals(1, server.getReports().size());
        Map<String, String> report = server.getReports().get(0);
        assertEquals(userId, report.get("user_id"));
        assertEquals("1", report.get("song_id"));
        assertEquals("The audio cuts out", report.get("report"));
        assertTrue(activity.isFinishing());
        assertEquals("Thank you, your report has been sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBlankReportNoLoginOrNoNetworkSendsNothing() throws Exception {
        // While logged out, a blank report still gets the enter_report toast, and the later
        // non-blank one opens login instead of sending.
        AppConfig.isLogged = false;
        ReportActivity activity = openWithReport("   ");
        assertEquals(activity.getString(R.string.enter_report), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.et_report)).setText("Wrong title");
        activity.findViewById(R.id.button_report_submit).performClick();
        AppRun.settle();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        SongScreens.logIn("dee@example.com");
        // Clearing the active network makes the third click stop at the connection check; the
        // toast is read without settling, straight after the click.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.button_report_submit).performClick();
        assertEquals(activity.getString(R.string.err_internet_not_conn), ShadowToast.getTextOfLatestToast());
        // After all three refusals, the server holds no report at all.
        assertTrue(server.getReports().isEmpty());
    }
}
