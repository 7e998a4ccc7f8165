/*
 * Checks AboutActivity against the replacement server that AppTest starts. Online, where the
 * server refuses the access check, the screen shows the unauthorised-access alert and keeps its
 * email row and progress bar hidden. Offline, the screen fills its name, version and email only
 * once a copy has been saved through DataSyncManager. AppConfig.aboutInfo is static, so each test
 * clears it before opening the screen and again at the end.
 */
package com.calrivan.mp3player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.calrivan.host.AppRun;
import com.calrivan.host.AppTest;
import com.calrivan.item.AppDetailsModel;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.DataSyncManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AboutActivityTest extends AppTest {

    @Test
    public void onlineTheRefusedAccessCheckShowsItsAlert() {
        // With no details held in the static field, the screen has to ask the server, and the
        // refused access check is what it shows.
        AppConfig.aboutInfo = null;
        AboutActivity about = open();

        assertTrue(AppRun.visibleTexts(about).contains(about.getString(R.string.error_unauth_access)));
        assertEquals(View.GONE, about.findViewById(R.id.ll_email).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.pb_about).getVisibility());
    }

    @Test
    public void offlineTheStoredCopyIsShownWhenOneExists() {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network is the app's "no connection" case, so this first open finds
        // neither a network nor a stored copy.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppConfig.aboutInfo = null;
        assertEquals(View.GONE, open().findViewById(R.id.ll_email).getVisibility());

        // saveAbout takes no argument and stores whatever AppConfig.aboutInfo holds at that
        // moment, so the field is filled just before the save and cleared right after it; the next
        // open then has the stored copy as its only source.
        AppConfig.aboutInfo = new AppDetailsModel("Stored Player", "", "<p>Songs</p>", "2.1", "Calrivan", "", "hi@example.com", "", "", "");
        new DataSyncManager(app).saveAbout();
        AppConfig.aboutInfo = null;
        AboutActivity about = open();
        assertEquals("Stored Player", ProfileActivityTest.text(about, R.id.textView_about_appname));
        assertEquals("2.1", ProfileActivityTest.text(about, R.id.textView_about_appversion));
        assertEquals("hi@example.com", ProfileActivityTest.text(about, R.id.textView_about_email));
        assertEquals(View.VISIBLE, about.findViewById(R.id.ll_email).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.imageView_about_logo).getVisibility());
        AppConfig.aboutInfo = null;
    }

    /**
     * setup takes the activity through create, start and resume, and settle lets the request and
     * its reply finish before the assertions.
     */
    private static AboutActivity open() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        AppRun.settle();
        return about;
    }
}
