/*
 * Stand-in for Android-Image-Cropper's (2.x) CropImageView: shows an image fitted to the view and
 * marks the crop area, the largest square in the image's centre, dimming the rest. Guidelines
 * (a 3x3 grid in the crop area) are drawn always (ON), only while touched (ON_TOUCH) or never (OFF).
 * getCroppedImage() returns that centre square of the image.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    public enum Guidelines {
        OFF,
        ON_TOUCH,
        ON
    }

    private final Paint dimPaint = new Paint();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Guidelines guidelines = Guidelines.ON_TOUCH;
    private Bitmap bitmap;
    private boolean touching;

    public CropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        dimPaint.setColor(Color.argb(160, 0, 0, 0));
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        super.setImageBitmap(bitmap);
    }

    /** The largest centred square of the image, or null while no image is set. */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
            invalidate();
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            invalidate();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        float left = (bitmap.getWidth() - side) / 2f;
        float top = (bitmap.getHeight() - side) / 2f;
        RectF crop = new RectF(left, top, left + side, top + side);
        getImageMatrix().mapRect(crop);
        crop.offset(getPaddingLeft(), getPaddingTop());

        Path outside = new Path();
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        outside.addRect(crop, Path.Direction.CW);
        canvas.drawPath(outside, dimPaint);
        canvas.drawRect(crop, linePaint);

        if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && touching)) {
            for (int i = 1; i < 3; i++) {
                float x = crop.left + crop.width() * i / 3f;
                float y = crop.top + crop.height() * i / 3f;
                canvas.drawLine(x, crop.top, x, crop.bottom, linePaint);
                canvas.drawLine(crop.left, y, crop.right, y, linePaint);
            }
        }
    }
}
