/*
 * Shows a donation screen whose only button hands R.string.donation_url to whichever app handles
 * ACTION_VIEW. onCreate sets night mode from MyApplication and applies the saved locale before
 * inflating the layout, so both are in effect when the views are built. A MusicHelper then sets
 * RTL layout and the status bar colour on the window and supplies the button's rounded background.
 * The toolbar's up arrow goes through onBackPressed.
 */
package com.calrivan.mp3player;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.calrivan.utils.MusicHelper;

import java.util.Locale;
import java.util.Objects;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The donation screen: one button that opens the donation page (R.string.donation_url) in the
 * browser. Nothing is bought inside the app.
 */
public class PayActivity extends AppCompatActivity {

    Toolbar toolbar;
    Button donateButton;
    MusicHelper musicHelper;

    /**
     * Applies the language and country that the other screens saved in the preferences file named
     * by ANDROID_ID. With nothing saved, the device locale stays.
     */
    private void applySavedLocale() {
        SharedPreferences preferences = getSharedPreferences(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), MODE_PRIVATE);
        String lang = preferences.getString("my_language", "");
        String country = preferences.getString("my_country", "");
        // Only an empty language means nothing was saved. An empty country still works and gives a
        // language-only locale, for example new Locale("fr", "").
        if (lang.isEmpty()) {
            return;
        }
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = new Locale(lang, country);
        // This changes this activity's resources, so it has to run before setContentView in
        // onCreate for the inflated strings to use the new language.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to every view inflated
        // through this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The night mode is set before setContentView so that the layout is inflated with the
        // matching day or night theme.
        if (MyApplication.getInstance().isDarkMode()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        applySavedLocale();
        setContentView(R.layout.activity_pay);

        musicHelper = new MusicHelper(PayActivity.this);
        musicHelper.applyRtlLayout(getWindow());
        musicHelper.applyStatusBarColor(getWindow());

        toolbar = findViewById(R.id.toolbar_pay);
        toolbar.setTitle(getString(R.string.donate));
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so the action bar is present here.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        donateButton = findViewById(R.id.button_pay_donate);
        donateButton.setBackground(musicHelper.createRoundedDrawable(getResources().getColor(R.color.colorPrimary)));
        donateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.donation_url))));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
