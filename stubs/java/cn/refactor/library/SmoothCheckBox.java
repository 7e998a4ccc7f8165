/*
 * Stand-in for andyxialm's SmoothCheckBox: a round check box usable from XML layouts, drawn to fit
 * whatever size it is given. Unchecked it is a white circle with a grey ring; checked it is filled
 * with the theme's accent colour and shows a white tick. A tap toggles it; isChecked()/setChecked()
 * read and set it.
 */
package cn.refactor.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

public class SmoothCheckBox extends View implements Checkable {

    private static final int DEFAULT_SIZE_DP = 25;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tickPath = new Path();
    private final int checkedColor;
    private boolean checked;

    public SmoothCheckBox(Context context) {
        this(context, null);
    }

    /**
     * Only the theme's accent colour is read; the layout attributes passed in are ignored, unlike
     * the library, whose XML attributes set the colours, stroke width and animation duration.
     */
    public SmoothCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        checkedColor = a.getColor(0, Color.parseColor("#FB4846"));
        a.recycle();
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.parseColor("#DFDFDF"));
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        tickPaint.setStrokeJoin(Paint.Join.ROUND);
        tickPaint.setColor(Color.WHITE);
        setClickable(true);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            invalidate();
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public boolean performClick() {
        // A tap toggles and redraws at once, where the library animates the fill and the tick.
        toggle();
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float stroke = Math.max(1f, size / 12f);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = size / 2f - stroke;
        if (radius <= 0) {
            return;
        }
        fillPaint.setColor(checked ? checkedColor : Color.WHITE);
        canvas.drawCircle(cx, cy, radius, fillPaint);
        if (checked) {
            tickPaint.setStrokeWidth(stroke * 1.5f);
            tickPath.reset();
            tickPath.moveTo(cx - radius * 0.45f, cy);
            tickPath.lineTo(cx - radius * 0.1f, cy + radius * 0.35f);
            tickPath.lineTo(cx + radius * 0.5f, cy - radius * 0.3f);
            canvas.drawPath(tickPath, tickPaint);
        } else {
            ringPaint.setStrokeWidth(stroke);
            canvas.drawCircle(cx, cy, radius, ringPaint);
        }
    }
}
