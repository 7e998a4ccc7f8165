/*
 * Shows a screen that only sets up its theme, language, layout direction, status bar and a toolbar
 * with a back arrow. On create it picks day or night mode from the app setting, reapplies the
 * stored language, inflates the layout and then lets MusicHelper style the window. The language
 * helpers read and write a SharedPreferences file named by the device's ANDROID_ID, the same file
 * and keys that SuggestionActivity uses.
 */
package com.calrivan.mp3player;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.calrivan.utils.MusicHelper;

import java.util.Locale;
import java.util.Objects;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class StreamingExampleActivity extends AppCompatActivity {

    Toolbar toolbar;
    MusicHelper musicHelper;


    /**
     * Switches the Resources configuration to the given language and country, then stores both
     * codes so that the next loadLanguage call returns lang. apply() writes in the background, so
     * the values may not be on disk yet when this method returns.
     */
    private void saveLanguage(String lang, String country) {
        Locale locale = new Locale(lang, country);
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, displayMetrics);

        SharedPreferences preferences = getSharedPreferences(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("my_language", lang);
        editor.putString("my_country", country);
        editor.apply();
    }

    /**
     * Returns the stored language code, or the default locale's language when none has been saved
     * yet; the stored country is not read here.
     */
    private String loadLanguage() {
        SharedPreferences preferences = getSharedPreferences(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), Context.MODE_PRIVATE);
        return preferences.getString("my_language", Locale.getDefault().getLanguage());
    }

    /**
     * Maps the language code to a fixed country and reapplies it. For example, with no saved value
     * and a default locale of de, this calls saveLanguage("de", "DE"), which also writes de back
     * to the preferences. A code outside the twenty listed leaves the configuration and the stored
     * values unchanged.
     */
    private void applySavedLocale() {
        switch (loadLanguage()) {
        case "en":
            saveLanguage("en", "US");
            break;
        case "af":
            saveLanguage("af", "ZA");
            break;
        case "tr":
            saveLanguage("tr", "TR");
            break;
        case "az":
            saveLanguage("az", "AZ");
            break;
        case "ru":
            saveLanguage("ru", "RU");
            break;
        case "uk":
            saveLanguage("uk", "UA");
            break;
        case "de":
            saveLanguage("de", "DE");
            break;
        case "ar":
            saveLanguage("ar", "SA");
            break;
        case "fr":
            saveLanguage("fr", "FR");
            break;
        case "es":
            saveLanguage("es", "ES");
            break;
        // Java's Locale reports Indonesian as in, so that is the code matched here.
        case "in":
            saveLanguage("in", "ID");
            break;
        case "vi":
            saveLanguage("vi", "VN");
            break;
        case "ko":
            saveLanguage("ko", "KR");
            break;
        case "it":
            saveLanguage("it", "IT");
            break;
        case "pt":
            saveLanguage("pt", "PT");
            break;
        case "nl":
            saveLanguage("nl", "NL");
            break;
        case "ja":
            saveLanguage("ja", "JP");
            break;
        case "fa":
            saveLanguage("fa", "IR");
            break;
        case "zh":
            saveLanguage("zh", "CN");
            break;
        case "hi":
            saveLanguage("hi", "IN");
            break;

        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before the activity uses it, so layouts inflated here get
        // Calligraphy's font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The night mode and the locale step must come before
        // setContentView so the layout inflates with both.
        if (MyApplication.getInstance().isDarkMode()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        applySavedLocale();
        setContentView(R.layout.activity_aaa);

        musicHelper = new MusicHelper(StreamingExampleActivity.this);
        musicHelper.applyRtlLayout(getWindow());
        musicHelper.applyStatusBarColor(getWindow());

        toolbar = findViewById(R.id.toolbar_setting);
        toolbar.setTitle("Youtube İndirme");
        setSupportActionBar(toolbar);
        // requireNonNull fails at once if setSupportActionBar did not install an action bar; the
        // up arrow it enables is handled in onOptionsItemSelected.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow arrives as android.R.id.home; it acts like the back button and is consumed
        // by returning true.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
