/*
 * An online playlist record of six strings, fixed at construction and exposed only through
 * getters, so it never changes once built.
 */
package com.calrivan.item;

import java.io.Serializable;

/**
 * An online playlist record as the playlist list reply gives it.
 */
public class Playlist implements Serializable {

    private String id;
    private String name;
    private String image;
    private String thumb;
    private String nextPage;
    /**
     * Kept as the text it was given; nothing here converts it, so a caller that needs a count must
     * parse it.
     */
    private String totalRecords;

    public Playlist(String id, String name, String image, String thumb, String nextPage, String totalRecords) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.thumb = thumb;
        this.nextPage = nextPage;
        this.totalRecords = totalRecords;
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

    public String getTotalRecords() {
        return totalRecords;
    }
}
