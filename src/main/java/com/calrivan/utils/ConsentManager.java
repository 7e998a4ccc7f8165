package com.calrivan.utils;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.calrivan.interfaces.LoadingCallback;
import com.calrivan.mp3player.R;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/**
 * Asks whether ads may be personalised and stores the answer as the consent SDK's status, which
 * the ad requests read (MusicHelper.loadBannerAd and showInterstitialThen). Every answer is
 * reported through the callback's onConsentAnswered().
 */
public class ConsentManager {

    private Activity activity;
    private LoadingCallback callback;

    public ConsentManager(Activity activity, LoadingCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Asks only while no answer is stored, so the question appears once.
     */
    public void checkConsent() {
        if (ConsentInformation.getInstance(activity).getConsentStatus() == ConsentStatus.UNKNOWN) {
            showConsentForm();
        }
    }

    /**
     * The consent SDK treats a user whose region is not known as one who must be asked, and this
     * app never requests the region, so the choice is always offered.
     */
    public boolean isConsentRequired() {
        return true;
    }

    /**
     * Asks again, whatever was answered before. The dialog can't be dismissed without an answer.
     */
    public void showConsentForm() {
        if (activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.ThemeDialog);
        builder.setTitle(activity.getString(R.string.consent_title));
        builder.setMessage(activity.getString(R.string.consent_message));
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getString(R.string.consent_personalized), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.PERSONALIZED);
                callback.onConsentAnswered();
            }
        });
        builder.setNegativeButton(activity.getString(R.string.consent_non_personalized), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                callback.onConsentAnswered();
            }
        });
        builder.show();
    }
}
