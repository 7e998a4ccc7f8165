/*
 * Stand-in for IndicatorSeekBar 2.x's OnSeekChangeListener: told when the user starts moving the
 * thumb, on every progress change, and when the user lets go.
 */
package com.warkiz.widget;

public interface OnSeekChangeListener {

    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
