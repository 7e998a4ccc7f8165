/*
 * Stand-in for Google Mobile Ads' AdMobAdapter: the mediation adapter class under which the
 * AdMob extras (e.g. "npa" = "1" for non-personalised ads) are put into an AdRequest.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {

    private AdMobAdapter() {
    }
}
