/*
 * Lets a signed-in user suggest a song by entering a title and description and picking a cover
 * image, then sends them to the server. onCreate sets the theme and locale, inflates the form and
 * wires two clicks: tapping the image area asks for storage permission and opens an image chooser,
 * and submit validates the form before calling uploadSuggestion. onActivityResult stores the
 * picked bitmap and its file path in selectedImage and imagePath, which both the validation and
 * the upload read. The upload runs through SimpleStatusTask with a ProgressCallback that shows a
 * progress dialog, then resets the form on success or reports the error.
 */
package com.calrivan.mp3player;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.calrivan.task.SimpleStatusTask;
import com.calrivan.interfaces.ProgressCallback;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.MusicHelper;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Objects;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SuggestionActivity extends AppCompatActivity {

    Toolbar toolbar;
    MusicHelper musicHelper;
    Button submitButton;
    ImageView songImage;
    LinearLayout suggestionLayout;
    ProgressDialog progressDialog;
    TextView titleInput, descriptionInput;
    Bitmap selectedImage;
    /**
     * Request code passed to the chooser in pickImage and checked in onActivityResult to recognise
     * that result.
     */
    private int imagePickRequestCode = 1;
    /**
     * File path of the chosen image. An empty string means no image has been chosen, which blocks
     * submitting; it is reset to empty after a successful upload.
     */
    String imagePath = "";

    /**
     * Shows the server's message after a successful upload; the OK listener is empty because an
     * AlertDialog button already dismisses the dialog.
     */
    private void showSuccessDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SuggestionActivity.this);
        builder.setTitle(getString(R.string.upload_success));
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

            }
        });

        builder.show();
    }

    /**
     * Applies the given language and country to this activity's Resources and stores both codes in
     * the per-device preferences file that loadLanguage reads; apply() saves them in the
     * background.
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
     * Opens a chooser for any image type through ACTION_GET_CONTENT; the chosen content Uri comes
     * back in onActivityResult under imagePickRequestCode.
     */
    private void pickImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_image)), imagePickRequestCode);
    }

    /**
     * Returns the saved language code, falling back to the default locale's language when nothing
     * has been saved.
     */
    private String loadLanguage() {
        SharedPreferences preferences = getSharedPreferences(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), Context.MODE_PRIVATE);
        return preferences.getString("my_language", Locale.getDefault().getLanguage());
    }

    /**
     * Only the twenty listed codes are applied, and any other code leaves the configuration
     * untouched. For example, a saved ja becomes saveLanguage("ja", "JP").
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
        // Wraps the base context so that views inflated in this activity get Calligraphy's font
        // handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Sends the suggestion only when MusicHelper reports a network; otherwise it shows a toast and
     * sends nothing. The request is built immediately from the current title, description, the
     * current user's id and a File for imagePath, and the submit handler only calls this when
     * AppConfig.isLogged is true.
     */
    public void uploadSuggestion() {
        if (musicHelper.isNetworkAvailable()) {
            new SimpleStatusTask(new ProgressCallback() {
                @Override
                public void onStart() {
                    // onStart shows the dialog and onResult dismisses it before any branch runs,
                    // so every status closes it.
                    progressDialog.show();
                }

                @Override
                public void onResult(String result, String status, String message) {
                    progressDialog.dismiss();
                    // Status "1" is success and clears the form, including imagePath and
                    // selectedImage, so the next submit needs a new image. "-1" shows the server
                    // message as an unauthorised-access alert, and any other value gets a generic
                    // server error toast.
                    switch (status) {
                    case "1":
                        imagePath = "";
                        selectedImage = null;
                        titleInput.setText("");
                        descriptionInput.setText("");
                        songImage.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_song));
                        showSuccessDialog(message);
                        break;
                    case "-1":
                        musicHelper.showAlert(getResources().getString(R.string.error_unauth_access), message);
                        break;
                    default:
                        Toast.makeText(SuggestionActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        break;
                    }

                }
            }, musicHelper.buildApiRequest("song_suggest", 0, "", "", "", "", "", "", "", "", "", "", "", titleInput.getText().toString(), "", AppConfig.currentUser.getId(), descriptionInput.getText().toString(), new File(imagePath), "", "")).execute();

        } else {
            Toast.makeText(this, getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true when writing to external storage is allowed. Below Android 6.0 a missing grant
     * still returns true, since runtime permission requests exist only from M onward. On M and
     * above it requests the permission with code 102 and returns false, so the caller does not
     * open the picker on this tap.
     */
    public Boolean checkStoragePermission() {
        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                return false;
            }
            return true;
        } else {
            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only accepted chooser results that carry a Uri are handled; a cancelled pick leaves the
        // previous choice in place.
        if (requestCode == imagePickRequestCode && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            // The path is set once the image has loaded. If the bitmap fails to load, imagePath and
            // the preview both keep the previous image.
            try {
                selectedImage = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                songImage.setImageBitmap(selectedImage);
                imagePath = musicHelper.getPathFromUri(uri);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The night mode is set together with the locale
        // before setContentView so the layout inflates with both.
        if (MyApplication.getInstance().isDarkMode()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        applySavedLocale();
        setContentView(R.layout.activity_suggestion);

        musicHelper = new MusicHelper(SuggestionActivity.this);
        musicHelper.applyRtlLayout(getWindow());
        musicHelper.applyStatusBarColor(getWindow());

        // Created once here and reused by the callback of every upload.
        progressDialog = new ProgressDialog(SuggestionActivity.this);
        progressDialog.setMessage(getString(R.string.loading));

        toolbar = findViewById(R.id.toolbar_sugg);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        suggestionLayout = findViewById(R.id.ll_sugg);
        submitButton = findViewById(R.id.button_sugg_submit);
        songImage = findViewById(R.id.iv_sugg_song);
        descriptionInput = findViewById(R.id.et_sugg_desc);
        titleInput = findViewById(R.id.et_sugg_title);

        submitButton.setBackground(musicHelper.createRoundedDrawable(getResources().getColor(R.color.colorPrimary)));

        // Tapping anywhere in the image area starts the pick, but only when checkStoragePermission
        // returns true.
        suggestionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkStoragePermission())
                    pickImage();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in the order title, description, image, and only the first
                // missing field is reported. A complete form uploads when AppConfig.isLogged is
                // true and otherwise goes to musicHelper.handleLogout.
                if (titleInput.getText().toString().equals(""))
                    Toast.makeText(SuggestionActivity.this, getResources().getString(R.string.enter_song_title), Toast.LENGTH_SHORT).show();
                else if (descriptionInput.getText().toString().equals(""))
                    Toast.makeText(SuggestionActivity.this, getResources().getString(R.string.enter_song_desc), Toast.LENGTH_SHORT).show();
                else if (imagePath == null || imagePath.equals("")) {
                    Toast.makeText(SuggestionActivity.this, getResources().getString(R.string.select_song_image), Toast.LENGTH_SHORT).show();
                } else {
                    if (AppConfig.isLogged) {
                        uploadSuggestion();
                    } else {
                        musicHelper.handleLogout();
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow triggers onBackPressed, and the item is still passed to the superclass,
        // whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


}
