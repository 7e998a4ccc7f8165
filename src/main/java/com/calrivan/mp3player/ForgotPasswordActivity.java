/*
 * Runs a screen that asks the server to reset a password for an entered email address. onCreate
 * picks the night mode from the app-wide setting and applies the saved language before inflating
 * the layout, then wires the send button. A click checks connectivity and a non-blank email, then
 * sendPasswordRequest builds the API request through MusicHelper and runs it on StatusTask,
 * showing the progress dialog while it runs and a toast afterwards. The language choice lives in a
 * SharedPreferences file named after the device's ANDROID_ID, written by saveLocale and read by
 * getSavedLanguage.
 */
package com.calrivan.mp3player;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.calrivan.interfaces.ProgressCallback;
import com.calrivan.task.StatusTask;
import com.calrivan.utils.MusicHelper;
import com.calrivan.utils.SessionManager;

import java.util.Locale;
import java.util.Objects;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ForgotPasswordActivity extends AppCompatActivity {

    MusicHelper musicHelper;
    ProgressDialog progressDialog;
    SessionManager sessionManager;
    Toolbar toolbar;

    EditText emailField;
    Button sendButton;

    /**
     * Changes the resources configuration in place, so string lookups and layouts inflated
     * afterwards use the new locale, then persists both codes asynchronously via apply().
     */
    private void saveLocale(String language, String country){
        Locale locale = new Locale(language, country);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        Configuration configuration = getResources().getConfiguration();
        configuration.locale = locale;
        getResources().updateConfiguration(configuration, displayMetrics);

        // The preference file name comes from the device's ANDROID_ID; getSavedLanguage must use
        // the same name to read these values back.
        SharedPreferences sharedPreferences = getSharedPreferences(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("my_language", language);
        editor.putString("my_country", country);
        editor.apply();
    }

    /**
     * The email is read from the field at the moment of the call, so edits made after the request
     * starts have no effect on it.
     */
    private void sendPasswordRequest() {
        StatusTask statusTask = new StatusTask(new ProgressCallback() {
            @Override
            public void onStart() {
                progressDialog.show();
            }

            @Override
            public void onResult(String result, String status, String message) {
                // The dialog is dismissed first on every outcome, so it never stays up behind the
                // toast.
                progressDialog.dismiss();
                Context context;
                // A result of "1" shows the server's own message; any other result replaces it
                // with the generic server-error string.
                if (result.equals("1")) {
                    context = ForgotPasswordActivity.this;
                } else {
                    context = ForgotPasswordActivity.this;
                    message = getResources().getString(R.string.err_server);
                }
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        }, musicHelper.buildApiRequest("forgot_pass", 0, "", "", "", "", "", "", "", "", "", emailField
                .getText().toString(), "", "", "", "", "", null, "", ""));
        // The request is fully built in the constructor, so execute needs no arguments.
        statusTask.execute(new String[0]);
    }

    /**
     * With nothing saved yet, this returns the device's current language, so the first launch
     * follows the system setting.
     */
    private String getSavedLanguage() {
        SharedPreferences sharedPreferences = getSharedPreferences(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), MODE_PRIVATE);
        return sharedPreferences.getString("my_language", Locale.getDefault().getLanguage());
    }

    /**
     * Pairs each supported language with one fixed country. For example, a saved "pt" becomes
     * pt/PT and is applied and re-saved; an unlisted code such as "sv" leaves the locale and
     * preferences unchanged.
     */
    private void applySavedLocale(){
        String language = getSavedLanguage();
        String country = "";

        switch (language) {
            case "en": country = "US"; break;   // English
            case "es": country = "ES"; break;   // Spanish
            case "fr": country = "FR"; break;   // French
            case "de": country = "DE"; break;   // German
            case "ru": country = "RU"; break;   // Russian
            case "pt": country = "PT"; break;   // Portuguese
            case "tr": country = "TR"; break;   // Turkish
            case "uk": country = "UA"; break;   // Ukrainian
            case "az": country = "AZ"; break;   // Azerbaijani
            case "ar": country = "SA"; break;   // Arabic
            case "fa": country = "IR"; break;   // Persian/Farsi

            case "zh": country = "CN"; break;   // Chinese
            case "ja": country = "JP"; break;   // Japanese
            case "ko": country = "KR"; break;   // Korean
            // Java reports Indonesian with the language code "in", so that code is matched here.
            case "in": country = "ID"; break;   // Indonesian
            case "vi": country = "VN"; break;   // Vietnamese
            case "hi": country = "IN"; break;   // Hindi
            case "af": country = "ZA"; break;   // Afrikaans

            case "it": country = "IT"; break;   // Italian
            case "nl": country = "NL"; break;   // Dutch

            default:
                return; // Unknown language, keep current locale
        }

        saveLocale(language, country);
    }

    /**
     * Wraps the base context so the Calligraphy library can apply its fonts to views inflated by
     * this activity.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        // The night mode is set before setContentView so the layout inflates with the matching
        // theme.
        if (MyApplication.getInstance().isDarkMode()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        // Must run before setContentView and getString calls so every string resolves in the saved
        // language.
        applySavedLocale();
        setContentView(R.layout.activity_forgotpass);
        toolbar = findViewById(R.id.toolbar_forgostpass);
        musicHelper = new MusicHelper(this);
        musicHelper.applyRtlLayout(getWindow());
        musicHelper.applyStatusBarColor(getWindow());
        setSupportActionBar(toolbar);
        // The action bar exists because setSupportActionBar was just called; the up arrow is
        // handled in onOptionsItemSelected.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // The callback in sendPasswordRequest shows and dismisses this dialog, so it must exist
        // before any click.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));

        ImageView imageView = findViewById(R.id.iv);
        imageView.setColorFilter(Color.RED);
        TextView textView = findViewById(R.id.tv);
        sendButton = findViewById(R.id.button_forgot_send);
        emailField = findViewById(R.id.et_forgot_email);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        sessionManager = new SessionManager(this);
        sendButton.setBackground(musicHelper.createRoundedDrawable(getResources().getColor(R.color.colorPrimary)));
        sendButton.setTypeface(sendButton.getTypeface(), Typeface.BOLD);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Resources resources;
                int messageId;
                Context context = ForgotPasswordActivity.this;
                // Connectivity is checked before the email, so with no network the user sees the
                // connection error even when the field is empty.
                if (!musicHelper.isNetworkAvailable()) {
                    resources = getResources();
                    messageId = R.string.err_internet_not_conn;
                } else if (!emailField.getText().toString().trim().isEmpty()) {
                    sendPasswordRequest();
                    return;
                } else {
                    resources = getResources();
                    messageId = R.string.enter_email;
                }
                Toast.makeText(context, resources.getString(messageId), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's up arrow behaves like the back button.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
