package com.calrivan.item;

/**
 * Posted sticky by the player. type "buffer": state tells whether the song is loading; any
 * other type: state tells whether it is playing.
 */
public class PlayStateEvent {

    public final String type;
    public final Boolean state;

    public PlayStateEvent(String type, Boolean state) {
        this.type = type;
        this.state = state;
    }

    public String getType() {
        return type;
    }

    public Boolean getState() {
        return state;
    }
}
