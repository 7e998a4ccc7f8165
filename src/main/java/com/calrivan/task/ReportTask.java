/*
 * Runs the request off the UI thread and reports back to a ProgressCallback. onStart fires before
 * the network call, fetchStatus fills status and message during doInBackground, and onPostExecute
 * forwards them through deliverResult.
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
 * Posts request to AppConfig.serverUrl and reports one status/message pair. Result "1" means the
 * reply parsed; "0" means any exception, including a missing key.
 */
public class ReportTask extends AsyncTask<String, String, String> {

    private ProgressCallback callback;
    /**
     * These defaults reach the callback unchanged when the reply's array is empty or parsing fails
     * before the first item.
     */
    private String status = "0";
    private String message = "";
    private RequestBody request;

    public ReportTask(ProgressCallback callback, RequestBody request) {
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

            // Each item overwrites the pair, so with several items only the last one's values
            // remain. An item without "success" or "msg" throws, and the result becomes "0".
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
