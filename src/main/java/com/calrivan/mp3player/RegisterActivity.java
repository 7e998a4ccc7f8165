/*
 * Lets a new user create an account: the screen applies the saved night mode and language, checks
 * the form locally, then sends the fields to the server and acts on the reply. A tap on the
 * register button runs validateInputs, which stops at the first bad field and marks it. Only when
 * every check passes does register() build a "user_register" request from the current field text
 * and run it as a ResultStatusTask. The task's callback shows a progress dialog while it runs; on
 * success it opens LoginActivity and closes this screen. The language is kept in a preferences
 * file named after the device's ANDROID_ID, the same file ReportActivity reads.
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
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.calrivan.interfaces.ProgressCallback;
import com.calrivan.task.ResultStatusTask;
import com.calrivan.utils.MusicHelper;
import com.calrivan.utils.SessionManager;

import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RegisterActivity extends AppCompatActivity {
    Button registerButton;
    EditText nameInput, emailInput, passwordInput, phoneInput , confirmPasswordInput;
    TextView signInText;
    MusicHelper musicHelper;
    SessionManager sessionManager;
    /**
     * Made non-cancelable in onCreate, so a back press cannot dismiss it while a request runs;
     * onStart shows it and onResult dismisses it before doing anything else.
     */
    ProgressDialog progressDialog;

    /**
     * Points this activity's resources at lang_country and saves both parts, so getSavedLanguage
     * returns lang on the next launch.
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
        // Each key goes through its own editor and is applied asynchronously; my_country is
        // written here but not read anywhere in this class.
        prefs.edit().putString("my_language", lang).apply();
        prefs.edit().putString("my_country", country).apply();
    }

    private boolean isValidEmail(String email) {
        return email.contains("@") && !email.contains(" ");
    }

    /**
     * Checks the fields top to bottom and returns at the first failure, putting an error message
     * and focus on that field; it returns true only when every check passes. Name, email and phone
     * are trimmed for their empty checks, the passwords are not.
     */
    private Boolean validateInputs() {
        if (nameInput.getText().toString().trim().isEmpty()) {
            nameInput.setError(getResources().getString(R.string.enter_name));
            nameInput.requestFocus();
            return false;
        }
        if (emailInput.getText().toString().trim().isEmpty()) {
            emailInput.setError(getResources().getString(R.string.enter_email));
            emailInput.requestFocus();
            return false;
        }

        if (!isValidEmail(emailInput.getText().toString())) {
            emailInput.setError(getString(R.string.error_invalid_email));
            emailInput.requestFocus();
            return false;
        }
        if (passwordInput.getText().toString().isEmpty()) {
            passwordInput.setError(getResources().getString(R.string.enter_password));
            passwordInput.requestFocus();
            return false;
        } else if (passwordInput.getText().toString().endsWith(" ")) {
            passwordInput.setError(getResources().getString(R.string.pass_end_space));
            passwordInput.requestFocus();
            return false;
        }
        if (confirmPasswordInput.getText().toString().isEmpty()) {
            confirmPasswordInput.setError(getResources().getString(R.string.enter_cpassword));
            confirmPasswordInput.requestFocus();
            return false;
        } else if (!passwordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
            confirmPasswordInput.setError(getResources().getString(R.string.pass_nomatch));
            confirmPasswordInput.requestFocus();
            return false;
        }
        if (phoneInput.getText().toString().trim().isEmpty()) {
            phoneInput.setError(getResources().getString(R.string.enter_phone));
            phoneInput.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Reads all four fields at the moment it is called, so the request carries the text as it was
     * at the tap. Without a network connection it only shows a toast and starts no task.
     */
    private void register() {
        if (musicHelper.isNetworkAvailable()) {
            new ResultStatusTask(new ProgressCallback() {
                @Override
                public void onStart() {
                    progressDialog.show();
                }

                @Override
                public void onResult(String resultCode, String status, String resultMessage) {
                    progressDialog.dismiss();
                    Toast toast;
                    // Any resultCode other than "1" gets the generic server error, whatever
                    // status holds.
                    if (resultCode.equals("1")) {
                        // Status "1" means the account was created: the server message is toasted,
                        // LoginActivity is started with CLEAR_TOP so any activities above an
                        // existing LoginActivity in the task are removed, and this screen
                        // finishes.
                        switch (status) {
                            case "1":
                                toast = Toast.makeText(RegisterActivity.this, resultMessage, Toast.LENGTH_SHORT);
                                toast.show();
                                Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("from", "");
                                startActivity(intent);
                                finish();
                                break;
                            // Status "-1" shows an alert titled with the unauthorized-access
                            // string, with the server message as its body.
                            case "-1":
                                musicHelper.showAlert(getResources().getString(R.string.error_unauth_access), resultMessage);
                                break;
                            default:
                                // Matches on substrings of the server message to put it on the
                                // email field; "Email already exists", for example, lands there.
                                // Any other message is only toasted.
                                if (resultMessage.contains("already") || resultMessage.contains("Invalid email format")) {
                                    emailInput.setError(resultMessage);
                                    emailInput.requestFocus();
                                } else {
                                    Toast.makeText(RegisterActivity.this, resultMessage, Toast.LENGTH_SHORT).show();
                                }
                                break;
                        }
                    } else {
                        toast = Toast.makeText(RegisterActivity.this, getResources().getString(R.string.err_server), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }, musicHelper.buildApiRequest("user_register", 0, "", "", "", "", "", "", "", "", "", emailInput.getText().toString(), passwordInput.getText().toString(), nameInput.getText().toString(), phoneInput.getText().toString(), "", "", null, "", ""))
                    .execute();
        } else {
            Toast.makeText(RegisterActivity.this, getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Falls back to the device's current language when nothing is stored yet, so a first launch on
     * a French device yields "fr" and loadSavedLocale sets fr_FR.
     */
    private String getSavedLanguage() {
        SharedPreferences prefs = getSharedPreferences(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), MODE_PRIVATE);
        return prefs.getString("my_language", Locale.getDefault().getLanguage());
    }

    private void loadSavedLocale() {
        String lang = getSavedLanguage();
        String country;
        // Maps each supported language to one fixed country. A language not listed here, such as
        // "sv", returns early and leaves the resources unchanged.
        switch (lang) {
            case "en":
                lang = "en";
                country = "US";
                break;
            case "es":
                lang = "es";
                country = "ES";
                break;
            case "af":
                lang = "af";
                country = "ZA";
                break;
            case "fr":
                lang = "fr";
                country = "FR";
                break;
            case "tr":
                lang = "tr";
                country = "TR";
                break;
            case "zh":
                lang = "zh";
                country = "CN";
                break;
            case "vi":
                lang = "vi";
                country = "VN";
                break;
            case "uk":
                lang = "uk";
                country = "UA";
                break;
            case "ar":
                lang = "ar";
                country = "SA";
                break;
            case "in":
                lang = "in";
                country = "ID";
                break;
            case "ko":
                lang = "ko";
                country = "KR";
                break;
            case "ja":
                lang = "ja";
                country = "JP";
                break;
            case "hi":
                lang = "hi";
                country = "IN";
                break;
            case "ru":
                lang = "ru";
                country = "RU";
                break;
            case "fa":
                lang = "fa";
                country = "IR";
                break;
            case "pt":
                lang = "pt";
                country = "PT";
                break;
            case "de":
                lang = "de";
                country = "DE";
                break;
            case "it":
                lang = "it";
                country = "IT";
                break;
            case "az":
                lang = "az";
                country = "AZ";
                break;
            case "nl":
                lang = "nl";
                country = "NL";
                break;
            default:
                return;
        }
        // Saves again the language that was just read, along with its country.
        applyLocale(lang, country);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font handling applies to this activity's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Night mode and the locale are set before setContentView, so the inflated layout and the
        // strings read below use them.
        if (MyApplication.getInstance().isDarkMode()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        loadSavedLocale();
        setContentView(R.layout.activity_register);
        sessionManager = new SessionManager(RegisterActivity.this);
        musicHelper = new MusicHelper(RegisterActivity.this);
        musicHelper.applyStatusBarColor(getWindow());
        musicHelper.applyRtlLayout(getWindow());
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.registering));
        progressDialog.setCancelable(false);
        signInText = findViewById(R.id.tv_regis_signin);
        registerButton = findViewById(R.id.button_register);
        nameInput = findViewById(R.id.et_regis_name);
        emailInput = findViewById(R.id.et_regis_email);
        passwordInput = findViewById(R.id.et_regis_password);
        confirmPasswordInput = findViewById(R.id.et_regis_cpassword);
        phoneInput = findViewById(R.id.et_regis_phone);
        // Gives the button a rounded background filled with colorPrimary.
        registerButton.setBackground(musicHelper.createRoundedDrawable(getResources().getColor(R.color.colorPrimary)));
        TextView register = findViewById(R.id.tv);
        register.setTypeface(register.getTypeface(), Typeface.BOLD);
        signInText.setTypeface(signInText.getTypeface(), Typeface.BOLD);
        registerButton.setTypeface(registerButton.getTypeface(), Typeface.BOLD);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing is sent unless every field passes validation.
                if (validateInputs()) {
                    register();

                }


            }
        });
        signInText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing this screen returns to whatever started it; no new sign-in screen is
                // opened.
                finish();
            }
        });
    }
}
