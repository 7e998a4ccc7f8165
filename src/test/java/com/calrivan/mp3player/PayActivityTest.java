/*
 * Robolectric test of the pay screen: clicking donate must start a view intent whose data is the
 * donation_url string, and then the toolbar's home item must finish the activity.
 */
package com.calrivan.mp3player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calrivan.host.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PayActivityTest extends AppTest {

    @Test
    public void donateOpensTheDonationPageAndUpLeaves() {
        PayActivity activity = Robolectric.buildActivity(PayActivity.class).setup().get();
        activity.findViewById(R.id.button_pay_donate).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(activity.getString(R.string.donation_url), browser.getDataString());

        // The home item is clicked only after the browser intent has been taken off the
        // started-activity queue.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
