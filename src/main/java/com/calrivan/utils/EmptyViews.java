package com.calrivan.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calrivan.mp3player.R;

/**
 * The view a list screen shows in place of its empty list: no internet, server error or no data,
 * each with its message and a Retry button.
 */
public final class EmptyViews {

    private EmptyViews() {
    }

    /**
     * Shows content when hasItems, else fills container with the view that matches message: the
     * no-internet or the server-error view for those two messages, the no-data view for any other.
     * Retry runs retry; a list kept on the device passes null, since retrying changes nothing
     * there, and the button is hidden.
     */
    @SuppressLint("InflateParams")
    public static void show(Context context, View content, FrameLayout container, boolean hasItems,
                            String message, View.OnClickListener retry) {
        if (hasItems) {
            content.setVisibility(View.VISIBLE);
            container.setVisibility(View.GONE);

        } else {
            content.setVisibility(View.GONE);
            container.setVisibility(View.VISIBLE);
            container.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout;
            if (message.equals(context.getString(R.string.err_internet_not_conn))) {
                layout = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (message.equals(context.getString(R.string.err_server))) {
                layout = inflater.inflate(R.layout.layout_err_server, null);
            } else {
                layout = inflater.inflate(R.layout.layout_err_nodata, null);
            }
            TextView messageView = layout.findViewById(R.id.tv_empty_msg);
            messageView.setText(message);

            View retryButton = layout.findViewById(R.id.btn_empty_try);
            if (retry != null) {
                retryButton.setOnClickListener(retry);
            } else {
                retryButton.setVisibility(View.GONE);
            }
            container.addView(layout);
        }
    }
}
