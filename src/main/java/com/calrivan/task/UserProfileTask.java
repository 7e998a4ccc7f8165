/*
 * Requests the user's profile in the background. For each ONLINE_MP3 element it reads success,
 * user_id, name, email and phone into a new SongEntry assigned to AppConfig.currentUser.
 * onPreExecute calls listener.onStart, and doInBackground runs fetchProfile. onPostExecute hands
 * the result to deliverProfile, which reports to the ProgressCallback. Screens read the profile
 * from AppConfig.currentUser after onResult.
 */
package com.calrivan.task;

import android.os.AsyncTask;

import com.calrivan.interfaces.ProgressCallback;
import com.calrivan.item.SongEntry;
import com.calrivan.utils.ApiClient;
import com.calrivan.utils.AppConfig;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the user profile and stores it in the static AppConfig.currentUser. The listener gets
 * only the status.
 */
public class UserProfileTask extends AsyncTask {

    private ProgressCallback listener;
    private RequestBody request;
    private String successCode = "0";
    /**
     * Never assigned by fetchProfile, so listeners always receive an empty message.
     */
    private String message = "";

    public UserProfileTask(ProgressCallback listener, RequestBody request){

        this.listener = listener;
        this.request = request;
    }

    /**
     * Returns "1" once all elements have been parsed and "0" on any exception. With several
     * elements, the last complete one ends up in AppConfig.currentUser.
     */
    protected String fetchProfile(String... params) {

        try {
            String response = ApiClient.getResponse(AppConfig.serverUrl, request);

            JSONObject jsonRootObject = new JSONObject(response);

            JSONArray jsonArray = jsonRootObject.getJSONArray("ONLINE_MP3");

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);

                // The profile fields are read whatever value success holds.
                successCode = jsonObject.getString("success");

                // user_id is read before name, email and phone. If any of them is missing,
                // AppConfig.currentUser keeps its previous value and "0" is returned.
                String userId = jsonObject.getString("user_id");

                if (userId != null) {

                    String name = jsonObject.getString("name");
                    String email = jsonObject.getString("email");
                    String phone = jsonObject.getString("phone");

                    AppConfig.currentUser = new SongEntry(userId, name, email, phone);

                }else{

                    successCode = "0";
                }
            }

            return "1";

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "0";
    }

    protected void deliverProfile(String result){

        // result and successCode report status only; the profile itself is in
        // AppConfig.currentUser.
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
        return fetchProfile();
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverProfile((String) result);
    }
}
