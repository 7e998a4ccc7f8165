/*
 * Runs the settings screen: before inflating its layout it applies the saved night mode and the
 * saved language, then wires each row to a switch, a dialog or another screen. The notification
 * switch persists its state through SessionManager, the day/night switch persists through
 * MyApplication and then reopens MainActivity, and the consent switch writes the ad consent status
 * straight into ConsentInformation. Language data moves through a preferences file named after the
 * device's ANDROID_ID. getSavedLanguage reads it, applySavedLanguage maps the code to a country
 * and re-saves it at startup, and the language dialog calls applyLanguage, which saves and then
 * rebuilds the main screen.
 */
package com.calrivan.mp3player;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.calrivan.interfaces.LoadingCallback;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.ConsentManager;
import com.calrivan.utils.MusicHelper;
import com.calrivan.utils.SessionManager;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.util.Locale;
import java.util.Objects;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SettingActivity extends AppCompatActivity {

    /**
     * Persistent store for the notification flag; created in onCreate and written by the
     * notification switch listener.
     */
    SessionManager settingsStore;
    MusicHelper musicHelper;
    ConsentManager consentManager;
    Toolbar toolbar;

    /**
     * Starts as true but is overwritten from settingsStore in onCreate before the switch reads it,
     * so the initial value never reaches the UI.
     */
    Boolean notificationsEnabled = true;

    LinearLayout consentLayout;
    LinearLayout adLayout;

    /**
     * These three switches get the same thumb and track tint in tintSwitches, and each has its own
     * change listener set in onCreate.
     */
    SwitchCompat consentSwitch;
    SwitchCompat notificationSwitch;
    SwitchCompat dayNightSwitch;

    TextView privacyText, aboutText, moreAppsText, rateAppText,
            shareAppText, languageText, textDayNight, equalizerText, payText;

    /**
     * Puts the locale into the shared Resources configuration so later string lookups use it,
     * saves the pair, then closes this screen and starts MainActivity with no animation so the
     * main UI is rebuilt in the new language. For example, tapping the Ukrainian row stores
     * my_language "uk" and my_country "UA".
     */
    private void applyLanguage(String lang, String country) {
        Locale locale = new Locale(lang, country);
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        conf.locale = locale;
        resources.updateConfiguration(conf, dm);

        // The preferences file is named after the device's ANDROID_ID; saveLanguage and
        // getSavedLanguage use the same name, and the saved choice is only found again because all
        // three agree.
        String prefsName = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        SharedPreferences.Editor editor = getSharedPreferences(prefsName, MODE_PRIVATE).edit();
        editor.putString("my_language", lang);
        editor.putString("my_country", country);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next activity already reads the new value.
        editor.apply();

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // finish() only schedules this activity to close, so the following startActivity still
        // runs from a live context.
        finish();
        startActivity(intent);
    }

    /**
     * Does the same locale update and save as applyLanguage but does not restart anything, which
     * lets onCreate call it before the layout is inflated.
     */
    private void saveLanguage(String lang, String country) {
        Locale locale = new Locale(lang, country);
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        conf.locale = locale;
        resources.updateConfiguration(conf, dm);

        String prefsName = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        SharedPreferences.Editor editor = getSharedPreferences(prefsName, MODE_PRIVATE).edit();
        editor.putString("my_language", lang);
        editor.putString("my_country", country);
        editor.apply();
    }

    /**
     * Builds a titleless dialog listing 20 languages, each row paired with a check image; tapping
     * a row switches the app language through applyLanguage.
     */
    private void showLanguageDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_language);

        final ImageView cancel = dialog.findViewById(R.id.iv_language_close);
        final Button close = dialog.findViewById(R.id.button_language_close);

        ImageView tr_ok = dialog.findViewById(R.id.tr_ok);
        ImageView az_ok = dialog.findViewById(R.id.az_ok);
        ImageView en_ok = dialog.findViewById(R.id.en_ok);
        ImageView fr_ok = dialog.findViewById(R.id.fr_ok);
        ImageView es_ok = dialog.findViewById(R.id.es_ok);
        ImageView de_ok = dialog.findViewById(R.id.de_ok);
        ImageView it_ok = dialog.findViewById(R.id.it_ok);
        ImageView pt_ok = dialog.findViewById(R.id.pt_ok);
        ImageView nl_ok = dialog.findViewById(R.id.nl_ok);
        ImageView ru_ok = dialog.findViewById(R.id.ru_ok);
        ImageView uk_ok = dialog.findViewById(R.id.uk_ok);
        ImageView ar_ok = dialog.findViewById(R.id.ar_ok);
        ImageView fa_ok = dialog.findViewById(R.id.fa_ok);
        ImageView zh_ok = dialog.findViewById(R.id.zh_ok);
        ImageView ja_ok = dialog.findViewById(R.id.ja_ok);
        ImageView ko_ok = dialog.findViewById(R.id.ko_ok);
        ImageView in_ok = dialog.findViewById(R.id.in_ok);
        ImageView vi_ok = dialog.findViewById(R.id.vi_ok);
        ImageView hi_ok = dialog.findViewById(R.id.hi_ok);
        ImageView af_ok = dialog.findViewById(R.id.af_ok);

        LinearLayout lTr = dialog.findViewById(R.id.ll_tr);
        LinearLayout lAz = dialog.findViewById(R.id.ll_az);
        LinearLayout lEn = dialog.findViewById(R.id.ll_en);
        LinearLayout lFr = dialog.findViewById(R.id.ll_fr);
        LinearLayout lEs = dialog.findViewById(R.id.ll_es);
        LinearLayout lDe = dialog.findViewById(R.id.ll_de);
        LinearLayout lIt = dialog.findViewById(R.id.ll_it);
        LinearLayout lPt = dialog.findViewById(R.id.ll_pt);
        LinearLayout lNl = dialog.findViewById(R.id.ll_nl);
        LinearLayout lRu = dialog.findViewById(R.id.ll_ru);
        LinearLayout lUk = dialog.findViewById(R.id.ll_uk);
        LinearLayout lAr = dialog.findViewById(R.id.ll_ar);
        LinearLayout lFa = dialog.findViewById(R.id.ll_fa);
        LinearLayout lZh = dialog.findViewById(R.id.ll_zh);
        LinearLayout lJa = dialog.findViewById(R.id.ll_ja);
        LinearLayout lKo = dialog.findViewById(R.id.ll_ko);
        LinearLayout lIn = dialog.findViewById(R.id.ll_in);
        LinearLayout lVi = dialog.findViewById(R.id.ll_vi);
        LinearLayout lHi = dialog.findViewById(R.id.ll_hi);
        LinearLayout lAf = dialog.findViewById(R.id.ll_af);

        // Mark the currently selected language
        String currentLanguage = getSavedLanguage();
        // Only the image matching the saved code is made visible; the rest keep the visibility set
        // by the layout. getSavedLanguage falls back to the device language, so a device language
        // outside this list (for example "sv") marks no row.
        switch (currentLanguage) {
            case "tr":
                tr_ok.setVisibility(View.VISIBLE);
                break;
            case "az":
                az_ok.setVisibility(View.VISIBLE);
                break;
            case "en":
                en_ok.setVisibility(View.VISIBLE);
                break;
            case "fr":
                fr_ok.setVisibility(View.VISIBLE);
                break;
            case "es":
                es_ok.setVisibility(View.VISIBLE);
                break;
            case "de":
                de_ok.setVisibility(View.VISIBLE);
                break;
            case "it":
                it_ok.setVisibility(View.VISIBLE);
                break;
            case "pt":
                pt_ok.setVisibility(View.VISIBLE);
                break;
            case "nl":
                nl_ok.setVisibility(View.VISIBLE);
                break;
            case "ru":
                ru_ok.setVisibility(View.VISIBLE);
                break;
            case "uk":
                uk_ok.setVisibility(View.VISIBLE);
                break;
            case "ar":
                ar_ok.setVisibility(View.VISIBLE);
                break;
            case "fa":
                fa_ok.setVisibility(View.VISIBLE);
                break;
            case "zh":
                zh_ok.setVisibility(View.VISIBLE);
                break;
            case "ja":
                ja_ok.setVisibility(View.VISIBLE);
                break;
            case "ko":
                ko_ok.setVisibility(View.VISIBLE);
                break;
            // "in" is the legacy code that java.util.Locale reports for Indonesian, so it is used
            // here instead of "id".
            case "in":
                in_ok.setVisibility(View.VISIBLE);
                break;
            case "vi":
                vi_ok.setVisibility(View.VISIBLE);
                break;
            case "hi":
                hi_ok.setVisibility(View.VISIBLE);
                break;
            case "af":
                af_ok.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        // Both close controls only dismiss the dialog and leave the language and preferences
        // unchanged.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // The dismiss call runs after applyLanguage has already called finish, so the dialog
        // window is closed along with the activity.
        lTr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyLanguage("tr", "TR");
                dialog.dismiss();
            }
        });

        lAz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyLanguage("az", "AZ");
                dialog.dismiss();
            }
        });

        lEn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyLanguage("en", "US");
                dialog.dismiss();
            }
        });

        lFr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyLanguage("fr", "FR");
                dialog.dismiss();
            }
        });

        lEs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyLanguage("es", "ES");
                dialog.dismiss();
            }
        });

        lDe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyLanguage("de", "DE");
                dialog.dismiss();
            }
        });

        lIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyLanguage("it", "IT");
                dialog.dismiss();
            }
        });

        lPt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyLanguage("pt", "PT");
                dialog.dismiss();
            }
        });

        lNl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyLanguage("nl", "NL");
                dialog.dismiss();
            }
        });

        lRu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyLanguage("ru", "RU");
                dialog.dismiss();
            }
        });

        lUk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The language code and the country code differ here: language "uk" pairs with
                // country "UA".
                applyLanguage("uk", "UA");
                dialog.dismiss();
            }
        });

        lAr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyLanguage("ar", "SA");
                dialog.dismiss();
            }
        });

        lFa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyLanguage("fa", "IR");
                dialog.dismiss();
            }
        });

        lZh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyLanguage("zh", "CN");
                dialog.dismiss();
            }
        });

        lJa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyLanguage("ja", "JP");
                dialog.dismiss();
            }
        });

        lKo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyLanguage("ko", "KR");
                dialog.dismiss();
            }
        });

        lIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyLanguage("in", "ID");
                dialog.dismiss();
            }
        });

        lVi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyLanguage("vi", "VN");
                dialog.dismiss();
            }
        });

        lHi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "IN" here is the country India, unrelated to the language code "in" used for
                // Indonesian above.
                applyLanguage("hi", "IN");
                dialog.dismiss();
            }
        });

        lAf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyLanguage("af", "ZA");
                dialog.dismiss();
            }
        });

        // A transparent window background lets the layout's own shape show. requireNonNull throws
        // if the dialog has no window.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        // Sizes the window after show(): full screen width, with a height that follows the
        // content.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Only PERSONALIZED checks the switch; NON_PERSONALIZED and UNKNOWN both leave it unchecked.
     * If the state actually changes while the listener from onCreate is attached, that listener
     * writes the status back to ConsentInformation.
     */
    private void updateConsentSwitch() {
        if (ConsentInformation.getInstance(this).getConsentStatus() == ConsentStatus.PERSONALIZED) {
            consentSwitch.setChecked(true);
        } else {
            consentSwitch.setChecked(false);
        }
    }

    private void tintSwitches() {

        // Tint knobs & tracks of settings activity switches

        int[][] states = new int[][]{new int[]{-android.R.attr.state_checked}, new int[]{android.R.attr.state_checked}};
        // The colour arrays line up index by index with states: index 0 is the unchecked state
        // (the negated attribute) and index 1 is checked. The thumb goes from switch_thumb_disable
        // to colorPrimary, and the track stays black40 in both states.
        int[] thumbColors = new int[]{ContextCompat.getColor(this, R.color.switch_thumb_disable), ContextCompat.getColor(this, R.color.colorPrimary)};
        int[] trackColors = new int[]{ContextCompat.getColor(this, R.color.black40), ContextCompat.getColor(this, R.color.black40)};

        // Each switch gets its own ColorStateList instance built from the same shared arrays.
        DrawableCompat.setTintList(DrawableCompat.wrap(notificationSwitch.getThumbDrawable()), new ColorStateList(states, thumbColors));
        DrawableCompat.setTintList(DrawableCompat.wrap(notificationSwitch.getTrackDrawable()), new ColorStateList(states, trackColors));

        DrawableCompat.setTintList(DrawableCompat.wrap(dayNightSwitch.getThumbDrawable()), new ColorStateList(states, thumbColors));
        DrawableCompat.setTintList(DrawableCompat.wrap(dayNightSwitch.getTrackDrawable()), new ColorStateList(states, trackColors));

        DrawableCompat.setTintList(DrawableCompat.wrap(consentSwitch.getThumbDrawable()), new ColorStateList(states, thumbColors));
        DrawableCompat.setTintList(DrawableCompat.wrap(consentSwitch.getTrackDrawable()), new ColorStateList(states, trackColors));
    }

    /**
     * Returns the saved language code, or the device's current language when nothing is saved. For
     * example, a device set to German with no saved choice returns "de".
     */
    private String getSavedLanguage() {
        String prefsName = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        SharedPreferences sharedPreferences = getSharedPreferences(prefsName, MODE_PRIVATE);
        return sharedPreferences.getString("my_language", Locale.getDefault().getLanguage());
    }

    /**
     * Maps a saved code to the same fixed country the dialog uses and re-applies it. Because
     * getSavedLanguage falls back to the device language, a first launch on a German device saves
     * "de"/"DE". An unlisted code returns early and leaves the system locale untouched.
     */
    private void applySavedLanguage() {
        String currentLanguage = getSavedLanguage();
        String lang, country;
        switch (currentLanguage) {
            case "tr":
                lang = "tr";
                country = "TR";
                break;
            case "az":
                lang = "az";
                country = "AZ";
                break;
            case "en":
                lang = "en";
                country = "US";
                break;
            case "fr":
                lang = "fr";
                country = "FR";
                break;
            case "es":
                lang = "es";
                country = "ES";
                break;
            case "de":
                lang = "de";
                country = "DE";
                break;
            case "it":
                lang = "it";
                country = "IT";
                break;
            case "pt":
                lang = "pt";
                country = "PT";
                break;
            case "nl":
                lang = "nl";
                country = "NL";
                break;
            case "ru":
                lang = "ru";
                country = "RU";
                break;
            case "uk":
                lang = "uk";
                country = "UA";
                break;
            case "ar":
                lang = "ar";
                country = "SA";
                break;
            case "fa":
                lang = "fa";
                country = "IR";
                break;
            case "zh":
                lang = "zh";
                country = "CN";
                break;
            case "ja":
                lang = "ja";
                country = "JP";
                break;
            case "ko":
                lang = "ko";
                country = "KR";
                break;
            case "in":
                lang = "in";
                country = "ID";
                break;
            case "vi":
                lang = "vi";
                country = "VN";
                break;
            case "hi":
                lang = "hi";
                country = "IN";
                break;
            case "af":
                lang = "af";
                country = "ZA";
                break;
            default:
                return;
        }
        // Each listed case assigns both lang and country before this call, since the default case
        // returns early.
        saveLanguage(lang, country);
    }

    /**
     * The base context is attached before onCreate, so wrapping it here lets the Calligraphy
     * library handle every view this activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Shows the privacy policy HTML from AppConfig in a WebView dialog. JavaScript is enabled on
     * that WebView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void showPrivacyPolicy() {

        Dialog dialog;
        // API 21 and above get the platform Material light alert theme; older versions use the
        // default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog = new Dialog(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            dialog = new Dialog(this);
        }

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_privacy);

        WebView webView = dialog.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);

        // The policy HTML is wrapped in a style that forces black, left-aligned text. If aboutInfo
        // is null, the dialog still opens with an empty page.
        if (AppConfig.aboutInfo != null) {
            // The body is the policy string placed inside a fixed HTML wrapper, loaded with a
            // fixed base URL, UTF-8 encoding and an empty history URL.
            webView.loadDataWithBaseURL("blarg://ignored", "<html><head><style> body{color: #000 !important;text-align:left}</style></head><body>" + AppConfig.aboutInfo.getPrivacyPolicy() + "</body></html>", "text/html;charset=UTF-8", "utf-8", "");
        }

        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // The window is resized only if the dialog has one; the language dialog uses
            // requireNonNull for the same call instead.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Night mode and language are applied before setContentView so the layout inflates with
        // the right theme and the strings resolve in the saved locale.
        super.onCreate(savedInstanceState);

        // Apply the saved day/night mode
        if (MyApplication.getInstance().isDarkMode()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        applySavedLanguage();

        setContentView(R.layout.activity_setting);

        // Create the settings store and style the window
        settingsStore = new SessionManager(this);
        musicHelper = new MusicHelper(this);
        // Both window adjustments come from MusicHelper and need getWindow(), which already exists
        // after setContentView.
        musicHelper.applyStatusBarColor(getWindow());
        musicHelper.applyRtlLayout(getWindow());

        // Get state of notification from settings
        notificationsEnabled = settingsStore.isNotificationEnabled();

        // Setting for the toolbar
        toolbar = findViewById(R.id.toolbar_setting);
        toolbar.setTitle(getString(R.string.settings));
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so the action bar is expected to be
        // non-null. Enabling home-as-up produces the android.R.id.home item handled in
        // onOptionsItemSelected.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // Initialise the consent manager and refresh the consent toggle from its callback
        consentManager = new ConsentManager(this, new LoadingCallback() {
            @Override
            public void onConsentAnswered() {
                updateConsentSwitch();
            }
        });

        // Interface setup and listeners
        consentLayout = findViewById(R.id.ll_consent);
        notificationSwitch = findViewById(R.id.switch_noti);
        dayNightSwitch = findViewById(R.id.switch_daynight);
        consentSwitch = findViewById(R.id.switch_consent);
        rateAppText = findViewById(R.id.tv_rateapp);
        shareAppText = findViewById(R.id.tv_shareapp);
        moreAppsText = findViewById(R.id.tv_moreapp);
        aboutText = findViewById(R.id.tv_about);
        privacyText = findViewById(R.id.tv_privacy);
        adLayout = findViewById(R.id.ll_adView);
        languageText = findViewById(R.id.ll_language);
        textDayNight = findViewById(R.id.text_daynight);
        equalizerText = findViewById(R.id.ll_equalizer);
        payText = findViewById(R.id.ll_pay);

        // Load the banner ad
        musicHelper.loadBannerAd(adLayout);

        // Check whether or not a consent is applicable and update the consent settings toggle
        if (consentManager.isConsentRequired()) {
            updateConsentSwitch();
        } else {
            // When consent is not required, the whole row is hidden, so neither the row's click
            // handler nor the switch can be reached.
            consentLayout.setVisibility(View.GONE);
        }

        // Update notification state as per settings
        if (notificationsEnabled) {
            notificationSwitch.setChecked(true);
        } else {
            notificationSwitch.setChecked(false);
        }

        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Save the notification setting
                settingsStore.setNotificationEnabled(isChecked);
            }
        });

        // Toggle Day/Night Mode
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            dayNightSwitch.setChecked(true);
        }

        dayNightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Intent intent;

                // Both branches build the same intent; only the stored night flag differs. This
                // activity reads the flag through isDarkMode at the top of onCreate.
                if (isChecked) {
                    MyApplication.getInstance().setNightMode(true);
                    intent = new Intent(SettingActivity.this, MainActivity.class);
                } else {
                    MyApplication.getInstance().setNightMode(false);
                    intent = new Intent(SettingActivity.this, MainActivity.class);
                }

                // restart the main screen without a transition animation
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                finish();
                startActivity(intent);
            }
        });

        // Store the chosen consent status when the switch is toggled
        consentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking stores NON_PERSONALIZED; this switch never sets the status back to
                // UNKNOWN.
                if (isChecked) {
                    ConsentInformation.getInstance(SettingActivity.this).setConsentStatus(ConsentStatus.PERSONALIZED);
                } else {
                    ConsentInformation.getInstance(SettingActivity.this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                }
            }
        });

        // Launch the about page
        aboutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, AboutActivity.class);
                startActivity(intent);
            }
        });

        // Open the app page in the PlayStore when clicked
        rateAppText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String packageName = getPackageName();
                try {
                    // The market: URI needs an app that can handle it; when none is present,
                    // startActivity throws ActivityNotFoundException and the catch below opens the
                    // web URL instead.
                    startActivity(
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException exception) {
                    // If the PlayStore app is not installed, open in browser
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id="
                                    + packageName)));
                }
            }
        });

        // Launch share dialog when the button is clicked
        shareAppText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shared text is the app name, a space-dash-space separator, and the store web
                // link ending with this app's package name.
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT,
                        getResources().getString(R.string.app_name) +
                                " - http://play.google.com/store/apps/details?id=" +
                                getPackageName());
                startActivity(share);
            }
        });

        // Show the privacy policy in a built-in web view
        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPrivacyPolicy();
            }
        });

        // Redirect to the other apps by the developer
        moreAppsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The target URI comes from the play_more_apps string resource.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.play_more_apps))));
            }
        });

        // Show consent dialog when the text is clicked
        consentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the user answers, the result comes back through the onConsentAnswered
                // callback set in onCreate, which refreshes the switch.
                consentManager.showConsentForm();
            }
        });

        languageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLanguageDialog();
            }
        });

        equalizerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        payText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens PayActivity on top of this screen; back navigation returns here.
                Intent intent = new Intent(SettingActivity.this, PayActivity.class);
                startActivity(intent);
            }
        });

        // Tint the switch thumbs and tracks
        tintSwitches();
    }

    // Toolbar button listener
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This is the up arrow enabled in onCreate. It behaves like back, returning to the
        // previous screen, and returning true marks the item as handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
