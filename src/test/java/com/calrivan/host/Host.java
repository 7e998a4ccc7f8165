package com.calrivan.host;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.calrivan.mp3player.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ReplacementServer;

/**
 * Opens the app in its host (Robolectric) against the replacement server as a user does, prints
 * what the splash screen and the access check's dialog show, and taps Exit. Writes no setting: the
 * check stays in force. Not a test: JUnit only provides Robolectric's sandbox. Run: see README.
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
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                AppRun.settle();
                System.out.println(screen.isFinishing() ? "== Exit tapped: the app finished" : "== Exit tapped: the app is still open");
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
