/*
 * Drives the profile editor against the test server. The first test saves a new name, phone and
 * password. It then checks the server record and a login with the new password, and pauses and
 * resumes an already open profile screen to see the new values there. The second test shows that a
 * blank name, mismatched passwords, a taken email and an unreachable server each leave the user as
 * it was. submit fills all five fields, clicks update and settles, so each check sees the outcome
 * of one submission.
 */
package com.calrivan.mp3player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.calrivan.host.AppRun;
import com.calrivan.host.AppTest;
import com.calrivan.item.SongEntry;
import com.calrivan.utils.AppConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ProfileEditActivityTest extends AppTest {

    @Test
    public void savesTheProfileOnTheServerAndTheProfileScreenShowsIt() throws Exception {
        String id = Accounts.register("Ann", "ann@example.com", "secret1", "555");
        ProfileActivityTest.logIn(id);
        // The profile screen is kept as a controller so it can be paused and resumed after the
        // edit.
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class).setup();
        AppRun.settle();
        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        assertEquals("ann@example.com", field(edit, R.id.editText_profedit_email).getText().toString());

        submit(edit, "Ann Lee", "ann@example.com", "556", "secret2", "secret2");
        assertTrue(edit.isFinishing());
        assertEquals("Profile updated", ShadowToast.getTextOfLatestToast());
        // Accounts.call takes an action name and five positional values; for user_profile only the
        // last, the user id, is filled, while user_login uses the first two for email and
        // password.
        JSONObject stored = Accounts.call("user_profile", "", "", "", "", id);
        assertEquals("Ann Lee", stored.getString("name"));
        assertEquals("556", stored.getString("phone"));
        assertEquals("1", Accounts.call("user_login", "ann@example.com", "secret2", "", "", "").getString("success"));

        profile.pause().resume();
        assertEquals("Ann Lee", ProfileActivityTest.text(profile.get(), R.id.tv_prof_fname));
        assertEquals("556", ProfileActivityTest.text(profile.get(), R.id.tv_prof_mobile));
    }

    @Test
    public void refusalsKeepTheUserAsItWas() throws Exception {
        // Bob is registered first so that his email already exists for the taken-email refusal
        // below.
        Accounts.register("Bob", "bob@example.com", "secret1", "1");
        String id = Accounts.register("Ann", "ann@example.com", "secret1", "555");
        AppConfig.currentUser = new SongEntry(id, "Ann", "ann@example.com", "555");
        AppConfig.isLogged = true;
        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();

        // A single space counts as an empty name, so the name check looks past whitespace.
        submit(edit, " ", "ann@example.com", "555", "", "");
        assertEquals(edit.getString(R.string.cannot_empty), field(edit, R.id.editText_profedit_name).getError().toString());
        submit(edit, "Ann", "ann@example.com", "555", "secret2", "secret3");
        assertEquals(edit.getString(R.string.pass_nomatch), field(edit, R.id.editText_profedit_cpassword).getError().toString());

        submit(edit, "Ann", "bob@example.com", "555", "", "");
        assertEquals("Email address already used", field(edit, R.id.editText_profedit_email).getError().toString());

        // With the server unreachable, the name change must not reach AppConfig.currentUser, which
        // still holds Ann from the setup above.
        AppConfig.serverUrl = Accounts.NO_SERVER;
        submit(edit, "Ann Lee", "ann@example.com", "555", "", "");
        assertEquals(edit.getString(R.string.err_server), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        assertEquals("Ann", AppConfig.currentUser.getName());
    }

    /**
     * Every field is set on each call, so a value left from an earlier submission never carries
     * into the next check.
     */
    private static void submit(ProfileEditActivity edit, String name, String email, String phone, String password, String confirm) {
        field(edit, R.id.editText_profedit_name).setText(name);
        field(edit, R.id.editText_profedit_email).setText(email);
        field(edit, R.id.editText_profedit_phone).setText(phone);
        field(edit, R.id.editText_profedit_password).setText(password);
        field(edit, R.id.editText_profedit_cpassword).setText(confirm);
        edit.findViewById(R.id.button_prof_update).performClick();
        AppRun.settle();
    }

    private static EditText field(ProfileEditActivity edit, int id) {
        return edit.findViewById(id);
    }
}
