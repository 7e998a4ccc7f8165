/*
 * Checks the profile screen against accounts registered on the test server. A logged-in user's
 * name, email and phone must be shown, and the edit item must open the editor. A blank user sees
 * the not-logged text with the edit item hidden, and an id the server does not know is logged out
 * and sent to login. The static helpers logIn and text are also used by the profile editor's test.
 * open settles after setup, so the checks read the screen after its profile request.
 */
package com.calrivan.mp3player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.calrivan.host.AppRun;
import com.calrivan.host.AppTest;
import com.calrivan.item.SongEntry;
import com.calrivan.utils.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProfileActivityTest extends AppTest {

    @Test
    public void showsTheServersProfileAndOpensTheEditor() throws Exception {
        // register returns the new account's id, which logIn then puts into AppConfig.
        String id = Accounts.register("Ann", "ann@example.com", "secret1", "555");
        logIn(id);
        ProfileActivity profile = open();

        assertEquals("Ann", text(profile, R.id.tv_prof_fname));
        assertEquals("ann@example.com", text(profile, R.id.tv_prof_email));
        assertEquals("555", text(profile, R.id.tv_prof_mobile));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.ll_prof_phone).getVisibility());
        assertTrue(profile.toolbar.getMenu().findItem(R.id.item_profile_edit).isVisible());
        shadowOf(profile).clickMenuItem(R.id.item_profile_edit);
        assertEquals(ProfileEditActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedOutOrUnknownUser() {
        AppConfig.currentUser = new SongEntry("", "", "", "");
        ProfileActivity profile = open();
        assertEquals(profile.getString(R.string.not_log), text(profile, R.id.textView_notlog));
        assertFalse(profile.toolbar.getMenu().findItem(R.id.item_profile_edit).isVisible());

        // a user the server does not know is logged out
        logIn("99");
        profile = open();
        assertFalse(AppConfig.isLogged);
        assertEquals("", AppConfig.currentUser.getId());
        assertTrue(profile.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Marks a user as logged in by id only. The other three SongEntry fields stay empty, so the
     * name, email and phone the test sees must come from the server.
     */
    static void logIn(String id) {
        AppConfig.currentUser = new SongEntry(id, "", "", "");
        AppConfig.isLogged = true;
    }

    /**
     * Settling after setup means the assertions see the loaded profile rather than the bare
     * layout.
     */
    private static ProfileActivity open() {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        AppRun.settle();
        return profile;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
