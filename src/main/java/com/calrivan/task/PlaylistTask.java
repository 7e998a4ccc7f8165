/*
 * Fetches a page of playlists from the server on a background thread and returns them, with any
 * status reply, to an AlbumCallback. onPreExecute calls onStart, doInBackground fills the task's
 * fields through fetchPlaylists, and onPostExecute passes those fields on through deliverResult.
 */
package com.calrivan.task;

import android.os.AsyncTask;

import com.calrivan.interfaces.AlbumCallback;
import com.calrivan.item.Playlist;
import com.calrivan.utils.ApiClient;
import com.calrivan.utils.AppConfig;

import java.util.ArrayList;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaylistTask extends AsyncTask<String, String, String> {

    private AlbumCallback callback;
    private RequestBody request;

    /**
     * Stays "0" with an empty message unless some item in the reply carries a "success" key, and
     * these defaults then reach the callback.
     */
    private String status = "0";
    private String message = "";
    private ArrayList<Playlist> playlists = new ArrayList<>();

    public PlaylistTask(AlbumCallback callback, RequestBody request) {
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

    /**
     * The varargs are not read, so the RequestBody given to the constructor decides what is
     * fetched. Returns "1" when the whole reply parsed. Any exception, such as a missing key,
     * returns "0", and playlists added before the failure are still delivered.
     */
    protected String fetchPlaylists(String... params) {
        try {
            String response = ApiClient.getResponse(AppConfig.serverUrl, request);
            JSONObject jsonRootObject = new JSONObject(response);
            JSONArray jsonArray = jsonRootObject.getJSONArray("ONLINE_MP3");

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject object = jsonArray.getJSONObject(i);

                // An item with a "success" key is a status record, not a playlist. If several
                // appear, the last one's values win.
                if (!object.has("success")) {
                    String pid = object.getString("pid");
                    String playlist_name = object.getString("playlist_name");
                    String playlist_image = object.getString("playlist_image");
                    String playlist_image_thumb = object.getString("playlist_image_thumb");
                    String next_page = object.getString("next_page");
                    String total_records = object.getString("total_records");

                    Playlist playlist = new Playlist(pid, playlist_name, playlist_image,
                            playlist_image_thumb, next_page, total_records);
                    playlists.add(playlist);

                } else {
                    status = object.getString("success");
                    message = object.getString("msg");
                }

            }
            return "1";

        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    protected void deliverResult(String result) {
        callback.onResult(result, status, message, playlists);
        super.onPostExecute(result);
    }

    @Override
    protected String doInBackground(String... strings) {
        return fetchPlaylists(strings);
    }
}
