package com.calrivan.item;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A playlist kept on the device, of online songs or of device songs. images holds the covers of
 * its first four songs (addresses for online songs, MediaStore album ids for device songs). An
 * instance with empty values posted on the bus means "the queue changed".
 */
public class PlaylistItem implements Serializable {

    private String id;
    private String name;
    private ArrayList<String> images;

    public PlaylistItem(String id, String name, ArrayList<String> images) {
        this.id = id;
        this.name = name;
        this.images = images;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<String> getImages() {
        return images;
    }
}
