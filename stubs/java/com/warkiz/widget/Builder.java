/*
 * Stand-in for IndicatorSeekBar 2.x's Builder (IndicatorSeekBar.with(context)): collects range,
 * start progress and colours for an IndicatorSeekBar built in code.
 */
package com.warkiz.widget;

import android.content.Context;
import android.graphics.Color;

public class Builder {

    final Context context;
    float min = 0f;
    float max = 100f;
    float progress = 0f;
    int thumbColor = Color.parseColor("#FF4081");
    int indicatorColor = Color.parseColor("#FF4081");
    int trackProgressColor = Color.parseColor("#FF4081");

    Builder(Context context) {
        this.context = context;
    }

    public Builder min(float min) {
        this.min = min;
        return this;
    }

    public Builder max(float max) {
        this.max = max;
        return this;
    }

    public Builder progress(float progress) {
        this.progress = progress;
        return this;
    }

    public Builder thumbColor(int thumbColor) {
        this.thumbColor = thumbColor;
        return this;
    }

    public Builder indicatorColor(int indicatorColor) {
        this.indicatorColor = indicatorColor;
        return this;
    }

    public Builder trackProgressColor(int trackProgressColor) {
        this.trackProgressColor = trackProgressColor;
        return this;
    }

    public IndicatorSeekBar build() {
        return new IndicatorSeekBar(this);
    }
}
