package com.calrivan.mp3player;

import com.calrivan.utils.ApiClient;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.MusicHelper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Accounts on the replacement server, made through the app's own request building. */
final class Accounts {

    /** A loopback port nothing listens on: the app's requests there fail as with no server. */
    static final String NO_SERVER = "http://127.0.0.1:1/adminpanel/api.php";

    private Accounts() {
    }

    /** Registers a user and logs in; returns the server's user id. */
    static String register(String name, String email, String password, String phone) throws Exception {
        call("user_register", email, password, name, phone, "");
        return call("user_login", email, password, "", "", "").getString("user_id");
    }

    /** The server's first answer object for one of the account methods. */
    static JSONObject call(String method, String email, String password, String name, String phone, String userId) throws Exception {
        MusicHelper helper = new MusicHelper(RuntimeEnvironment.getApplication());
        String reply = ApiClient.getResponse(AppConfig.serverUrl, helper.buildApiRequest(method, 0, "", "", "", "", "", "", "", "", "",
                email, password, name, phone, userId, "", null, "", ""));
        return new JSONObject(reply).getJSONArray("ONLINE_MP3").getJSONObject(0);
    }
}
