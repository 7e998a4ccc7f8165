/*
 * Fetches the current user's rating for a song and delivers it as an int to a DownloadCallback.
 * onPreExecute calls listener.onStart, and doInBackground runs fetchRate on a worker thread.
 * onPostExecute casts the Boolean result and passes it to deliverRate. No status or message is
 * parsed, so the listener gets empty strings for both.
 */
package com.calrivan.task;

import android.os.AsyncTask;

import com.calrivan.interfaces.DownloadCallback;
import com.calrivan.utils.ApiClient;
import com.calrivan.utils.AppConfig;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRateTask extends AsyncTask {

    private DownloadCallback listener;
    RequestBody request;
    /**
     * Stays "0" when the array is empty or parsing fails, so the listener then receives 0.
     */
    private String userRate = "0";

    public UserRateTask(DownloadCallback listener, RequestBody request){

        this.listener = listener;
        this.request = request;
    }

    /**
     * Returns true when parsing succeeded and false on any exception; with several elements, the
     * last user_rate wins.
     */
    protected Boolean fetchRate(String... params) {

        String response = ApiClient.getResponse(AppConfig.serverUrl, request);

        try {

            JSONObject jsonRootObject = new JSONObject(response);

            JSONArray jsonArray = jsonRootObject.getJSONArray("ONLINE_MP3");

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);
                userRate = jsonObject.getString("user_rate");
            }

            return true;

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    protected void deliverRate(Boolean result){

        // The Boolean becomes "true" or "false" here, unlike the "1"/"0" result strings of the
        // other tasks.
        listener.onResult(String.valueOf(result), "", "", Integer.parseInt(userRate));

        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {

        listener.onStart();

        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchRate();
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverRate((Boolean) result);
    }
}
