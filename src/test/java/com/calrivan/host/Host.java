package com.calrivan.host;

import android.app.Activity;

import com.calrivan.mp3player.SplashActivity;
import com.calrivan.utils.SessionManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubserver.ReplacementServer;

/**
 * Starts the app in its host (Robolectric) against the replacement server, and prints what each
 * screen shows. Not a test: JUnit only provides Robolectric's sandbox. Run: see README.
 */
public class Host {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {

        @Test
        public void start() throws Exception {
            ReplacementServer server = AppRun.startServer();
            try {
                // The first open runs the access check, which the replacement server refuses.
                Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
                AppRun.settle();
                print(screen);
                ShadowDialog.getLatestDialog().dismiss();

                // Later opens: the first open is marked done, as after an earlier start.
                new SessionManager(RuntimeEnvironment.getApplication()).updateSession(false);
                screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
                AppRun.waitFor(Duration.ofSeconds(3));
                print(screen);
                for (int i = 0; i < 5 && (screen = AppRun.launchStarted(screen)) != null; i++) {
                    AppRun.waitFor(Duration.ofSeconds(1));
                    print(screen);
                }
            } finally {
                server.stop();
            }
        }

        private static void print(Activity screen) {
            System.out.println("== " + screen.getClass().getSimpleName());
            for (String text : AppRun.visibleTexts(screen)) {
                System.out.println("   " + text);
            }
        }
    }
}
