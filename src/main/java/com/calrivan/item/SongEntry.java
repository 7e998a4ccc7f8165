package com.calrivan.item;

import java.io.Serializable;

/**
 * Serializable, so any field added here must be serializable too. The id is set only once, while
 * name, email and mobile have setters.
 */
public class SongEntry implements Serializable {

    private String id;
    private String name;
    private String email;
    private String mobile;

    public SongEntry(String id, String name, String email, String mobile) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.mobile = mobile;
    }

    public String getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getMobile() {
        return mobile;
    }
}
