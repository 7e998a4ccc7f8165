package com.calrivan.mp3player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calrivan.host.AppRun;
import com.calrivan.host.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class SplashActivityTest extends AppTest {

    @Test
    public void firstOpenIsRefusedByTheAccessCheck() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppRun.settle();

        assertTrue(AppRun.visibleTexts(splash).contains(splash.getString(R.string.exit)));
        AppRun.waitFor(Duration.ofSeconds(5));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void laterOpenGoesOnToMain() {
        pastFirstOpen();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppRun.waitFor(Duration.ofSeconds(5));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
