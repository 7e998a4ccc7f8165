/*
 * Stand-in for kakajika's RelativePopupWindow: a PopupWindow shown at a position relative to an
 * anchor view (above, below, centred, left, right, or aligned with one of its edges). The offsets
 * are computed from the content view's measured size.
 */
package com.labo.kaji.relativepopupwindow;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RelativePopupWindow extends PopupWindow {

    @IntDef({VerticalPosition.CENTER, VerticalPosition.ABOVE, VerticalPosition.BELOW,
            VerticalPosition.ALIGN_TOP, VerticalPosition.ALIGN_BOTTOM})
    @Retention(RetentionPolicy.SOURCE)
    public @interface VerticalPosition {
        int CENTER = 0;
        int ABOVE = 1;
        int BELOW = 2;
        int ALIGN_TOP = 3;
        int ALIGN_BOTTOM = 4;
    }

    @IntDef({HorizontalPosition.CENTER, HorizontalPosition.LEFT, HorizontalPosition.RIGHT,
            HorizontalPosition.ALIGN_LEFT, HorizontalPosition.ALIGN_RIGHT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface HorizontalPosition {
        int CENTER = 0;
        int LEFT = 1;
        int RIGHT = 2;
        int ALIGN_LEFT = 3;
        int ALIGN_RIGHT = 4;
    }

    public RelativePopupWindow(Context context) {
        super(context);
    }

    public void showOnAnchor(View anchor, @VerticalPosition int vertPos, @HorizontalPosition int horizPos) {
        showOnAnchor(anchor, vertPos, horizPos, true);
    }

    /**
     * Shows the popup next to the anchor. With fitInScreen the window manager keeps the popup on
     * the screen; without it the popup is placed exactly, even if part of it falls off.
     */
    public void showOnAnchor(View anchor, @VerticalPosition int vertPos, @HorizontalPosition int horizPos,
                             boolean fitInScreen) {
        View content = getContentView();
        content.measure(measureSpec(getWidth()), measureSpec(getHeight()));
        int popupWidth = content.getMeasuredWidth();
        int popupHeight = content.getMeasuredHeight();
        int anchorWidth = anchor.getWidth();
        int anchorHeight = anchor.getHeight();

        // Offsets from the anchor's bottom-left corner, where showAsDropDown puts the popup.
        int x;
        switch (horizPos) {
            case HorizontalPosition.LEFT:
                x = -popupWidth;
                break;
            case HorizontalPosition.RIGHT:
                x = anchorWidth;
                break;
            case HorizontalPosition.ALIGN_RIGHT:
                x = anchorWidth - popupWidth;
                break;
            case HorizontalPosition.ALIGN_LEFT:
                x = 0;
                break;
            default:
                x = (anchorWidth - popupWidth) / 2;
                break;
        }
        int y;
        switch (vertPos) {
            case VerticalPosition.ABOVE:
                y = -anchorHeight - popupHeight;
                break;
            case VerticalPosition.BELOW:
                y = 0;
                break;
            case VerticalPosition.ALIGN_TOP:
                y = -anchorHeight;
                break;
            case VerticalPosition.ALIGN_BOTTOM:
                y = -popupHeight;
                break;
            default:
                y = -(anchorHeight + popupHeight) / 2;
                break;
        }

        setClippingEnabled(fitInScreen);
        if (fitInScreen) {
            showAsDropDown(anchor, x, y);
        } else {
            int[] location = new int[2];
            anchor.getLocationInWindow(location);
            showAtLocation(anchor, Gravity.NO_GRAVITY,
                    location[0] + x, location[1] + anchorHeight + y);
        }
    }

    private static int measureSpec(int size) {
        if (size == ViewGroup.LayoutParams.WRAP_CONTENT || size == ViewGroup.LayoutParams.MATCH_PARENT) {
            return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }
}
