/*
 * Sends a login request in the background and reports the outcome to a ShareCallback, including
 * the user id and name on success. onPreExecute calls listener.onStart, and doInBackground runs
 * fetchLogin. onPostExecute then hands the "1"/"0" result to deliverLogin, together with the
 * parsed status, message and user fields.
 */
package com.calrivan.task;

import android.os.AsyncTask;

import com.calrivan.interfaces.ShareCallback;
import com.calrivan.utils.ApiClient;
import com.calrivan.utils.AppConfig;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginTask extends AsyncTask {

    private ShareCallback listener;
    private RequestBody request;
    /**
     * userId and userName stay empty unless an element reports success "1".
     */
    private String userId = "";
    private String userName = "";
    private String successCode = "0";
    private String message = "";

    public LoginTask(ShareCallback listener, RequestBody request){

        this.listener = listener;
        this.request = request;
    }

    protected String fetchLogin(String... params) {

        try {

                String response = ApiClient.getResponse(AppConfig.serverUrl, request);

                JSONObject jsonRootObject = new JSONObject(response);

                JSONArray jsonArray = jsonRootObject.getJSONArray("ONLINE_MP3");

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // Every element must carry success and msg, or the task returns "0". With
                    // several elements, the last one's status and message win, while the user
                    // fields keep the last successful element's values.
                    successCode = jsonObject.getString("success");

                    // Only the exact string "1" counts as success; any other code, such as "0",
                    // skips reading user_id and name.
                    if(successCode.equals("1")){

                        userId = jsonObject.getString("user_id");
                        userName = jsonObject.getString("name");
                    }

                    message = jsonObject.getString("msg");

                }

            return "1";

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "0";
    }

    protected void deliverLogin(String result){

        listener.onResult(result, successCode, message, userId, userName);

        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {

        listener.onStart();

        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchLogin();
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverLogin((String) result);
    }
}
