/*
 * Carries every field of one song as strings, most of them fixed at construction. Only the three
 * rating fields change afterwards, through setTotalRate, setAverageRating and setUserRating, so a
 * song keeps its identity and location while its rating figures are refreshed in place. The
 * constructor takes eighteen positional arguments. Callers that copy a song, as DownloadService
 * does, must repeat that order exactly and replace only the slots they change.
 */
package com.calrivan.item;

import java.io.Serializable;

/**
 * One song. For online songs url, image and imageSmall are addresses; for a downloaded song url
 * is the saved file's path; for a device song image and imageSmall hold its MediaStore album id.
 * songKey is the reply's song_id, sent back as music_id. userRating is this device's own rating,
 * filled in after the single_song reply.
 */
public class Song implements Serializable {

    private String id;
    private String catId;
    private String category;
    private String artist;
    private String url;
    private String image;
    private String imageSmall;
    private String title;
    private String duration;
    private String descUrl;
    private String totalRate;
    private String averageRating;
    private String views;
    private String downloads;
    private String artistId;
    private String albumId;
    private String songKey;
    private String nextPage;
    /**
     * Not a constructor argument, and starts as "" rather than null, so getUserRating returns a
     * non-null value until setUserRating is called.
     */
    private String userRating = "";

    /**
     * All the arguments are strings, so swapping two of them still compiles; keep call sites in
     * the same order as the field list.
     */
    public Song(String id, String catId, String category, String artist, String url, String image,
                String imageSmall, String title, String duration, String descUrl, String totalRate,
                String averageRating, String views, String downloads, String artistId, String albumId,
                String songKey, String nextPage) {
        this.id = id;
        this.catId = catId;
        this.category = category;
        this.artist = artist;
        this.url = url;
        this.image = image;
        this.imageSmall = imageSmall;
        this.title = title;
        this.duration = duration;
        this.descUrl = descUrl;
        this.totalRate = totalRate;
        this.averageRating = averageRating;
        this.views = views;
        this.downloads = downloads;
        this.artistId = artistId;
        this.albumId = albumId;
        this.songKey = songKey;
        this.nextPage = nextPage;
    }

    public String getId() {
        return id;
    }

    public String getCatId() {
        return catId;
    }

    public String getCategory() {
        return category;
    }

    public String getArtist() {
        return artist;
    }

    public String getUrl() {
        return url;
    }

    public String getImage() {
        return image;
    }

    public String getImageSmall() {
        return imageSmall;
    }

    public String getTitle() {
        return title;
    }

    public String getDuration() {
        return duration;
    }

    public String getDescUrl() {
        return descUrl;
    }

    public String getTotalRate() {
        return totalRate;
    }

    /**
     * A change here is seen by every holder of this same object, but not by copies serialized
     * before the change.
     */
    public void setTotalRate(String totalRate) {
        this.totalRate = totalRate;
    }

    public String getAverageRating() {
        return averageRating;
    }

    public void setAverageRating(String averageRating) {
        this.averageRating = averageRating;
    }

    public String getViews() {
        return views;
    }

    public String getDownloads() {
        return downloads;
    }

    public String getArtistId() {
        return artistId;
    }

    public String getAlbumId() {
        return albumId;
    }

    public String getSongKey() {
        return songKey;
    }

    public String getNextPage() {
        return nextPage;
    }

    public String getUserRating() {
        return userRating;
    }

    /**
     * The only way userRating gets a value other than its initial "".
     */
    public void setUserRating(String userRating) {
        this.userRating = userRating;
    }
}
