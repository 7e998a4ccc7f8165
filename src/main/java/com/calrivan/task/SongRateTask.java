/*
 * Submits a song rating and reports the server's status, message and resulting average rating to a
 * DownloadCallback. onPreExecute calls listener.onStart, and doInBackground runs fetchRating on a
 * worker thread. onPostExecute then passes the "1"/"0" result to deliverRating, which converts the
 * stored average to an int.
 */
package com.calrivan.task;

import android.os.AsyncTask;

import com.calrivan.interfaces.DownloadCallback;
import com.calrivan.utils.ApiClient;
import com.calrivan.utils.AppConfig;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class SongRateTask extends AsyncTask {

    private DownloadCallback listener;
    private RequestBody request;
    private String message = "";
    private String successCode = "0";
    /**
     * Kept as text until delivery, and stays "0" unless an element contains rate_avg, so the
     * listener gets 0 by default.
     */
    private String rateAvg = "0";

    public SongRateTask(DownloadCallback listener, RequestBody request){

        this.listener = listener;
        this.request = request;
    }

    protected String fetchRating(String... params) {

        // The request is sent before the try block, so only the JSON parsing below is covered by
        // the catch.
        String response = ApiClient.getResponse(AppConfig.serverUrl, request);

        try {

            JSONObject jsonRootObject = new JSONObject(response);

            JSONArray jsonArray = jsonRootObject.getJSONArray("ONLINE_MP3");

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);

                successCode = jsonObject.getString("success");
                message = jsonObject.getString("msg");

                // rate_avg is optional, unlike success and msg, which throw when absent.
                if(jsonObject.has("rate_avg")){

                    rateAvg = jsonObject.getString("rate_avg");

                }

            }

            return "1";

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "0";
    }

    protected void deliverRating(String result){

        // Integer.parseInt turns the stored text into the int the callback expects, for example
        // "4" into 4.
        listener.onResult(result, successCode, message, Integer.parseInt(rateAvg));

        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {

        listener.onStart();

        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchRating();
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverRating((String) result);
    }
}
