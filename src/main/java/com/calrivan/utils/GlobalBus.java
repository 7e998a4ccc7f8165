package com.calrivan.utils;

import org.greenrobot.eventbus.EventBus;

/**
 * The one event bus the player and the screens share.
 */
public class GlobalBus {

    public static EventBus getBus() {
        return EventBus.getDefault();
    }
}
