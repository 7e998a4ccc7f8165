package com.calrivan.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrivan.utils.AppConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.ReplacementServer;

/** What the host run and the tests share: the app joined to the replacement server, run to rest. */
public final class AppRun {

    /** The services running in this application, one instance per class, as on a device. */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    private AppRun() {
    }

    /** Starts the replacement server on a free loopback port and points the app's server setting at it. */
    public static ReplacementServer startServer() {
        ReplacementServer server = ReplacementServer.start(0);
        AppConfig.serverUrl = server.getApiUrl();
        // Robolectric's MediaPlayer plays nothing; it needs to be told each source's length.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(180_000, 10));
        // The app's AsyncTasks run at once on the calling thread, so a run reaches rest deterministically.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        services.clear();
        // As on a device: an ANDROID_ID (the app sends it as device_id), and the manifest's
        // providers (Picasso's) created at start, where Robolectric creates them on first use.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "device-1");
        resolver.acquireContentProviderClient("com.calrivan.mp3player.com.squareup.picasso").close();
        return server;
    }

    /** Runs the main looper until nothing more is due, letting background threads finish their work. */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric records startService calls; this delivers them to the services, as Android would. */
    private static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> service = services.get(type.getName());
                if (service == null) {
                    service = Robolectric.buildService(type, intent).create();
                    services.put(type.getName(), service);
                }
                service.withIntent(intent).startCommand(0, 0);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the clock run on (splash delays, timers), then settles. */
    public static void waitFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        settle();
    }

    /** Launches the activity that {@code from} last started, if any. */
    public static Activity launchStarted(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, next).setup().get();
        settle();
        return activity;
    }

    /** The texts a person sees on the activity, then on the dialog in front of it. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
