/*
 * Opens the streaming example screen, checks that the text "Youtube İndirme" is shown, and checks
 * that the Up (home) menu item finishes the activity.
 */
package com.calrivan.mp3player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.calrivan.host.AppRun;
import com.calrivan.host.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StreamingExampleActivityTest extends AppTest {

    @Test
    public void showsItsScreenAndUpLeaves() {
        StreamingExampleActivity activity = Robolectric.buildActivity(StreamingExampleActivity.class).setup().get();
        assertTrue(AppRun.visibleTexts(activity).contains("Youtube İndirme"));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
