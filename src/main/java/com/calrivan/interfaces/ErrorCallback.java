package com.calrivan.interfaces;

/**
 * Called by MusicHelper.showInterstitialThen with the chosen item's position and type.
 */
public interface ErrorCallback {
    void onContinue(int position, String type);
}
