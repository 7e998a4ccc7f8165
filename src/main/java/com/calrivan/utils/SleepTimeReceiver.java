package com.calrivan.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calrivan.mp3player.PlayerService;

/**
 * The sleep timer's alarm target: stops the player and clears the timer in SessionManager.
 */
public class SleepTimeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new SessionManager(context).setSleepTimer(false, 0, 0);
        // The running service is called directly: a background start of the service could be
        // refused, and with no running service there is nothing playing.
        if (PlayerService.getInstance() != null) {
            PlayerService.getInstance().stopPlayer();
        }
    }
}
