/*
 * Shows the signed-in user's name, email and phone, and links to the edit screen. On creation it
 * applies the saved night mode and language, builds the toolbar, progress dialog and banner ad,
 * then either shows a not-logged-in message or fetches the profile through a UserProfileTask whose
 * callback drives the dialog and the views. The displayed values are read from the shared
 * AppConfig.currentUser. ProfileEditActivity sets AppConfig.isProfileUpdated after a successful
 * save, and onResume here consumes that flag to redraw the views without a new request.
 */
package com.calrivan.mp3player;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.calrivan.interfaces.ProgressCallback;
import com.calrivan.task.UserProfileTask;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.MusicHelper;

import java.util.Locale;
import java.util.Objects;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ProfileActivity extends AppCompatActivity {
    MusicHelper musicHelper;
    Toolbar toolbar;
    ProgressDialog progressDialog;
    TextView nameText,emailText,mobileText,notLoggedText;
    LinearLayout phoneLayout;
    View phoneDivider;

    /**
     * Changes the app resources' locale in place, then stores the language and country in a
     * preferences file named after the device's ANDROID_ID, the same file getSavedLanguage reads.
     */
    private void setLocale(String lang, String country) {
        Locale locale = new Locale(lang, country);
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        conf.locale = locale;
        resources.updateConfiguration(conf, dm);
        SharedPreferences.Editor prefEditor = getSharedPreferences(Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID), MODE_PRIVATE).edit();
        prefEditor.putString("my_language", lang);
        prefEditor.putString("my_country", country);
        prefEditor.apply();
    }

    private void loadProfile(){
        // With no network, no task is started and a toast is shown; the views keep their layout
        // defaults.
        if (musicHelper.isNetworkAvailable()) {
            UserProfileTask task = new UserProfileTask(new ProgressCallback() {
                @Override
                public void onStart() {
                    progressDialog.show();
                }
                @Override
                public void onResult(String result, String status, String message) {
                    progressDialog.dismiss();
                    // A result of "1" means the server answered; the status then says whether the
                    // user is still valid.
                    if(result.equals("1")){
                        if(status.equals("1")){
                            updateProfileViews();
                        }else {
                            // Any status other than "1" is treated as an invalid user and the
                            // session is logged out through MusicHelper.
                            setNotLoggedMessage(false,getString(R.string.invalid_user));
                            musicHelper.logout(ProfileActivity.this);
                        }
                    }else{
                        Toast.makeText(ProfileActivity.this, getResources().getString(R.string.err_server), Toast.LENGTH_SHORT).show();
                    }
                }
            }, musicHelper.buildApiRequest("user_profile",0,"","","","","","","","","","","","","",AppConfig.currentUser.getId(),"",null,"",""));
            task.execute();
        }else {
            Toast.makeText(ProfileActivity.this, getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        }
    }

    private String getSavedLanguage() {
        SharedPreferences prefs = getSharedPreferences(Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID), MODE_PRIVATE);
        // Without a saved value, the device's default language is used, so a first launch follows
        // the system setting.
        return prefs.getString("my_language", Locale.getDefault().getLanguage());
    }

    // maps the saved language code to its country; unknown codes leave the locale unchanged
    private void applySavedLanguage() {
        String lang = getSavedLanguage();
        String country;
        switch (lang) {
            case "tr": country = "TR"; break;
            case "en": country = "US"; break;
            case "az": country = "AZ"; break;
            case "fr": country = "FR"; break;
            case "es": country = "ES"; break;
            case "de": country = "DE"; break;
            case "it": country = "IT"; break;
            case "pt": country = "PT"; break;
            case "nl": country = "NL"; break;
            case "ru": country = "RU"; break;
            case "uk": country = "UA"; break;
            case "ar": country = "SA"; break;
            case "fa": country = "IR"; break;
            case "zh": country = "CN"; break;
            case "ja": country = "JP"; break;
            case "ko": country = "KR"; break;
            case "in": country = "ID"; break;
            case "vi": country = "VN"; break;
            case "hi": country = "IN"; break;
            case "af": country = "ZA"; break;
            default: return;
        }
        // For example, a saved "uk" maps to "UA" and becomes Locale("uk", "UA"); "sv" matches no
        // case and returns before any change.
        setLocale(lang, country);
    }

    public void setNotLoggedMessage(Boolean show,String message){
        // Text is replaced only when showing; hiding keeps the previous text.
        if(show){
            notLoggedText.setText(message);
        }
        notLoggedText.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void updateProfileViews(){
        nameText.setText(AppConfig.currentUser.getName());
        mobileText.setText(AppConfig.currentUser.getMobile());
        emailText.setText(AppConfig.currentUser.getEmail());
        // The phone row and its divider are only ever made visible here, never hidden, so a blank
        // number leaves them as the layout defines them.
        if(!AppConfig.currentUser.getMobile().trim().isEmpty()){
            phoneLayout.setVisibility(View.VISIBLE);
            phoneDivider.setVisibility(View.VISIBLE);
        }
        notLoggedText.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Night mode is set before the layout is inflated so it picks up the matching theme.
        if(MyApplication.getInstance().isDarkMode()){
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }else{
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        // The locale must be set before setContentView so the inflated layout picks up strings in
        // the chosen language.
        applySavedLanguage();
        setContentView(R.layout.activity_profile);
        musicHelper = new MusicHelper(this);
        musicHelper.applyRtlLayout(getWindow());
        musicHelper.applyStatusBarColor(getWindow());
        toolbar = findViewById(R.id.toolbar_pro);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);

        nameText = findViewById(R.id.tv_prof_fname);
        emailText = findViewById(R.id.tv_prof_email);
        mobileText = findViewById(R.id.tv_prof_mobile);
        notLoggedText = findViewById(R.id.textView_notlog);
        phoneLayout = findViewById(R.id.ll_prof_phone);
        phoneDivider = findViewById(R.id.view_prof_phone);
        LinearLayout adViewContainer = findViewById(R.id.ll_adView);

        musicHelper.loadBannerAd(adViewContainer);

        // A missing user or an empty id counts as not logged in, and no request is sent.
        if(AppConfig.currentUser == null || AppConfig.currentUser.getId().equals("")){
            setNotLoggedMessage(true,getString(R.string.not_log));
        }else {
            loadProfile();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        // The edit item is shown only when a user with a non-empty id exists, matching the check
        // in onCreate.
        if(AppConfig.currentUser == null || AppConfig.currentUser.getId().equals("")){
            menu.findItem(R.id.item_profile_edit).setVisible(false);
        }else {
            menu.findItem(R.id.item_profile_edit).setVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.item_profile_edit:
                // The login state is checked again on selection, so a stale menu still cannot open
                // the edit screen without a user.
                if(AppConfig.currentUser == null || AppConfig.currentUser.getId().equals("")){
                    Toast.makeText(ProfileActivity.this, getResources().getString(R.string.not_log), Toast.LENGTH_SHORT).show();
                }else {
                    startActivity(new Intent(ProfileActivity.this,ProfileEditActivity.class));
                }
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // The flag is cleared before redrawing so later resumes don't redraw again; the values
        // come from AppConfig.currentUser, which the edit screen has already updated.
        if(AppConfig.isProfileUpdated){
            AppConfig.isProfileUpdated = false;
            updateProfileViews();
        }
        super.onResume();
    }
}
