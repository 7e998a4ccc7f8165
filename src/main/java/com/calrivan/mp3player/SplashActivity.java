/*
 * Shows the splash screen, applies the stored night mode and language, and then decides which
 * screen to open. On first open it asks the server for app details through AppDetailsTask, then
 * opens login or main, or shows a blocking error dialog. On later opens it reads push and
 * notification flags from the launching intent. It then either logs in again with the stored
 * credentials or waits and forwards. Static AppConfig fields carry the push target and logged-in
 * user to the screens opened next.
 */
package com.calrivan.mp3player;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.calrivan.interfaces.RequestCallback;
import com.calrivan.interfaces.ShareCallback;
import com.calrivan.item.SongEntry;
import com.calrivan.task.AppDetailsTask;
import com.calrivan.task.LoginTask;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.DataSyncManager;
import com.calrivan.utils.MusicHelper;
import com.calrivan.utils.SessionManager;
import com.facebook.drawee.backends.pipeline.Fresco;

import java.util.Locale;
import java.util.Objects;

public class SplashActivity extends AppCompatActivity {

    /**
     * Created in onCreate after setContentView; every later method uses these helpers, so none of
     * them can run before onCreate.
     */
    MusicHelper networkUtils;
    SessionManager userSession;
    DataSyncManager dataSyncManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Night mode and locale are set before setContentView so that the splash layout is
        // inflated with them.
        MyApplication myApp = MyApplication.getInstance();
        if (myApp.isDarkMode()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        applyStoredLanguage();
        Fresco.initialize(this);
        setContentView(R.layout.activity_splash);

        // init
        networkUtils = new MusicHelper(this);
        userSession = new SessionManager(this);
        dataSyncManager = new DataSyncManager(this);

        // isFirstOpen picks the server-check path, which skips the push flags and auto login;
        // openMainOrLogin is the only place that calls updateSession(false).
        if (userSession.isFirstOpen()) {
            checkAccess();
        } else {
            // check if user open app by click on notification
            try {
                // A launch with no extras, such as a tap on the launcher icon, makes getExtras
                // return null; requireNonNull then throws, and the catch sets the flag to false.
                AppConfig.isFromPush = Objects.requireNonNull(getIntent().getExtras()).getBoolean("ispushnoti", false);
            } catch (Exception e) {
                AppConfig.isFromPush = false;
            }

            try {
                AppConfig.isFromNoti = Objects.requireNonNull(getIntent().getExtras()).getBoolean("isnoti", false);
            } catch (Exception e) {
                AppConfig.isFromNoti = false;
            }

            // With auto login and network, navigation waits for the login response; offline it
            // forwards at once; without auto login it waits 2500 ms so the splash stays visible.
            if (userSession.isAutoLogin()) {
                if (networkUtils.isNetworkAvailable()) {
                    loginIfOnline();
                } else {
                    openNextScreen();
                }
            } else {
                // The no-argument Handler posts to this thread's looper, here the main thread.
                new Handler().postDelayed(this::openNextScreen, 2500);
            }
        }
    }

    /**
     * Needs network before the request. Result "1" with resultMsg other than "-1" saves the about
     * data and routes on; resultMsg "-1" shows the unauthorized dialog with verifyStatus as its
     * text. Any other result shows the server error. The dialog's retry button calls this method
     * again.
     */
    public void checkAccess() {
        if (networkUtils.isNetworkAvailable()) {
            new AppDetailsTask(this, new RequestCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(String result, String resultMsg, String verifyStatus) {
                    if (result.equals("1")) {
                        if (!resultMsg.equals("-1")) {
                            dataSyncManager.saveAbout();
                            openMainOrLogin();
                        } else {
                            showErrorDialog(getString(R.string.error_unauth_access), verifyStatus);
                        }
                    } else {
                        showErrorDialog(getString(R.string.server_error), getString(R.string.err_server));
                    }
                }
            }).execute();
        } else {
            showErrorDialog(getString(R.string.err_internet_not_conn), getString(R.string.error_connect_net_tryagain));
        }
    }

    /**
     * Not cancelable, so the user must pick a button. Retry is offered by comparing the title text
     * with the two retryable error strings, so the unauthorized dialog offers only exit.
     */
    private void showErrorDialog(String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(SplashActivity.this, R.style.ThemeDialog);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);

        // only connection and server errors can be retried
        if (title.equals(getString(R.string.err_internet_not_conn)) || title.equals(getString(R.string.server_error))) {
            alertDialog.setPositiveButton(getString(R.string.try_again), (dialog, which) -> checkAccess());
        }

        alertDialog.setNegativeButton(getString(R.string.exit), (dialog, which) -> finish());
        alertDialog.show();
    }

    private String getSavedLanguage() {
        // The preferences file is named after ANDROID_ID. With nothing saved, the device language
        // is the default; a French device gives "fr", which becomes fr_FR.
        SharedPreferences langPref = getSharedPreferences(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), MODE_PRIVATE);
        return langPref.getString("my_language", Locale.getDefault().getLanguage());
    }

    /**
     * Changes this activity's resources through conf.locale and updateConfiguration, then writes
     * both language and country back, so the saved values are rewritten on each launch.
     */
    private void applyLocale(String lang, String country) {
        Locale myLocale = new Locale(lang, country);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
        SharedPreferences.Editor langPref = getSharedPreferences(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID),
                MODE_PRIVATE).edit();
        langPref.putString("my_language", lang);
        langPref.putString("my_country", country);
        langPref.apply();
    }

    private void applyStoredLanguage() {
        String lang = getSavedLanguage();
        // Only the listed codes change the configuration; any other saved or default language
        // leaves the resources as they are and stores nothing.
        switch (lang) {
            case "af":
                applyLocale("af", "ZA");
                break;
            case "ar":
                applyLocale("ar", "SA");
                break;
            case "az":
                applyLocale("az", "AZ");
                break;
            case "de":
                applyLocale("de", "DE");
                break;
            case "es":
                applyLocale("es", "ES");
                break;
            case "en":
                applyLocale("en", "US");
                break;
            case "fr":
                applyLocale("fr", "FR");
                break;
            case "hi":
                applyLocale("hi", "IN");
                break;
            case "pt":
                applyLocale("pt", "PT");
                break;
            case "ru":
                applyLocale("ru", "RU");
                break;
            case "zh":
                applyLocale("zh", "CN");
                break;
            case "in":
                applyLocale("in", "ID");
                break;
            case "ja":
                applyLocale("ja", "JP");
                break;
            case "it":
                applyLocale("it", "IT");
                break;
            case "nl":
                applyLocale("nl", "NL");
                break;
            case "vi":
                applyLocale("vi", "VN");
                break;
            case "tr":
                applyLocale("tr", "TR");
                break;
            case "ko":
                applyLocale("ko", "KR");
                break;
            case "fa":
                applyLocale("fa", "IR");
                break;
            case "uk":
                applyLocale("uk", "UA");
                break;
        }
    }

    /**
     * If the network check fails here, only a toast is shown and openNextScreen is not called, so
     * the splash stays open.
     */
    private void loginIfOnline() {
        if (networkUtils.isNetworkAvailable()) {
            new LoginTask(new ShareCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(String result, String successCode, String message, String userId, String userName) {
                    // Both result and successCode must be "1". The user is marked logged in only
                    // then, but navigation follows either way, so a failed login continues without
                    // a user.
                    if (result.equals("1") && successCode.equals("1")) {
                        // The user entry holds the server's id and name, the stored email and an
                        // empty fourth value.
                        AppConfig.currentUser = new SongEntry(userId, userName, userSession.getEmail(), "");
                        AppConfig.isLogged = true;
                    }
                    openNextScreen();
                }
            }, networkUtils.buildApiRequest("user_login", 0, "", "", "", "", "", "",
                    "", "", "", userSession.getEmail(), userSession.getPassword(), "", "", "", "", null, "", "")).execute();
        } else {
            Toast.makeText(SplashActivity.this, getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Push routing is checked in order category, artist, album, and the first id other than "0"
     * wins. For example, pushCatId "0" and pushArtistId "12" open the artist list with id "12".
     * isFromNoti is not consulted here.
     */
    private void openNextScreen() {
        Intent intent;
        if (AppConfig.isFromPush && !AppConfig.pushCatId.equals("0")) {
            intent = new Intent(SplashActivity.this, SongByCatActivity.class);
            intent.putExtra("isPush", true);
            intent.putExtra("type", getString(R.string.categories));
            intent.putExtra("id", AppConfig.pushCatId);
            intent.putExtra("name", AppConfig.pushCatName);
        } else if (AppConfig.isFromPush && !AppConfig.pushArtistId.equals("0")) {
            intent = new Intent(SplashActivity.this, SongByCatActivity.class);
            intent.putExtra("isPush", true);
            intent.putExtra("type", getString(R.string.artist));
            intent.putExtra("id", AppConfig.pushArtistId);
            intent.putExtra("name", AppConfig.pushArtistName);
        } else if (AppConfig.isFromPush && !AppConfig.pushAlbumId.equals("0")) {
            intent = new Intent(SplashActivity.this, SongByCatActivity.class);
            intent.putExtra("isPush", true);
            intent.putExtra("type", getString(R.string.albums));
            intent.putExtra("id", AppConfig.pushAlbumId);
            intent.putExtra("name", AppConfig.pushAlbumName);
        } else {
            intent = new Intent(SplashActivity.this, MainActivity.class);
        }
        // CLEAR_TOP together with finish() keeps the splash out of the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Login opens only when login is enabled and this is the first open, and the session is
     * updated before leaving. The MainActivity intent here carries no flags, unlike the one in
     * openNextScreen.
     */
    private void openMainOrLogin() {
        Intent intent;
        if (AppConfig.isLoginEnabled && userSession.isFirstOpen()) {
            userSession.updateSession(false);
            intent = new Intent(SplashActivity.this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("from", "");
        } else {
            intent = new Intent(SplashActivity.this, MainActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
