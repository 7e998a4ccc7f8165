/*
 * Tests the settings screen: the notification, ad-consent and day/night switches, the twenty
 * language choices, and the rows that open other screens, store links, a share intent and the
 * privacy dialog. open settles after setup. next reads the started-activity queue, so each click's
 * intent is checked straight after that click. The dark-mode check also inflates the base layout
 * under a night configuration and measures its header and title colours.
 */
package com.calrivan.mp3player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.ColorUtils;

import com.calrivan.host.AppRun;
import com.calrivan.host.AppTest;
import com.calrivan.item.AppDetailsModel;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.SessionManager;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SettingActivityTest extends AppTest {

    @Test
    public void switchesKeepNotificationsConsentAndDarkMode() {
        // The consent status starts as UNKNOWN, so the switch is expected unchecked before any
        // answer is given.
        ConsentInformation.getInstance(null).setConsentStatus(ConsentStatus.UNKNOWN);
        SettingActivity settings = open();
        SwitchCompat consent = settings.findViewById(R.id.switch_consent);
        assertFalse(consent.isChecked());

        settings.findViewById(R.id.switch_noti).performClick();
        assertFalse(new SessionManager(settings).isNotificationEnabled());
        consent.performClick();
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(settings).getConsentStatus());
        // the consent row asks again; the answer sets the switch
        settings.findViewById(R.id.ll_consent).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.settle();
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(settings).getConsentStatus());
        assertFalse(consent.isChecked());

        // Turning on dark mode restarts MainActivity and finishes settings; night mode is switched
        // back off afterwards so the global application state returns to day mode.
        settings.findViewById(R.id.switch_daynight).performClick();
        assertTrue(MyApplication.getInstance().isDarkMode());
        assertEquals(MainActivity.class.getName(), next(settings).getComponent().getClassName());
        assertTrue(settings.isFinishing());
        MyApplication.getInstance().setNightMode(false);
        // in night mode the screens are dark with light text (the host can't restart Main in it)
        Configuration night = new Configuration(settings.getResources().getConfiguration());
        // Only the night bit and the normal UI type are set, so resources resolved from this
        // context use their night-qualified colours.
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        View main = LayoutInflater.from(new ContextThemeWrapper(settings.createConfigurationContext(night), R.style.AppTheme))
                .inflate(R.layout.activity_base, null);
        // Luminance below 0.1 means a near-black header and above 0.5 a light title, so the pair
        // checks contrast rather than exact colours.
        assertTrue(ColorUtils.calculateLuminance(((ColorDrawable) main.findViewById(R.id.rl_min_header).getBackground()).getColor()) < 0.1);
        assertTrue(ColorUtils.calculateLuminance(((TextView) main.findViewById(R.id.tv_min_title)).getCurrentTextColor()) > 0.5);
    }

    @Test
    public void eachOfTheTwentyLanguagesIsStoredAndMarked() {
        SettingActivity settings = open();
        // Language and country codes in pairs, read two at a time by the loop: index i is the
        // language and i + 1 its country.
        String[] languages = "tr TR az AZ en US fr FR es ES de DE it IT pt PT nl NL ru RU uk UA ar SA fa IR zh CN ja JP ko KR in ID vi VN hi IN af ZA".split(" ");
        // The preferences file is named by the device's ANDROID_ID, and the test opens that file
        // to read my_language and my_country.
        SharedPreferences prefs = settings.getSharedPreferences(Settings.Secure.getString(settings.getContentResolver(), Settings.Secure.ANDROID_ID), 0);
        for (int i = 0; i < languages.length; i += 2) {
            settings.findViewById(R.id.ll_language).performClick();
            // Row ids are looked up by name as ll_ plus the language code, so each of the twenty
            // rows must exist in the dialog layout.
            languageDialog().findViewById(id(settings, "ll_" + languages[i])).performClick();
            assertEquals(languages[i], prefs.getString("my_language", ""));
            assertEquals(languages[i + 1], prefs.getString("my_country", ""));
            // Comparing against new Locale(code).getLanguage() matches whatever form Locale
            // normalises the code to, rather than the raw string.
            assertEquals(new Locale(languages[i]).getLanguage(), settings.getResources().getConfiguration().locale.getLanguage());
            assertEquals(MainActivity.class.getName(), next(settings).getComponent().getClassName());

            settings.findViewById(R.id.ll_language).performClick();
            // Reopening the dialog must show the view named code_ok for the language just chosen;
            // the dialog is then closed for the next round.
            assertEquals(View.VISIBLE, languageDialog().findViewById(id(settings, languages[i] + "_ok")).getVisibility());
            languageDialog().findViewById(R.id.button_language_close).performClick();
        }
    }

    @Test
    public void rowsOpenTheirScreensAndLinks() {
        // Only the ninth field is filled, with text the privacy dialog must show; aboutInfo is set
        // back to null at the end of the test.
        AppConfig.aboutInfo = new AppDetailsModel("MP3", "", "", "", "", "", "", "", "Our privacy policy", "");
        SettingActivity settings = open();
        settings.findViewById(R.id.tv_about).performClick();
        assertEquals(AboutActivity.class.getName(), next(settings).getComponent().getClassName());
        settings.findViewById(R.id.ll_pay).performClick();
        assertEquals(PayActivity.class.getName(), next(settings).getComponent().getClassName());
        settings.findViewById(R.id.tv_rateapp).performClick();
        assertEquals("market://details?id=" + settings.getPackageName(), next(settings).getDataString());
        settings.findViewById(R.id.tv_moreapp).performClick();
        assertEquals(settings.getString(R.string.play_more_apps), next(settings).getDataString());
        settings.findViewById(R.id.tv_shareapp).performClick();
        Intent share = next(settings);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + settings.getPackageName()));

        settings.findViewById(R.id.tv_privacy).performClick();
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.webview);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The privacy page is loaded as data with a base URL, and that data must contain the
        // aboutInfo privacy text.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Our privacy policy"));
        AppConfig.aboutInfo = null;
    }

    private static SettingActivity open() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        AppRun.settle();
        return settings;
    }

    private static Dialog languageDialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static int id(SettingActivity settings, String name) {
        return settings.getResources().getIdentifier(name, "id", settings.getPackageName());
    }

    private static Intent next(SettingActivity settings) {
        return shadowOf(settings).getNextStartedActivity();
    }
}
