/*
 * Shows the current song's figures and lets a logged-in user send a written report about it.
 * onCreate reads the song from the shared AppConfig play list once and fills the views from its
 * string fields, parsing views, downloads and average rating as numbers. The submit button first
 * checks that the text is not blank. It then either runs sendReport, which posts a "song_report"
 * request through ReportTask behind a progress dialog, or calls musicHelper.handleLogout when
 * AppConfig.isLogged is false. Locale and night-mode handling match RegisterActivity and use the
 * same ANDROID_ID-named preferences file.
 */
package com.calrivan.mp3player;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.calrivan.interfaces.ProgressCallback;
import com.calrivan.item.Song;
import com.calrivan.task.ReportTask;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.MusicHelper;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Locale;
import java.util.Objects;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows the song at AppConfig.playPos and sends a free-text report about it for the logged-in
 * user.
 */
public class ReportActivity extends AppCompatActivity {
    Toolbar toolbar;

    Button submitButton;
    EditText reportInput;
    TextView viewsText, downloadsText,  categoryText, avgRateText, songNameText, songDurationText;
    SimpleDraweeView songImage;
    RatingBar ratingBar;
    MusicHelper musicHelper;
    /**
     * Captured once in onCreate, so a later change to playPos does not change which song this
     * screen reports.
     */
    Song song;
    /**
     * Unlike in RegisterActivity, this dialog keeps the default cancelable setting, so the user
     * can dismiss it while the report is still being sent.
     */
    ProgressDialog progressDialog;

    /**
     * Works as in RegisterActivity: applies lang_country to the resources and saves both keys to
     * the ANDROID_ID-named preferences file.
     */
    private void applyLocale(String lang, String country) {
        Locale newLocale = new Locale(lang, country);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = newLocale;
        res.updateConfiguration(conf, dm);
        // The preferences file is named after the device's ANDROID_ID
        SharedPreferences prefs = getSharedPreferences(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), MODE_PRIVATE);
        prefs.edit().putString("my_language", lang).apply();
        prefs.edit().putString("my_country", country).apply();
    }

    /**
     * Returns the device's current language when no language has been saved yet.
     */
    private String getSavedLanguage() {
        SharedPreferences prefs = getSharedPreferences(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), MODE_PRIVATE);
        return prefs.getString("my_language", Locale.getDefault().getLanguage());
    }

    private void loadSavedLocale() {
        String lang = getSavedLanguage();
        String country;
        // Uses the same language-to-country table as RegisterActivity in a different order. A
        // language that is not listed returns without applying any locale.
        switch (lang) {
            case "en":
                lang = "en";
                country = "US";
                break;
            case "hi":
                lang = "hi";
                country = "IN";
                break;
            case "de":
                lang = "de";
                country = "DE";
                break;
            case "in":
                lang = "in";
                country = "ID";
                break;
            case "es":
                lang = "es";
                country = "ES";
                break;
            case "fr":
                lang = "fr";
                country = "FR";
                break;
            case "vi":
                lang = "vi";
                country = "VN";
                break;
            case "ja":
                lang = "ja";
                country = "JP";
                break;
            case "fa":
                lang = "fa";
                country = "IR";
                break;
            case "uk":
                lang = "uk";
                country = "UA";
                break;
            case "pt":
                lang = "pt";
                country = "PT";
                break;
            case "zh":
                lang = "zh";
                country = "CN";
                break;
            case "ko":
                lang = "ko";
                country = "KR";
                break;
            case "af":
                lang = "af";
                country = "ZA";
                break;
            case "nl":
                lang = "nl";
                country = "NL";
                break;
            case "tr":
                lang = "tr";
                country = "TR";
                break;
            case "ru":
                lang = "ru";
                country = "RU";
                break;
            case "it":
                lang = "it";
                country = "IT";
                break;
            case "ar":
                lang = "ar";
                country = "SA";
                break;
            case "az":
                lang = "az";
                country = "AZ";
                break;
            default:
                return;
        }
        applyLocale(lang, country);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font handling applies to this activity's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Sends the song id and key, the current user id and the untrimmed report text. Without a
     * connection only a toast is shown.
     */
    public void sendReport() {
        if (musicHelper.isNetworkAvailable()) {
            // AppConfig.currentUser is dereferenced while the request is built, so it must be
            // non-null here. The click handler calls this method only when AppConfig.isLogged is
            // true.
            new ReportTask(new ProgressCallback() {
                @Override
                public void onStart() {
                    progressDialog.show();
                }

                @Override
                public void onResult(String result, String status, String message) {
                    progressDialog.dismiss();
                    Toast toast;
                    // Only status "1" is handled. Any other status with result "1" just
                    // dismisses the dialog and shows nothing.
                    if (result.equals("1")) {
                        switch (status) {
                            case "1":
                                // finish() only schedules the close, so the toast created right
                                // after it still appears.
                                finish();
                                toast = Toast.makeText(ReportActivity.this, message, Toast.LENGTH_SHORT);
                                toast.show();
                                break;
                        }
                    } else {
                        toast = Toast.makeText(ReportActivity.this, getResources().getString(R.string.err_server), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }, musicHelper.buildApiRequest("song_report", 0, "", song.getId(), "", "", "", "", "", "", "", "", "", "", "", AppConfig.currentUser.getId(), reportInput.getText().toString(), null, song.getSongKey(), ""))
                    .execute();
        } else {
            Toast.makeText(ReportActivity.this, getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Night mode and the locale are applied before setContentView so the layout inflates with
        // them.
        if (MyApplication.getInstance().isDarkMode()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        loadSavedLocale();
        setContentView(R.layout.activity_report);
        // Reads shared state: playList must hold an entry at playPos, or get() throws
        // IndexOutOfBoundsException.
        song = AppConfig.playList.get(AppConfig.playPos);
        musicHelper = new MusicHelper(ReportActivity.this);
        musicHelper.applyRtlLayout(getWindow());
        musicHelper.applyStatusBarColor(getWindow());
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        toolbar = findViewById(R.id.toolbar_about);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        submitButton = findViewById(R.id.button_report_submit);
        reportInput = findViewById(R.id.et_report);
        viewsText = findViewById(R.id.tv_report_song_views);
        downloadsText = findViewById(R.id.tv_report_song_downloads);
        songNameText = findViewById(R.id.tv_report_song_name);
        songDurationText = findViewById(R.id.tv_report_song_duration);
        avgRateText = findViewById(R.id.tv_report_song_avg_rate);
        categoryText = findViewById(R.id.tv_report_song_cat);
        songImage = findViewById(R.id.iv_report_song);
        ratingBar = findViewById(R.id.rb_report_song);
        submitButton.setBackground(musicHelper.createRoundedDrawable(getResources().getColor(R.color.colorPrimary)));
        // Views and downloads are stored as strings and parsed as doubles, so "1200" reaches
        // formatCount as 1200.0. A non-numeric value throws NumberFormatException and onCreate
        // fails.
        viewsText.setText(musicHelper.formatCount(Double.parseDouble(song.getViews())));
        downloadsText.setText(musicHelper.formatCount(Double.parseDouble(song.getDownloads())));
        songNameText.setText(song.getTitle());
        songDurationText.setText(song.getDuration());
        songImage.setImageURI(song.getImage());
        avgRateText.setTypeface(avgRateText.getTypeface(), Typeface.BOLD);
        avgRateText.setText(song.getAverageRating());
        // The same rating string is shown as text and parsed as a float for the bar, so "3.5" sets
        // a rating of 3.5f. A non-numeric value throws here.
        ratingBar.setRating(Float.parseFloat(song.getAverageRating()));
        // A song without a category shows its artist in the same view.
        if (song.getCategory() != null) {
            categoryText.setText(song.getCategory());
        } else {
            categoryText.setText(song.getArtist());
        }
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The blank check trims the text, but sendReport sends it untrimmed, so "  bad
                // audio " goes out with its spaces.
                if (reportInput.getText().toString().trim().isEmpty()) {
                    Toast.makeText(ReportActivity.this, getResources().getString(R.string.enter_report), Toast.LENGTH_SHORT).show();
                } else {
                    if (AppConfig.isLogged) {
                        sendReport();
                    } else {
                        // Users who are not logged in never send a report; the request is handed
                        // to handleLogout instead.
                        musicHelper.handleLogout();
                    }
                }

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow acts as a back press. The event is still passed to super, whose
        // result is returned.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
