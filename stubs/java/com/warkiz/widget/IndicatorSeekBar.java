/*
 * Stand-in for warkiz's IndicatorSeekBar 2.x: a SeekBar built in code (IndicatorSeekBar.with(context)
 * ...build()) with a min..max range, a start progress and colours. While the user drags it shows
 * the progress in an indicator bubble above the thumb, and it reports seeking to its
 * OnSeekChangeListener. getProgress() is the value in min..max.
 */
package com.warkiz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.widget.SeekBar;

/**
 * Extends the platform SeekBar in this stub, whereas the library's IndicatorSeekBar extends View,
 * so inherited SeekBar methods such as setOnSeekBarChangeListener exist only here.
 */
public class IndicatorSeekBar extends SeekBar {

    private final int minValue;
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int indicatorHeight;
    private OnSeekChangeListener listener;
    private boolean tracking;

    IndicatorSeekBar(Builder builder) {
        super(builder.context);
        float density = getResources().getDisplayMetrics().density;
        // Min, max and start progress are rounded to whole numbers here, unlike the library, which
        // keeps them as floats.
        minValue = Math.round(builder.min);
        setMax(Math.round(builder.max));
        if (Build.VERSION.SDK_INT >= 26) {
            setMin(minValue);
        }
        setProgress(Math.max(Math.round(builder.progress), minValue));

        if (getThumb() != null) {
            getThumb().mutate().setColorFilter(builder.thumbColor, PorterDuff.Mode.SRC_IN);
        }
        Drawable track = getProgressDrawable();
        if (track != null) {
            track = track.mutate();
            Drawable progressLayer = track instanceof LayerDrawable
                    ? ((LayerDrawable) track).findDrawableByLayerId(android.R.id.progress) : track;
            if (progressLayer != null) {
                progressLayer.setColorFilter(builder.trackProgressColor, PorterDuff.Mode.SRC_IN);
            }
        }

        bubblePaint.setColor(builder.indicatorColor);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(13 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        indicatorHeight = Math.round(30 * density);
        setPadding(getPaddingLeft(), getPaddingTop() + indicatorHeight, getPaddingRight(), getPaddingBottom());

        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Below API 26 a SeekBar always starts at 0, so values under min are pushed back up.
                if (progress < minValue) {
                    setProgress(minValue);
                    return;
                }
                if (listener != null) {
                    SeekParams params = new SeekParams(IndicatorSeekBar.this);
                    params.progress = progress;
                    // Always equals the whole-number progress in this stub; the library reports
                    // the float progress, which can have decimals.
                    params.progressFloat = progress;
                    params.fromUser = fromUser;
                    listener.onSeeking(params);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tracking = true;
                invalidate();
                if (listener != null) {
                    listener.onStartTrackingTouch(IndicatorSeekBar.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tracking = false;
                invalidate();
                if (listener != null) {
                    listener.onStopTrackingTouch(IndicatorSeekBar.this);
                }
            }
        });
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable thumb = getThumb();
        if (!tracking || thumb == null) {
            return;
        }
        Rect bounds = thumb.getBounds();
        float centerX = getPaddingLeft() - getThumbOffset() + bounds.centerX();
        String text = String.valueOf(getProgress());
        float halfWidth = textPaint.measureText(text) / 2f + indicatorHeight / 3f;
        float gap = indicatorHeight / 8f;
        RectF bubble = new RectF(centerX - halfWidth, gap, centerX + halfWidth, indicatorHeight - gap);
        canvas.drawRoundRect(bubble, gap * 2, gap * 2, bubblePaint);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        canvas.drawText(text, centerX, bubble.centerY() - (metrics.ascent + metrics.descent) / 2f, textPaint);
    }
}
