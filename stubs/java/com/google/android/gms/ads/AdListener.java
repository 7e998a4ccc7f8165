/*
 * Stand-in for Google Mobile Ads' (19.x) AdListener: the callbacks an AdView or InterstitialAd
 * reports its loading to. Every method does nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
