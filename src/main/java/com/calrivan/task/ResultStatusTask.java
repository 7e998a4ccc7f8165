/*
 * Runs a request in the background and reports the server's status code and message to a
 * ProgressCallback; nothing else is parsed. onPreExecute calls listener.onStart, and
 * doInBackground runs fetchResult. onPostExecute passes that result to deliverResult, which calls
 * listener.onResult.
 */
package com.calrivan.task;

import android.os.AsyncTask;

import com.calrivan.interfaces.ProgressCallback;
import com.calrivan.utils.ApiClient;
import com.calrivan.utils.AppConfig;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultStatusTask extends AsyncTask {

    private ProgressCallback listener;
    private RequestBody request;
    private String successCode = "0";
    private String message = "";

    public ResultStatusTask(ProgressCallback listener, RequestBody request){

        this.listener = listener;
        this.request = request;
    }

    /**
     * Reads success and msg from each ONLINE_MP3 element, with the last element overwriting
     * earlier ones. A missing key or malformed JSON gives "0", while an empty array gives "1" with
     * the default status "0".
     */
    protected String fetchResult(String... params) {

        try {
            String response = ApiClient.getResponse(AppConfig.serverUrl, request);

            JSONObject jsonRootObject = new JSONObject(response);

            JSONArray jsonArray = jsonRootObject.getJSONArray("ONLINE_MP3");

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);

                successCode = jsonObject.getString("success");
                message = jsonObject.getString("msg");

            }

            return "1";

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "0";
    }

    protected void deliverResult(String result){

        // A "1" result with successCode "0" means the reply parsed but the server reported no
        // success.
        listener.onResult(result, successCode, message);

        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {

        listener.onStart();

        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchResult();
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((String) result);
    }
}
