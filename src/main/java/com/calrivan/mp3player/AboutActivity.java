/*
 * Shows the app's about screen after applying the saved dark-mode setting and language, filling
 * its views from the shared AppConfig.aboutInfo. Online it runs AppDetailsTask and, on a good
 * result, shows the data and saves it through DataSyncManager. Offline it shows the data only when
 * DataSyncManager.loadAbout reports success. showAboutInfo reveals only the cards whose value is
 * non-empty and renders the description as HTML in a WebView.
 */
package com.calrivan.mp3player;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.calrivan.interfaces.RequestCallback;
import com.calrivan.task.AppDetailsTask;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.DataSyncManager;
import com.calrivan.utils.MusicHelper;
import com.facebook.drawee.view.SimpleDraweeView;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.Locale;
import java.util.Objects;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AboutActivity extends AppCompatActivity {

    Toolbar toolbar;
    MusicHelper themeHelper;
    WebView webView;
    TextView appNameView;
    TextView emailView;
    TextView siteView;
    TextView contactView;
    TextView versionView;
    TextView companyView;
    SimpleDraweeView logoView;
    CircularProgressBar progressBar;
    /**
     * Cards stay as the layout sets them until showAboutInfo makes one visible for a non-empty
     * value; nothing here hides them again.
     */
    CardView emailCard;
    CardView companyCard;
    CardView contactCard;
    CardView websiteCard;

    DataSyncManager dataLoader;

    /**
     * Copies of the AppConfig.aboutInfo values, taken by showAboutInfo; its trim checks need them
     * non-null.
     */
    String appName;
    String appVersion;
    String description;
    String email;
    String contact;
    String logoUrl;
    String company;
    String website;
    String privacyUrl;
    String termsUrl;

    /**
     * Switches this activity's resources to the given locale and stores the language and country
     * in a private preferences file named by the device's ANDROID_ID, the same file
     * getSavedLanguage reads.
     */
    private void setAppLocale(String language, String country) {
        Locale locale = new Locale(language, country);
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        // Setting the locale on the live Configuration and calling updateConfiguration changes
        // which strings getString returns from here on, so it must run before the layout and the
        // toolbar title load.
        configuration.locale = locale;
        resources.updateConfiguration(configuration, metrics);
        SharedPreferences sharedPrefs = getSharedPreferences(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("my_language", language);
        editor.putString("my_country", country);
        editor.apply();
    }

    /**
     * Returns the stored language code, or the device's default language when none is stored; a
     * German device with nothing saved gives "de".
     */
    private String getSavedLanguage() {
        SharedPreferences sharedPrefs = getSharedPreferences(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), Context.MODE_PRIVATE);
        return sharedPrefs.getString("my_language", Locale.getDefault().getLanguage());
    }

    // Maps the saved language code to a locale with its default country; unknown codes are left alone
    private void applySavedLanguage() {
        // Example: "de" leads to setAppLocale("de", "DE"), which also rewrites my_language and
        // my_country; a code with no case, such as "sv", leaves both the locale and the stored
        // values unchanged.
        switch (getSavedLanguage()) {
            case "en":
                setAppLocale("en", "US");
                break;
            case "fr":
                setAppLocale("fr", "FR");
                break;
            case "es":
                setAppLocale("es", "ES");
                break;
            case "de":
                setAppLocale("de", "DE");
                break;
            case "it":
                setAppLocale("it", "IT");
                break;
            case "pt":
                setAppLocale("pt", "PT");
                break;
            case "nl":
                setAppLocale("nl", "NL");
                break;
            case "ru":
                setAppLocale("ru", "RU");
                break;
            case "uk":
                setAppLocale("uk", "UA");
                break;
            case "ar":
                setAppLocale("ar", "SA");
                break;
            case "fa":
                setAppLocale("fa", "IR");
                break;
            case "zh":
                setAppLocale("zh", "CN");
                break;
            case "ja":
                setAppLocale("ja", "JP");
                break;
            case "ko":
                setAppLocale("ko", "KR");
                break;
            case "in":
                setAppLocale("in", "ID");
                break;
            case "vi":
                setAppLocale("vi", "VN");
                break;
            case "tr":
                setAppLocale("tr", "TR");
                break;
            case "hi":
                setAppLocale("hi", "IN");
                break;
            case "az":
                setAppLocale("az", "AZ");
                break;
            case "af":
                setAppLocale("af", "ZA");
                break;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so views inflated in this activity get its font
        // handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Fetches the about data with AppDetailsTask; the progress bar shows while it runs and is
     * hidden on any result.
     */
    public void loadAboutInfo() {
        new AppDetailsTask(this, new RequestCallback() {
            @Override
            public void onStart() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResult(String success, String status, String msg) {
                progressBar.setVisibility(View.GONE);
                // Only success "1" is acted on: status "-1" then shows the server message in an
                // unauthorized-access alert, and any other status shows and saves the data; any
                // other success value leaves the screen as it was.
                if (success.equals("1")) {
                    if (!status.equals("-1")) {
                        showAboutInfo();
                        dataLoader.saveAbout();
                    } else {
                        themeHelper.showAlert(getString(R.string.error_unauth_access), msg);
                    }
                }
            }
        }).execute();
    }

    /**
     * Reads AppConfig.aboutInfo, which must already be filled, and copies each value into a field
     * before setting the views.
     */
    public void showAboutInfo() {
        appName = AppConfig.aboutInfo.getAppName();
        logoUrl = AppConfig.aboutInfo.getAppLogo();
        description = AppConfig.aboutInfo.getAppDescription();
        appVersion = AppConfig.aboutInfo.getAppVersion();
        company = AppConfig.aboutInfo.getAppCompany();
        contact = AppConfig.aboutInfo.getAppContact();
        email = AppConfig.aboutInfo.getAppEmail();
        website = AppConfig.aboutInfo.getAppWebsite();
        privacyUrl = AppConfig.aboutInfo.getAppPrivacyUrl();
        termsUrl = AppConfig.aboutInfo.getAppTermsUrl();

        appNameView.setText(appName);
        // Each optional card is made visible only for a value that is non-empty after trimming; an
        // email of "  " leaves the email card as the layout set it.
        if (!email.trim().isEmpty()) {
            emailCard.setVisibility(View.VISIBLE);
            emailView.setText(email);
        }
        if (!website.trim().isEmpty()) {
            websiteCard.setVisibility(View.VISIBLE);
            siteView.setText(website);
        }
        if (!company.trim().isEmpty()) {
            companyCard.setVisibility(View.VISIBLE);
            companyView.setText(company);
        }
        if (!contact.trim().isEmpty()) {
            contactCard.setVisibility(View.VISIBLE);
            contactView.setText(contact);
        }
        if (!appVersion.trim().isEmpty())
            versionView.setText(appVersion);

        // An empty logo URL hides the image view; otherwise the drawee loads the image from that
        // URL.
        if (logoUrl.trim().isEmpty())
            logoView.setVisibility(View.GONE);
        else
            logoView.setImageURI(logoUrl);

        // The description is inserted as raw HTML in a body styled black and left-aligned, so
        // markup from the server renders as markup.
        String appDesc = "<html><head><style> body{color:#000 !important;text-align:left}</style></head><body>" + description + "</body></html>";
        // Colour 0 is fully transparent, so whatever lies behind the WebView shows through.
        webView.setBackgroundColor(0);
        // The page is passed as data with UTF-8 encoding, a fixed base URL and an empty history
        // URL.
        webView.loadDataWithBaseURL("blarg://ignored", appDesc, "text/html;charset=UTF-8", "utf-8", "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Night mode and locale are set before setContentView so the inflated layout and the
        // toolbar title use them.
        super.onCreate(savedInstanceState);
        if (MyApplication.getInstance().isDarkMode()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        applySavedLanguage();
        setContentView(R.layout.activity_about);

        dataLoader = new DataSyncManager(this);
        themeHelper = new MusicHelper(this);

        themeHelper.applyRtlLayout(this.getWindow());
        themeHelper.applyStatusBarColor(this.getWindow());

        toolbar = findViewById(R.id.toolbar_about);
        toolbar.setTitle(getString(R.string.about_us));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // Throws if no action bar is present after setSupportActionBar.
        Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);

        progressBar = findViewById(R.id.pb_about);
        webView = findViewById(R.id.webView);
        appNameView = findViewById(R.id.textView_about_appname);
        emailView = findViewById(R.id.textView_about_email);
        siteView = findViewById(R.id.textView_about_site);
        companyView = findViewById(R.id.textView_about_company);
        contactView = findViewById(R.id.textView_about_contact);
        versionView = findViewById(R.id.textView_about_appversion);
        logoView = findViewById(R.id.imageView_about_logo);
        appNameView.setTypeface(appNameView.getTypeface(), Typeface.BOLD);

        emailCard = findViewById(R.id.ll_email);
        websiteCard = findViewById(R.id.ll_website);
        contactCard = findViewById(R.id.ll_contact);
        companyCard = findViewById(R.id.ll_company);

        // Online, the about data is fetched fresh; offline, the boolean from loadAbout decides
        // whether showAboutInfo runs, so with nothing loaded the views keep their layout defaults.
        dataLoader.loadAbout();
        if (themeHelper.isNetworkAvailable()) {
            loadAboutInfo();
        } else {
            if (dataLoader.loadAbout())
                showAboutInfo();
        }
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
