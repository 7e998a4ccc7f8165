/*
 * Lets the signed-in user change their name, email, phone and password and sends the change to the
 * server. onCreate applies the saved night mode and language, prepares the toolbar, tinted fields,
 * banner ad and progress dialog, and fills the fields from the shared AppConfig.currentUser. The
 * update button runs validateInput first and calls submitProfileUpdate only when it passes. That
 * method builds a "user_profile_update" request from the fields' current text and runs it as a
 * MessageStatusTask. On success saveProfile copies the edits into AppConfig.currentUser, and
 * AppConfig.isProfileUpdated is set so ProfileActivity redraws when it resumes.
 */
package com.calrivan.mp3player;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import com.calrivan.interfaces.ProgressCallback;
import com.calrivan.task.MessageStatusTask;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.MusicHelper;
import com.calrivan.utils.SessionManager;

import java.util.Locale;
import java.util.Objects;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ProfileEditActivity extends AppCompatActivity {
    Toolbar toolbar;
    ProgressDialog progressDialog;
    MusicHelper musicHelper;
    private EditText nameEdit,emailEdit,phoneEdit,passwordEdit,confirmPasswordEdit;
    SessionManager sessionManager;
    /**
     * Changes the resources' locale and saves the language and country in the ANDROID_ID-named
     * preferences file that getSavedLanguage reads.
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

    /**
     * Clears earlier errors, then checks the fields in order and stops at the first failure,
     * marking that field and focusing it. The password may be left empty as long as the
     * confirmation is empty too. For example, "abc " fails the trailing-space check, while "abc"
     * against "abd" fails the match check.
     */
    private Boolean validateInput() {
        nameEdit.setError(null);
        emailEdit.setError(null);
        confirmPasswordEdit.setError(null);

        if (nameEdit.getText().toString().trim().isEmpty()) {
            nameEdit.setError(getString(R.string.cannot_empty));
            nameEdit.requestFocus();
            return false;
        } else if (emailEdit.getText().toString().trim().isEmpty()) {
            emailEdit.setError(getString(R.string.email_empty));
            emailEdit.requestFocus();
            return false;
        } else if (passwordEdit.getText().toString().endsWith(" ")) {
            passwordEdit.setError(getString(R.string.pass_end_space));
            passwordEdit.requestFocus();
            return false;
        } else if (!passwordEdit.getText().toString().equals(confirmPasswordEdit.getText().toString())) {
            confirmPasswordEdit.setError(getString(R.string.pass_nomatch));
            confirmPasswordEdit.requestFocus();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Called only after the server confirms the update, so the shared user object never holds
     * values the server has refused. The password itself is not stored here.
     */
    private void saveProfile(){
        AppConfig.currentUser.setName(nameEdit.getText().toString());
        AppConfig.currentUser.setEmail(emailEdit.getText().toString());
        AppConfig.currentUser.setMobile(phoneEdit.getText().toString());
        // a new password was entered, so the stored session flag is cleared
        if(!passwordEdit.getText().toString().equals("")){
            // A non-empty password means a password change, and the remember flag in
            // SessionManager is turned off.
            sessionManager.setRemember(false);
        }
    }

    private void submitProfileUpdate() {
        if (musicHelper.isNetworkAvailable()) {
            MessageStatusTask task = new MessageStatusTask(new ProgressCallback() {
                @Override
                public void onStart() {
                    progressDialog.show();
                }

                @Override
                public void onResult(String result, String status, String message) {
                    progressDialog.dismiss();
                    // A result of "1" means the server answered; the status then picks success,
                    // unauthorized access ("-1") or a field-level error.
                    if (result.equals("1")) {
                        switch (status) {
                            case "1":
                                // saveProfile runs before the flag is set and the screen finishes,
                                // so ProfileActivity finds the new values when it resumes.
                                saveProfile();
                                AppConfig.isProfileUpdated = true;
                                finish();
                                Toast.makeText(ProfileEditActivity.this, message, Toast.LENGTH_SHORT).show();
                                break;
                            case "-1":
                                musicHelper.showAlert(getResources().getString(R.string.error_unauth_access), message);
                                break;
                            default:
                                // The server's message is matched as text; when it reports a
                                // duplicate email, the error is shown on the email field instead
                                // of in a toast.
                                if (message.contains("Email address already used")) {
                                    emailEdit.setError(message);
                                    emailEdit.requestFocus();
                                    break;
                                } else {
                                    Toast.makeText(ProfileEditActivity.this, message, Toast.LENGTH_SHORT).show();
                                }
                                break;
                        }
                    } else {
                        Toast.makeText(ProfileEditActivity.this, getResources().getString(R.string.err_server), Toast.LENGTH_SHORT).show();
                    }
                }
            }, musicHelper.buildApiRequest("user_profile_update",0, "", "", "", "", "", "", "", "", "", emailEdit.getText().toString(), passwordEdit.getText().toString(), nameEdit.getText().toString(), phoneEdit.getText().toString(), AppConfig.currentUser.getId(), "", null, "", ""));
            task.execute();
        } else {
            Toast.makeText(ProfileEditActivity.this, getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        }
    }

    private String getSavedLanguage() {
        SharedPreferences prefs = getSharedPreferences(Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID), MODE_PRIVATE);
        // Falls back to the device's default language when nothing has been saved.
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
        // For example, "hi" maps to "IN" and gives Locale("hi", "IN"); a code with no case returns
        // early, and the resources keep their current locale.
        setLocale(lang, country);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void populateFields(){
        nameEdit.setText(AppConfig.currentUser.getName());
        phoneEdit.setText(AppConfig.currentUser.getMobile());
        emailEdit.setText(AppConfig.currentUser.getEmail());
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
        // Must run before setContentView so the layout is inflated with strings in the chosen
        // language.
        applySavedLanguage();
        setContentView(R.layout.activity_profile_edit);
        sessionManager = new SessionManager(this);
        musicHelper = new MusicHelper(this);
        musicHelper.applyRtlLayout(getWindow());
        musicHelper.applyStatusBarColor(getWindow());
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        toolbar = findViewById(R.id.toolbar_proedit);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        AppCompatButton updateButton = findViewById(R.id.button_prof_update);
        nameEdit = findViewById(R.id.editText_profedit_name);
        emailEdit = findViewById(R.id.editText_profedit_email);
        phoneEdit = findViewById(R.id.editText_profedit_phone);
        passwordEdit = findViewById(R.id.editText_profedit_password);
        confirmPasswordEdit = findViewById(R.id.editText_profedit_cpassword);
        // Each of the five input fields gets the same colorPrimary underline tint.
        ViewCompat.setBackgroundTintList(nameEdit, ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
        ViewCompat.setBackgroundTintList(emailEdit, ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
        ViewCompat.setBackgroundTintList(phoneEdit, ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
        ViewCompat.setBackgroundTintList(passwordEdit, ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
        ViewCompat.setBackgroundTintList(confirmPasswordEdit, ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
        LinearLayout adViewContainer = findViewById(R.id.ll_adView);

        musicHelper.loadBannerAd(adViewContainer);

        // Reads AppConfig.currentUser directly; ProfileActivity opens this screen only after
        // checking that a user with a non-empty id exists.
        populateFields();

        updateButton.setBackground(musicHelper.createRoundedDrawable(getResources().getColor(R.color.colorPrimary)));
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No request is sent while validation fails; the field error that validateInput
                // set guides the user.
                if(validateInput()){
                    submitProfileUpdate();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The toolbar's up arrow behaves like the back button and returns to the previous
            // screen without saving.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
