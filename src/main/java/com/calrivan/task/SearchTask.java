/*
 * Runs a server search in the background and hands the matching albums, artists and songs to a
 * SyncCallback in one onLoaded call. The reply's "ONLINE_MP3" value is an object holding three
 * arrays. They are parsed in a fixed order, albums, then artists, then songs, into the task's
 * lists. No status or message is read, so the callback gets only the "1"/"0" result and the lists.
 */
package com.calrivan.task;

import android.os.AsyncTask;

import com.calrivan.interfaces.SyncCallback;
import com.calrivan.item.Artist;
import com.calrivan.item.EqualizerChangeEvent;
import com.calrivan.item.Song;
import com.calrivan.utils.ApiClient;
import com.calrivan.utils.AppConfig;

import java.util.ArrayList;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchTask extends AsyncTask<String, String, String> {

    private SyncCallback callback;
    private ArrayList<Song> songs = new ArrayList<>();
    /**
     * Holds the album results, each built from an album's id, name, image, thumbnail and
     * next_page.
     */
    private ArrayList<EqualizerChangeEvent> albums = new ArrayList<>();
    private ArrayList<Artist> artists = new ArrayList<>();
    private RequestBody request;

    public SearchTask(SyncCallback callback, RequestBody request) {
        this.callback = callback;
        this.request = request;
    }

    protected void onPreExecute() {
        callback.onStart();
        super.onPreExecute();
    }

    protected void onPostExecute(String result) {
        deliverResults(result);
    }

    /**
     * Returns "1" only when all three arrays parsed fully. Any exception returns "0", yet lists
     * filled before it are still delivered. If "search_artist" is missing, for example, the albums
     * are kept while artists and songs stay empty.
     */
    protected String fetchSearchResults(String... params) {
        try {
            String response = ApiClient.getResponse(AppConfig.serverUrl, request);
            JSONObject jsonRootObject = new JSONObject(response);
            // Here "ONLINE_MP3" must be an object rather than an array, or getJSONObject throws.
            JSONObject jsonRoot = jsonRootObject.getJSONObject("ONLINE_MP3");

            JSONArray albumArray = jsonRoot.getJSONArray("search_album");
            for (int i = 0; i < albumArray.length(); i++) {

                JSONObject object = albumArray.getJSONObject(i);
                String id = object.getString("aid");
                String album_name = object.getString("album_name");
                String album_image = object.getString("album_image");
                String album_image_thumb = object.getString("album_image_thumb");
                String next_page = object.getString("next_page");
                EqualizerChangeEvent album = new EqualizerChangeEvent(
                        id, album_name, album_image, album_image_thumb, next_page);
                albums.add(album);
            }

            JSONArray artistArray = jsonRoot.getJSONArray("search_artist");
            for (int i = 0; i < artistArray.length(); i++) {

                JSONObject object = artistArray.getJSONObject(i);
                String id = object.getString("id");
                String artist_name = object.getString("artist_name");
                String artist_image = object.getString("artist_image");
                String artist_image_thumb = object.getString("artist_image_thumb");
                String next_page = object.getString("next_page");
                Artist artist = new Artist(id, artist_name, artist_image, artist_image_thumb, next_page);
                artists.add(artist);
            }


            // Every key read below is required. The first item missing one stops the loop, so
            // songs after it are not added.
            JSONArray songArray = jsonRoot.getJSONArray("search_songs");
            for (int i = 0; i < songArray.length(); i++) {

                JSONObject object = songArray.getJSONObject(i);
                String id = object.getString("id");
                String mp3_sanatci_id = object.getString("mp3_sanatci_id");
                String s_album_id = object.getString("s_album_id");
                String cat_id = object.getString("cat_id");
                String category_name = object.getString("category_name");
                String mp3_artist = object.getString("mp3_artist");
                String mp3_title = object.getString("mp3_title");
                String mp3_url = object.getString("mp3_url");
                String mp3_description = object.getString("mp3_description");
                String mp3_duration = object.getString("mp3_duration");
                String mp3_thumbnail_b = object.getString("mp3_thumbnail_b");
                String mp3_thumbnail_s = object.getString("mp3_thumbnail_s");
                String total_rate = object.getString("total_rate");
                String rate_avg = object.getString("rate_avg");
                String total_views = object.getString("total_views");
                String total_download = object.getString("total_download");
                String song_id = object.getString("song_id");
                String next_page = object.getString("next_page");

                // Only the thumbnail URLs are encoded this way, so "a b.jpg" becomes "a%20b.jpg".
                // mp3_url is passed on as read.
                mp3_thumbnail_b = mp3_thumbnail_b.replace(" ", "%20");
                mp3_thumbnail_s = mp3_thumbnail_s.replace(" ", "%20");

                // Song's constructor takes the fields in its own order, not the order they are
                // read above, so any new field must be placed by position.
                Song song = new Song(id, cat_id, category_name, mp3_artist, mp3_url,
                        mp3_thumbnail_b, mp3_thumbnail_s, mp3_title, mp3_duration, mp3_description,
                        total_rate, rate_avg, total_views, total_download, mp3_sanatci_id, s_album_id,
                        song_id, next_page);
                songs.add(song);
            }

            return "1";

        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    protected void deliverResults(String result) {
        callback.onLoaded(result, songs, artists, albums);
        super.onPostExecute(result);
    }

    @Override
    protected String doInBackground(String... strings) {
        return fetchSearchResults(strings);
    }
}
