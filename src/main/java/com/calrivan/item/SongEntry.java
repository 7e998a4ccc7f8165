package com.calrivan.item;

import java.io.Serializable;

/**
 * Serializable, so any field added here must be serializable too. The id is set only once, while
 * title, url and type have setters.
 */
public class SongEntry implements Serializable {

    private String id;
    private String title;
    private String url;
    private String type;

    public SongEntry(String id, String title, String url, String type) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
