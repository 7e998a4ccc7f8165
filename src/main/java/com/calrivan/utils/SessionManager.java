package com.calrivan.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import com.calrivan.item.SongEntry;
import com.calrivan.mp3player.R;

/**
 * The state kept between runs in SharedPreferences: the first open, the login details and
 * switches, the notification setting and the sleep timer.
 */
public class SessionManager {

    private static final String PREF_NAME = "session";
    private static final String KEY_FIRST_OPEN = "first_open";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_REMEMBER = "remember";
    private static final String KEY_AUTO_LOGIN = "auto_login";
    private static final String KEY_NOTIFICATION = "notification";
    private static final String KEY_SLEEP_ON = "sleep_on";
    private static final String KEY_SLEEP_TIME = "sleep_time";
    private static final String KEY_SLEEP_ID = "sleep_id";

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private int themeColor;

    public SessionManager(Context context) {
        this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.editor = prefs.edit();
        this.themeColor = ContextCompat.getColor(context, R.color.colorPrimary);
    }

    /**
     * Turns off a sleep timer whose end has already passed (the app was not running when it
     * fired).
     */
    public void init() {
        if (isSleepTimerOn() && getSleepTime() <= System.currentTimeMillis()) {
            setSleepTimer(false, 0, 0);
        }
    }

    public boolean isFirstOpen() {
        return prefs.getBoolean(KEY_FIRST_OPEN, true);
    }

    /**
     * Splash calls this with false when the first open is done.
     */
    public void updateSession(boolean firstOpen) {
        editor.putBoolean(KEY_FIRST_OPEN, firstOpen);
        editor.apply();
    }

    /**
     * Keeps the user's email and the password for the next start's auto-login.
     */
    public void setLoginDetails(SongEntry user, boolean remember, String password) {
        editor.putString(KEY_USER_ID, user.getId());
        editor.putString(KEY_USER_NAME, user.getName());
        editor.putString(KEY_EMAIL, user.getEmail());
        editor.putString(KEY_PASSWORD, password);
        editor.putBoolean(KEY_REMEMBER, remember);
        editor.apply();
    }

    public String getEmail() {
        return prefs.getString(KEY_EMAIL, "");
    }

    public String getPassword() {
        return prefs.getString(KEY_PASSWORD, "");
    }

    /**
     * A login that is not remembered keeps no password, so the next start's auto-login cannot log
     * in an earlier user.
     */
    public void setRemember(boolean remember) {
        editor.putBoolean(KEY_REMEMBER, remember);
        if (!remember) {
            editor.remove(KEY_PASSWORD);
        }
        editor.apply();
    }

    public boolean isRemember() {
        return prefs.getBoolean(KEY_REMEMBER, false);
    }

    public void setAutoLogin(boolean autoLogin) {
        editor.putBoolean(KEY_AUTO_LOGIN, autoLogin);
        editor.apply();
    }

    public boolean isAutoLogin() {
        return prefs.getBoolean(KEY_AUTO_LOGIN, false);
    }

    public boolean isNotificationEnabled() {
        return prefs.getBoolean(KEY_NOTIFICATION, true);
    }

    public void setNotificationEnabled(boolean enabled) {
        editor.putBoolean(KEY_NOTIFICATION, enabled);
        editor.apply();
    }

    /**
     * The colour the player's sliders take.
     */
    public int getThemeColor() {
        return themeColor;
    }

    /**
     * endMillis is the wall-clock time (System.currentTimeMillis) the timer ends at; alarmId is
     * the request code of its alarm.
     */
    public void setSleepTimer(boolean on, long endMillis, int alarmId) {
        editor.putBoolean(KEY_SLEEP_ON, on);
        editor.putLong(KEY_SLEEP_TIME, endMillis);
        editor.putInt(KEY_SLEEP_ID, alarmId);
        editor.apply();
    }

    public boolean isSleepTimerOn() {
        return prefs.getBoolean(KEY_SLEEP_ON, false);
    }

    public long getSleepTime() {
        return prefs.getLong(KEY_SLEEP_TIME, 0);
    }

    public int getSleepTimerId() {
        return prefs.getInt(KEY_SLEEP_ID, 0);
    }
}
