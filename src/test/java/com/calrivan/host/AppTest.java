package com.calrivan.host;

import com.calrivan.item.PlaylistItem;
import com.calrivan.mp3player.PlayerService;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.GlobalBus;
import com.calrivan.utils.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ReplacementServer;

/** Base of the tests: the app in its host, joined to a fresh replacement server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ReplacementServer server;

    @Before
    public void startServer() {
        // No player or queue left by an earlier test's screens; they hear of the change as the app tells it.
        if (PlayerService.getInstance() != null) {
            PlayerService.getInstance().stopPlayer();
        }
        AppConfig.playList.clear();
        AppConfig.playPos = 0;
        GlobalBus.getBus().post(new PlaylistItem("", "", null));
        server = AppRun.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Tests of the later opens begin behind the access check: the first open is marked done. */
    protected static void pastFirstOpen() {
        new SessionManager(RuntimeEnvironment.getApplication()).updateSession(false);
    }
}
