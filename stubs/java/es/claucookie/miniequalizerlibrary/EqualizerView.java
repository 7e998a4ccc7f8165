/*
 * Stand-in for claucookie's mini equalizer EqualizerView: three bars that move up and down while
 * animating (animateBars) and rest low when stopped (stopBars). Usable from XML layouts; the bars
 * take the theme's accent colour.
 */
package es.claucookie.miniequalizerlibrary;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A single View that draws three rectangles here, whereas the library's EqualizerView is a
 * LinearLayout holding three bar views.
 */
public class EqualizerView extends View {

    private static final int BAR_COUNT = 3;
    private static final float REST_LEVEL = 0.25f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private boolean animating;

    public EqualizerView(Context context) {
        this(context, null);
    }

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The colour comes only from the theme accent in this stub, and the library's
        // foregroundColor and animDuration layout attributes are ignored; the cycle is fixed at
        // 1200 ms.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        paint.setColor(a.getColor(0, Color.GRAY));
        a.recycle();
        animator.setDuration(1200);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
    }

    public void animateBars() {
        animating = true;
        if (getWindowToken() != null && !animator.isStarted()) {
            animator.start();
        }
    }

    public void stopBars() {
        animating = false;
        animator.cancel();
        invalidate();
    }

    public boolean isAnimating() {
        return animating;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (animating && !animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = getWidth() - left - getPaddingRight();
        int height = getHeight() - top - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        float slot = width / (float) BAR_COUNT;
        float gap = slot / 4f;
        Object value = animator.getAnimatedValue();
        float phase = value instanceof Float ? (Float) value : 0f;
        for (int i = 0; i < BAR_COUNT; i++) {
            float level = REST_LEVEL;
            if (animating) {
                // Each bar runs through its own sine wave, so the bars move out of step.
                double angle = 2 * Math.PI * (phase * (i + 1) + i / (double) BAR_COUNT);
                level = (float) (0.2 + 0.8 * (0.5 + 0.5 * Math.sin(angle)));
            }
            float barLeft = left + i * slot + gap / 2f;
            float barBottom = top + height;
            canvas.drawRect(barLeft, barBottom - level * height, barLeft + slot - gap, barBottom, paint);
        }
    }
}
