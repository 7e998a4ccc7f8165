/*
 * Runs once per process before any screen. It stores itself for getInstance, opens the
 * app_settings preferences and initialises Fresco and Calligraphy. The saved dark_mode flag is
 * applied at startup and again by setNightMode, which use the same key and mode mapping.
 */
package com.calrivan.mp3player;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

import com.facebook.drawee.backends.pipeline.Fresco;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * The application: sets up the image and font libraries once and keeps the dark-mode setting.
 */
public class MyApplication extends Application {

    private static MyApplication instance;
    private SharedPreferences prefs;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Must be set before isDarkMode runs at the end of onCreate, or that call throws a
        // NullPointerException.
        prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
        Fresco.initialize(this);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().build());
        AppCompatDelegate.setDefaultNightMode(isDarkMode() ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }

    public boolean isDarkMode() {
        return prefs.getBoolean("dark_mode", false);
    }

    /**
     * Keeps the setting and applies it to the app's screens.
     */
    public void setNightMode(boolean dark) {
        // apply writes to disk in the background but updates the in-memory value at once, so an
        // immediate isDarkMode call already sees the new setting.
        prefs.edit().putBoolean("dark_mode", dark).apply();
        AppCompatDelegate.setDefaultNightMode(dark ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }
}
