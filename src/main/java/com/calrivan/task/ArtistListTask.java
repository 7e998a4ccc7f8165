/*
 * Fetches a list of artists from the server in the background and delivers them, with the server
 * status, to a PlaylistCallback on the UI thread. onPreExecute notifies listener.onStart, and
 * doInBackground runs fetchArtists with the request body given to the constructor. onPostExecute
 * then hands the "1"/"0" outcome to deliverArtists. The artists list and the status fields are
 * written by the worker thread and read only after it finishes.
 */
package com.calrivan.task;

import android.os.AsyncTask;

import com.calrivan.interfaces.PlaylistCallback;
import com.calrivan.item.Artist;
import com.calrivan.utils.ApiClient;
import com.calrivan.utils.AppConfig;

import java.util.ArrayList;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArtistListTask extends AsyncTask {

    private PlaylistCallback listener;
    private RequestBody request;
    private ArrayList<Artist> artists = new ArrayList<>();
    private String successCode = "0";
    private String message = "";

    public ArtistListTask(PlaylistCallback listener, RequestBody request){

        this.listener = listener;
        this.request = request;
    }

    /**
     * Each ONLINE_MP3 element without a success key becomes an Artist, in response order. An
     * element with a success key sets successCode and message, and the last such element wins.
     * Returns "1" if parsing finished and "0" on any exception, such as a missing artist_image
     * key; artists added before the failure stay in the list.
     */
    protected String fetchArtists(String... params) {

        try {
                String response = ApiClient.getResponse(AppConfig.serverUrl, request);

                JSONObject jsonRootObject = new JSONObject(response);

                JSONArray jsonArray = jsonRootObject.getJSONArray("ONLINE_MP3");

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    if(!jsonObject.has("success")) {

                        String id = jsonObject.getString("id");
                        String artistName = jsonObject.getString("artist_name");
                        String artistImage = jsonObject.getString("artist_image");
                        String artistImageThumb = jsonObject.getString("artist_image_thumb");
                        String nextPage = jsonObject.getString("next_page");

                        Artist artist = new Artist(id, artistName, artistImage, artistImageThumb, nextPage);

                        artists.add(artist);

                    }else{

                        successCode = jsonObject.getString("success");
                        message = jsonObject.getString("msg");
                    }
                }

            return "1";

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "0";
    }
    protected void deliverArtists(String result){

        // artists may be empty with result "1", for example when the array holds only a status
        // element.
        listener.onResult(result, successCode, message, artists);

        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {

        listener.onStart();

        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchArtists();
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverArtists((String) result);
    }
}
