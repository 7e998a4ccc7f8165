package com.calrivan.item;

import java.io.Serializable;

/**
 * An album record. The playlist screens also receive it, posted sticky on the bus, as the
 * signal that the play state changed and the playing marker needs a refresh.
 */
public class EqualizerChangeEvent implements Serializable {

    private String id;
    private String name;
    private String image;
    private String thumb;
    private String nextPage;

    public EqualizerChangeEvent(String id, String name, String image, String thumb, String nextPage) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.thumb = thumb;
        this.nextPage = nextPage;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getThumb() {
        return thumb;
    }

    public String getNextPage() {
        return nextPage;
    }
}
