/*
 * Stand-in for Google Mobile Ads' (19.x, pre-20 API) InterstitialAd: a full-screen ad of an ad
 * service that has no ads. Each loadAd reports, on a later turn of the main looper, to the listener
 * set at that time that no ad could be loaded; isLoaded() stays false and show() shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void loadAd(AdRequest adRequest) {
        final int errorCode = (adRequest == null || adUnitId == null || adUnitId.isEmpty())
                ? AdRequest.ERROR_CODE_INVALID_REQUEST : AdRequest.ERROR_CODE_NO_FILL;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(errorCode);
                }
            }
        });
    }

    // No request is ever filled, so no ad is ever ready to show.
    public boolean isLoaded() {
        return false;
    }

    public void show() {
        if (!isLoaded()) {
            Log.w("InterstitialAd", "The interstitial has not loaded yet; nothing to show.");
        }
    }
}
