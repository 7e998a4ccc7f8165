/*
 * Holds one playlist's id, name, artist, artwork, description and song list, all set once in the
 * constructor and read through getters.
 */
package com.calrivan.item;

import java.util.ArrayList;

public class PlaylistInfo {

    private String id;
    private String name;
    private String artist;
    private String artwork;
    private String description;
    /**
     * The constructor stores the list reference it is given and getSongs returns that same
     * reference, so changes through either are seen by both.
     */
    private ArrayList<Song> songs;

    public PlaylistInfo(String id, String name, String artist, String artwork, String description, ArrayList<Song> songs) {
        this.id = id;
        this.name = name;
        this.artist = artist;
        this.artwork = artwork;
        this.description = description;
        this.songs = songs;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getArtist() {
        return artist;
    }

    public String getArtwork() {
        return artwork;
    }

    public String getDescription() {
        return description;
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }
}
