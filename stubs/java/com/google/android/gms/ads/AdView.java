/*
 * Stand-in for Google Mobile Ads' (19.x) AdView: a banner view of an ad service that has no ads.
 * The view stays empty; each loadAd reports, on a later turn of the main looper, to the listener
 * set at that time that no ad could be loaded (invalid request if the ad size or unit id is
 * missing, no fill otherwise).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void loadAd(AdRequest adRequest) {
        final int errorCode = (adRequest == null || adSize == null || adUnitId == null || adUnitId.isEmpty())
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
}
