/*
 * Executes the request in the background and reports back to a ProgressCallback. onPreExecute
 * calls onStart, doInBackground fills status and message through fetchStatus, and onPostExecute
 * hands them to onResult through deliverResult.
 */
package com.calrivan.task;

import android.os.AsyncTask;

import com.calrivan.interfaces.ProgressCallback;
import com.calrivan.utils.ApiClient;
import com.calrivan.utils.AppConfig;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends request to AppConfig.serverUrl and hands back a single status/message pair. Result "1"
 * means parsing succeeded; "0" means an exception was caught.
 */
public class SimpleStatusTask extends AsyncTask<String, String, String> {

    private ProgressCallback callback;
    /**
     * If the array is empty or parsing fails before any item, the callback receives "0" and an
     * empty message.
     */
    private String status = "0";
    private String message = "";
    private RequestBody request;

    public SimpleStatusTask(ProgressCallback callback, RequestBody request) {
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

    protected String fetchStatus(String... params) {
        try {
            String response = ApiClient.getResponse(AppConfig.serverUrl, request);
            JSONObject jsonRootObject = new JSONObject(response);
            JSONArray jsonArray = jsonRootObject.getJSONArray("ONLINE_MP3");

            // Later items overwrite earlier ones, so only the last item's pair is delivered. A
            // missing "success" or "msg" key throws and turns the result into "0".
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonobject = jsonArray.getJSONObject(i);
                status = jsonobject.getString("success");
                message = jsonobject.getString("msg");
            }
            return "1";

        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    protected void deliverResult(String result) {
        callback.onResult(result, status, message);
        super.onPostExecute(result);
    }

    @Override
    protected String doInBackground(String... strings) {
        return fetchStatus(strings);
    }
}
