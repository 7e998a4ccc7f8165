/*
 * Shows the login form, validates the entered email and password, and sends a user_login request
 * through LoginTask. A successful login stores the user in AppConfig, updates the session's
 * remember and auto-login settings, then either just finishes or opens MainActivity, depending on
 * the "from" extra. onCreate applies the theme and saved language before inflating the layout, and
 * prefills remembered credentials. The skip, sign-up and forgot-password controls move to other
 * screens without logging in.
 */
package com.calrivan.mp3player;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import cn.refactor.library.SmoothCheckBox;

import com.calrivan.interfaces.ShareCallback;
import com.calrivan.item.SongEntry;
import com.calrivan.task.LoginTask;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.MusicHelper;
import com.calrivan.utils.SessionManager;

import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LoginActivity extends AppCompatActivity {

    MusicHelper networkHelper;
    Button loginButton, skipButton;
    EditText emailField, passwordField;
    TextView signupText, forgotPasswordText;
    ProgressDialog progressDialog;
    SessionManager session;
    LinearLayout rememberLayout;
    SmoothCheckBox rememberCheckBox;
    /**
     * Holds the "from" extra; "app" means the activity only finishes after login instead of
     * starting MainActivity. It is null when the extra is absent, which the "app".equals(...)
     * check handles.
     */
    private String sourceScreen = "";

    /**
     * Same locale update as the link screen: it changes the shared Resources configuration and
     * persists lang and country in the ANDROID_ID-named preferences file.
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
     * A loose format check: "a@b" passes, while "a b@c" (contains a space) and "ab.com" (no @)
     * fail.
     */
    private boolean isValidEmail(String email) {
        return email.contains("@") && !email.contains(" ");
    }
    /**
     * True for any string with at least one character.
     */
    private boolean isNonEmpty(String value) {
        return value.length() > 0;
    }
    /**
     * The checks run password first, then email, and each failure overwrites focusView, so when
     * both fields fail the focus ends on the email field.
     */
    private void attemptLogin() {

        // Reset errors.
        emailField.setError(null);
        passwordField.setError(null);

        // Store values at the time of the login attempt.
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(password) == false && !isNonEmpty(password)) {
            passwordField.setError(LoginActivity.this.getString(R.string.error_password_sort));
            focusView = passwordField;
            cancel = true;
        }
        // A trailing space is rejected; for example "secret " fails, while " secret" passes this
        // check.
        if (passwordField.getText().toString().endsWith(" ")) {
            passwordField.setError(LoginActivity.this.getString(R.string.pass_end_space));
            focusView = passwordField;
            cancel = true;
        }
        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            // The else-if keeps the email field to a single error: empty input reports
            // cannot_empty and never reaches the format check.
            emailField.setError(getString(R.string.cannot_empty));
            focusView = emailField;
            cancel = true;
        } else if (!isValidEmail(email)) {
            emailField.setError(getString(R.string.error_invalid_email));
            focusView = emailField;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.

            sendLoginRequest();
        }
    }
    /**
     * The request reads the field text again rather than the values validated in attemptLogin;
     * both come from the same fields at the moment of the click. The progress dialog opens in
     * onStart and is dismissed first thing in onResult, whatever the outcome.
     */
    private void sendLoginRequest() {
        if (networkHelper.isNetworkAvailable()) {
            new LoginTask(new ShareCallback() {
                @Override
                public void onStart() {
                    progressDialog.show();
                }

                @Override
                public void onResult(String result, String successCode, String message, String userId, String userName) {
                    progressDialog.dismiss();
                    if (result.equals("1")) {

                        if (successCode.equals("1")) {
                            // The user entry takes the email as typed in the form, with an empty
                            // fourth field.
                            AppConfig.currentUser = new SongEntry(userId, userName, emailField.getText().toString(), "");
                            // The password is stored only when "remember me" is checked. Otherwise
                            // the remember flag and the stored password are cleared, but auto-login
                            // is still switched on below.
                            if (rememberCheckBox.isChecked()) {
                                session.setLoginDetails(AppConfig.currentUser, rememberCheckBox.isChecked(), passwordField.getText().toString());
                            } else {
                                session.setRemember(false);
                            }
                            session.setAutoLogin(true);
                            AppConfig.isLogged = true;
                            Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                            // When the caller passed "app", finish() simply returns to it.
                            // Otherwise CLEAR_TOP together with SINGLE_TOP brings an existing
                            // MainActivity to the front with the new intent instead of creating a
                            // second instance.
                            if (!"app".equals(sourceScreen)) {
                                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                            }
                            finish();
                        } else {
                            // Rejected credentials show the server's message and leave the form
                            // open for another try.
                            Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // When result is not "1", the server's message is ignored and a generic
                        // error is shown.
                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.err_server), Toast.LENGTH_SHORT).show();
                    }
                }

            }, networkHelper.buildApiRequest("user_login", 0, "", "", "", "", "", "", "", "", "", emailField.getText().toString(), passwordField.getText().toString(), "", "", "", "", null, "", "")).execute();
        } else {
            // Offline, only a toast is shown and the progress dialog never opens.
            Toast.makeText(this, getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Leaves without logging in; AppConfig.isLogged and the session are not touched.
     */
    private void openMainScreen(){
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Falls back to the device's default language when none has been saved.
     */
    private String getSavedLanguage() {
        SharedPreferences pref = getSharedPreferences(Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID), MODE_PRIVATE);
        String lang = pref.getString("my_language", Locale.getDefault().getLanguage());
        return lang;
    }

    /**
     * Maps the saved language code to a fixed country, so "pt" becomes applyLocale("pt", "PT").
     * Unlisted codes leave the configuration and preferences unchanged.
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
     * Wrapping the base context with CalligraphyContextWrapper lets the Calligraphy library apply
     * its fonts to views this activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme and language are both set before setContentView so the login layout inflates with
        // them.
        if (MyApplication.getInstance().isDarkMode()){
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        applySavedLanguage();

        setContentView(R.layout.activity_login);

        // getStringExtra returns null when the launching intent has no "from" extra.
        sourceScreen = getIntent().getStringExtra("from");
        session = new SessionManager(this);
        networkHelper = new MusicHelper(this);

        networkHelper.applyRtlLayout(this.getWindow());
        networkHelper.applyStatusBarColor(this.getWindow());

        // The dialog cannot be cancelled, so it stays up until onResult dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);

        rememberLayout = findViewById(R.id.ll_checkbox);
        rememberCheckBox = findViewById(R.id.cb_rememberme);

        emailField = findViewById(R.id.et_login_email);
        passwordField = findViewById(R.id.et_login_password);
        loginButton = findViewById(R.id.button_login);
        skipButton = findViewById(R.id.button_skip);
        signupText = findViewById(R.id.tv_login_signup);
        forgotPasswordText = findViewById(R.id.tv_forgotpass);
        loginButton.setBackground(networkHelper.createRoundedDrawable(getResources().getColor(R.color.colorPrimary)));
        skipButton.setBackground(networkHelper.createRoundedDrawable(-1));
        skipButton.setTextColor(getResources().getColor(R.color.colorPrimary));

        TextView tv = findViewById(R.id.tv);
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        forgotPasswordText.setTypeface(forgotPasswordText.getTypeface(), Typeface.BOLD);
        signupText.setTypeface(signupText.getTypeface(), Typeface.BOLD);
        loginButton.setTypeface(loginButton.getTypeface(), Typeface.BOLD);
        skipButton.setTypeface(skipButton.getTypeface(), Typeface.BOLD);

        // Prefilling also checks the box, so a new successful login keeps storing the password.
        if (session.isRemember()){
            emailField.setText(session.getEmail());
            passwordField.setText(session.getPassword());
            rememberCheckBox.setChecked(true);
        }

        // Tapping anywhere on the row toggles the checkbox, not only the box itself.
        rememberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rememberCheckBox.setChecked(!rememberCheckBox.isChecked());
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openMainScreen();
            }
        });

        signupText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                // CLEAR_TOP removes activities above an existing RegisterActivity in the task
                // before showing it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        forgotPasswordText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                startActivity(intent);
            }
        });

        // Login runs only through attemptLogin, so validation always comes before the request.
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                attemptLogin();
            }
        });

    }
}
