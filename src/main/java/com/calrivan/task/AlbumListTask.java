/*
 * Fetches a page of albums from the server on a background thread and hands them to a
 * SongListCallback on the UI thread. AsyncTask first calls onPreExecute, which calls
 * listener.onStart. It then runs doInBackground, where fetchAlbums posts the stored request body
 * and parses the ONLINE_MP3 array. Finally onPostExecute passes the "1"/"0" result, the collected
 * status and the albums to deliverAlbums. The albums list, successCode and message are instance
 * fields written on the worker thread and read afterwards on the UI thread.
 */
package com.calrivan.task;

import android.os.AsyncTask;

import com.calrivan.interfaces.SongListCallback;
import com.calrivan.item.EqualizerChangeEvent;
import com.calrivan.utils.ApiClient;
import com.calrivan.utils.AppConfig;

import java.util.ArrayList;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumListTask extends AsyncTask {

    private SongListCallback listener;
    private RequestBody request;
    /**
     * Filled by fetchAlbums; stays empty if the response holds only a status element or parsing
     * fails before the first album.
     */
    private ArrayList<EqualizerChangeEvent> albums = new ArrayList<>();
    /**
     * The default "0" and the empty message reach the listener unless an element carrying a
     * success key overwrites them.
     */
    private String successCode = "0";
    private String message = "";

    public AlbumListTask(SongListCallback listener, RequestBody request){

        this.listener = listener;
        this.request = request;
    }

    /**
     * Returns "1" when the whole response parsed and "0" on any exception; "1" says nothing about
     * the server's own success code. Entries without a success key become albums, and entries with
     * one supply the status. For example, [{aid..},{aid..},{success:"1",msg:"ok"}] yields two
     * albums, successCode "1" and message "ok". A failure part-way leaves the albums already added
     * in the list.
     */
    protected String fetchAlbums(String... params) {

        try {

                String response = ApiClient.getResponse(AppConfig.serverUrl, request);

                JSONObject jsonRootObject = new JSONObject(response);

                JSONArray jsonArray = jsonRootObject.getJSONArray("ONLINE_MP3");

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    if(!jsonObject.has("success")) {

                        String albumId = jsonObject.getString("aid");
                        String albumName = jsonObject.getString("album_name");
                        String albumImage = jsonObject.getString("album_image");
                        String albumImageThumb = jsonObject.getString("album_image_thumb");
                        String nextPage = jsonObject.getString("next_page");

                        EqualizerChangeEvent album = new EqualizerChangeEvent(albumId, albumName, albumImage, albumImageThumb, nextPage);

                        albums.add(album);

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

    protected void deliverAlbums(String result){

        // Runs on the UI thread, so the listener may update views; the albums field itself is
        // passed to it.
        listener.onResult(result, successCode, message, albums);

        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {

        listener.onStart();

        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchAlbums();
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverAlbums((String) result);
    }
}
