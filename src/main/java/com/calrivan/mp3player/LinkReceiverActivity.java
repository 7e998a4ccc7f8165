/*
 * Handles an incoming link: it applies the saved theme and language, shows the splash layout, and
 * then routes to a category screen or to MainActivity depending on the link's path. On first open
 * it fetches app details through AppDetailsTask before routing. Otherwise it records the push and
 * notification extras, then either waits briefly or, when auto-login is on and the network is up,
 * signs in with the session's stored credentials first. Most paths end in openTargetScreen, which
 * starts the next activity and finishes this one. A failed first-open fetch instead shows a dialog
 * offering exit and, for network or server errors, a retry. linkId and linkUrl are set once in
 * onCreate and read by every later callback.
 */
package com.calrivan.mp3player;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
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

public class LinkReceiverActivity extends AppCompatActivity {
    /**
     * Full data string of the launching intent, or empty when there is none; openTargetScreen
     * matches path fragments against it.
     */
    private String linkUrl;
    DataSyncManager songSync;
    MusicHelper networkHelper;
    /**
     * Last path segment of the link, sent on as the "id" extra; stays null when the intent has no
     * data URI.
     */
    private String linkId;
    SessionManager session;


    /**
     * The dialog cannot be cancelled, so the user must pick a button. The retry button is chosen
     * by comparing the title text, so callers must pass exactly the string of
     * err_internet_not_conn or server_error to get it. Retry reruns loadLinkData and exit finishes
     * the activity.
     */
    private void showErrorDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ThemeDialog);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        if (title.equals(getString(R.string.err_internet_not_conn))
                || title.equals(getString(R.string.server_error))) {
            builder.setNegativeButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    loadLinkData();
                }
            });
        }

        builder.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    private void openTargetScreen(String id, String url) {
        Intent intent;
        int indexAlbum = url.indexOf("/album/");
        int indexArtist = url.indexOf("/artist/");
        int indexPlaylist = url.indexOf("/playlist/");
        if (indexAlbum != -1) {
            intent = new Intent(LinkReceiverActivity.this, SongByCatActivity.class);
            intent.putExtra("type", getString(R.string.albums));
            intent.putExtra("id", id);
            intent.putExtra("name", getString(R.string.s_album));
        } else if (indexArtist != -1) {
            intent = new Intent(LinkReceiverActivity.this, SongByCatActivity.class);
            intent.putExtra("type", getString(R.string.artist));
            intent.putExtra("id", id);
            intent.putExtra("name", getString(R.string.view_all_songs));
        } else if (indexPlaylist != -1) {
            intent = new Intent(LinkReceiverActivity.this, SongByCatActivity.class);
            intent.putExtra("type", getString(R.string.playlist));
            intent.putExtra("id", id);
            intent.putExtra("name", getString(R.string.playlist));
        } else {
            intent = new Intent(LinkReceiverActivity.this, MainActivity.class);
        }
        // CLEAR_TOP drops any activities above an existing instance of the target, and finish()
        // removes the splash so Back does not return to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Changes the shared Resources configuration in place, so it has to run before setContentView
     * for the layout to pick up localized strings. It also writes lang and country into the
     * preferences file named after the device's ANDROID_ID, the same file getSavedLanguage reads.
     */
    private void applyLocale(String lang, String country) {
        Locale locale = new Locale(lang, country);

        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();

        conf.locale = locale;

        res.updateConfiguration(conf, dm);

        SharedPreferences.Editor pref = getSharedPreferences(Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID), MODE_PRIVATE).edit();
        pref.putString("my_language", lang);
        pref.putString("my_country", country);
        pref.apply();
    }

    /**
     * Sends user_login with the email and password stored in the session. Every completed request
     * routes through openTargetScreen, but only an accepted login sets AppConfig.currentUser and
     * isLogged, so a rejected login continues as a guest.
     */
    private void autoLogin(){
        if (networkHelper.isNetworkAvailable()) {
            new LoginTask(new ShareCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(String result, String successCode, String message, String userId, String userName) {
                    // result "1" means the request succeeded, and successCode "1" means the
                    // credentials were accepted.
                    if (result.equals("1")){
                        if (successCode.equals("1")) {
                            AppConfig.currentUser = new SongEntry(userId,userName,session.getEmail(),"");
                            AppConfig.isLogged = true;
                            openTargetScreen(linkId,linkUrl);
                        } else{
                            openTargetScreen(linkId,linkUrl);
                        }
                    } else{
                        openTargetScreen(linkId,linkUrl);
                    }
                }

            }, networkHelper.buildApiRequest("user_login", 0, "", "", "", "", "", "", "", "", "", session.getEmail(), session.getPassword(), "", "", "", "", null, "", "")).execute();
        } else {
            // onCreate checks the network before calling here, so this toast appears only if
            // connectivity drops between the two checks; no navigation follows it.
            Toast.makeText(this, getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        }
    }

            /**
             * Falls back to the device's default language when nothing has been saved yet.
             */
            private String getSavedLanguage() {
                SharedPreferences pref = getSharedPreferences(Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID), MODE_PRIVATE);
                String lang = pref.getString("my_language", Locale.getDefault().getLanguage());
                return lang;
            }

            /**
             * Maps the language code to a fixed country; for example, a saved "uk" leads to
             * applyLocale("uk", "UA"). Codes that are not listed leave the configuration untouched
             * and write nothing.
             */
            private void applySavedLanguage() {
                String lang = getSavedLanguage();
                String country = "";
                switch (lang) {
                    case "tr":
                        country = "TR";
                        applyLocale(lang, country);
                        break;
                    case "az":
                        country = "AZ";
                        applyLocale(lang, country);
                        break;
                    case "en":
                        country = "US";
                        applyLocale(lang, country);
                        break;
                    case "fr":
                        country = "FR";
                        applyLocale(lang, country);
                        break;
                    case "es":
                        country = "ES";
                        applyLocale(lang, country);
                        break;
                    case "de":
                        country = "DE";
                        applyLocale(lang, country);
                        break;
                    case "it":
                        country = "IT";
                        applyLocale(lang, country);
                        break;
                    case "pt":
                        country = "PT";
                        applyLocale(lang, country);
                        break;
                    case "nl":
                        country = "NL";
                        applyLocale(lang, country);
                        break;
                    case "ru":
                        country = "RU";
                        applyLocale(lang, country);
                        break;
                    case "uk":
                        country = "UA";
                        applyLocale(lang, country);
                        break;
                    case "ar":
                        country = "SA";
                        applyLocale(lang, country);
                        break;
                    case "fa":
                        country = "IR";
                        applyLocale(lang, country);
                        break;
                    case "zh":
                        country = "CN";
                        applyLocale(lang, country);
                        break;
                    case "ja":
                        country = "JP";
                        applyLocale(lang, country);
                        break;
                    case "ko":
                        country = "KR";
                        applyLocale(lang, country);
                        break;
                    // Java's Locale has historically reported Indonesian as "in", so that code is
                    // matched here.
                    case "in":
                        country = "ID";
                        applyLocale(lang, country);
                        break;
                    case "vi":
                        country = "VN";
                        applyLocale(lang, country);
                        break;
                    case "hi":
                        country = "IN";
                        applyLocale(lang, country);
                        break;
                    case "af":
                        country = "ZA";
                        applyLocale(lang, country);
                        break;
                }
            }

    /**
     * result1 "1" means the request succeeded, and result2 "-1" marks unauthorized access, in
     * which case result3 is shown as the message. On success, saveAbout runs before routing. The
     * retry button in showErrorDialog also calls this method.
     */
    public void loadLinkData() {
        if (networkHelper.isNetworkAvailable()) {
            new AppDetailsTask(this, new RequestCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(String result1, String result2, String result3) {
                    if (result1.equals("1")) {
                        if (!result2.equals("-1")) {
                            songSync.saveAbout();
                            openTargetScreen(linkId, linkUrl);
                        } else {
                            showErrorDialog(LinkReceiverActivity.this.getString(R.string.error_unauth_access), result3);
                        }
                    } else {
                        // This title is one of the two that make showErrorDialog add a retry
                        // button.
                        showErrorDialog(LinkReceiverActivity.this.getString(R.string.server_error), getString(R.string.err_server));
                    }
                }


            }).execute();
        } else {
            // The err_internet_not_conn title also enables retry, so the user can reconnect and
            // try again without leaving.
            showErrorDialog(LinkReceiverActivity.this.getString(R.string.err_internet_not_conn), getString(R.string.error_connect_net_tryagain));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The night mode is chosen before the language and layout so the splash inflates with the
        // matching theme.
        if (MyApplication.getInstance().isDarkMode()){
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        applySavedLanguage();

        // Fresco must be initialized before any of its views are inflated, so this call comes
        // ahead of setContentView.
        Fresco.initialize(this);

        setContentView(R.layout.activity_splash);
        Intent intent = getIntent();
        Uri data = intent.getData();
        // linkId stays null, and linkUrl empty so that Main opens, when the intent carries no data
        // URI.
        if (data != null) {
            linkId = data.getLastPathSegment();
        }
        linkUrl = data != null ? intent.getDataString() : "";

        // These helpers are created before any branch below runs, because the callbacks and
        // openTargetScreen rely on them.
        networkHelper = new MusicHelper(this);
        session = new SessionManager(this);
        songSync = new DataSyncManager(this);

        // A first open skips the push flags and auto-login and goes straight to the details fetch.
        if (session.isFirstOpen()){
            loadLinkData();
        } else {

            try {
                // getExtras() returns null when the intent has no extras; requireNonNull turns
                // that into an exception, which the catch handles by defaulting the flag to false.
                AppConfig.isFromPush = Objects.requireNonNull(getIntent().getExtras()).getBoolean("ispushnoti", false);
            } catch (Exception e) {
                AppConfig.isFromPush = false;
            }
            try {
                AppConfig.isFromNoti = Objects.requireNonNull(getIntent().getExtras()).getBoolean("isnoti", false);
            } catch (Exception e) {
                AppConfig.isFromNoti = false;
            }

            // With auto-login off, only the delay separates the splash from routing.
            if (!session.isAutoLogin()) {
                // Show the splash screen for 2.5 seconds
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        openTargetScreen(linkId,linkUrl);
                    }
                }, 2500);
            } else {

                // With auto-login on but no network, routing happens at once without signing in.
                if (networkHelper.isNetworkAvailable()) {
                    autoLogin();
                } else {
                    openTargetScreen(linkId,linkUrl);
                }
            }
        }
    }
}
