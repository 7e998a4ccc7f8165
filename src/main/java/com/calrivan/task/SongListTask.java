/*
 * Loads a list of songs from the server in the background and returns them, with any status reply,
 * to an ArtistCallback. onPreExecute calls onStart, fetchSongs fills songs, status and message
 * during doInBackground, and onPostExecute passes them on through deliverResult. The reply may
 * hold songs directly in "ONLINE_MP3" or one level down in the first item's "songs_list".
 */
package com.calrivan.task;

import android.os.AsyncTask;

import com.calrivan.interfaces.ArtistCallback;
import com.calrivan.item.Song;
import com.calrivan.utils.ApiClient;
import com.calrivan.utils.AppConfig;

import java.util.ArrayList;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class SongListTask extends AsyncTask<String, String, String> {

    private ArtistCallback callback;
    private RequestBody request;
    private ArrayList<Song> songs = new ArrayList<>();
    private String status = "0";
    private String message = "";

    public SongListTask(ArtistCallback callback, RequestBody request) {
        this.callback = callback;
        this.request = request;
    }

    protected void onPreExecute() {
        callback.onStart();
        super.onPreExecute();
    }

    protected void onPostExecute(String result) {
        deliverResult(result);
    }

    protected String fetchSongs(String... params) {
        try {
            String response = ApiClient.getResponse(AppConfig.serverUrl, request);
            JSONObject jsonRootObject = new JSONObject(response);
            JSONArray jsonArray = jsonRootObject.getJSONArray("ONLINE_MP3");

            // The length check keeps getJSONObject(0) from throwing on an empty array. When the
            // first item has "songs_list", that inner array replaces the outer one, and the outer
            // array's other items are not read. For example, [{"songs_list":[s1,s2]}] yields s1
            // and s2.
            if (jsonArray.length() > 0) {
                JSONObject first = jsonArray.getJSONObject(0);
                if (first.has("songs_list"))
                    jsonArray = jsonArray.getJSONObject(0).getJSONArray("songs_list");
            }

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject object = jsonArray.getJSONObject(i);

                // Items with a "success" key carry status and msg instead of a song. The last such
                // item sets the values passed on.
                if (!object.has("success")) {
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

                    // Spaces in the two thumbnail URLs become "%20". All other fields are kept as
                    // read.
                    mp3_thumbnail_b = mp3_thumbnail_b.replace(" ", "%20");
                    mp3_thumbnail_s = mp3_thumbnail_s.replace(" ", "%20");

                    // The constructor's argument order differs from the order the fields are read,
                    // so match fields by position.
                    Song song = new Song(id, cat_id, category_name, mp3_artist, mp3_url,
                            mp3_thumbnail_b, mp3_thumbnail_s, mp3_title, mp3_duration, mp3_description,
                            total_rate, rate_avg, total_views, total_download, mp3_sanatci_id, s_album_id,
                            song_id, next_page);
                    songs.add(song);

                } else {
                    status = object.getString("success");
                    message = object.getString("msg");
                }

            }

            // Reached only if every item parsed. An exception returns "0", but songs added before
            // it are still delivered.
            return "1";

        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    protected void deliverResult(String result) {
        callback.onResult(result, status, message, songs);
        super.onPostExecute(result);
    }

    @Override
    protected String doInBackground(String... strings) {
        return fetchSongs(strings);
    }
}
