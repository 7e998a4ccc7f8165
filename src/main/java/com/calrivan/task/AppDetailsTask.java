/*
 * Loads the app's details and its ad and download settings from the server and stores them in
 * static AppConfig fields, reporting only a status to a RequestCallback. The request body is built
 * on the worker thread with MusicHelper.buildApiRequest, using the "app_details" action and
 * otherwise empty arguments. onPreExecute calls listener.onStart, doInBackground runs
 * fetchDetails, and onPostExecute forwards its "1"/"0" result with successCode and message to
 * deliverDetails. Callers read the loaded values from AppConfig after onResult, not from the
 * callback arguments.
 */
package com.calrivan.task;

import android.content.Context;
import android.os.AsyncTask;

import com.calrivan.interfaces.RequestCallback;
import com.calrivan.item.AppDetailsModel;
import com.calrivan.utils.ApiClient;
import com.calrivan.utils.AppConfig;
import com.calrivan.utils.MusicHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppDetailsTask extends AsyncTask {

    private RequestCallback listener;
    /**
     * Used only to build the request body; created from the context given to the constructor.
     */
    private MusicHelper prefs;
    private String successCode = "0";
    private String message = "";

    public AppDetailsTask(Context context, RequestCallback listener){

        this.listener = listener;
        prefs = new MusicHelper(context);
    }

    protected String fetchDetails(String... params) {

        try {
            // Builds and posts the request synchronously, which is allowed here because this runs
            // on the AsyncTask worker thread.
            String response = ApiClient.getResponse(AppConfig.serverUrl, prefs.buildApiRequest("app_details", 0, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null, "", ""));

            JSONObject jsonRootObject = new JSONObject(response);

            // A response without ONLINE_MP3 is not treated as an error: nothing is stored, and "1"
            // is still returned with status "0" and an empty message.
            if(jsonRootObject.has("ONLINE_MP3")) {

                JSONArray jsonArray = jsonRootObject.getJSONArray("ONLINE_MP3");

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    if(!jsonObject.has("success")) {

                        String appName = jsonObject.getString("app_name");
                        String appLogo = jsonObject.getString("app_logo");
                        String appDescription = jsonObject.getString("app_description");
                        String appVersion = jsonObject.getString("app_version");
                        String appAuthor = jsonObject.getString("app_author");
                        String appContact = jsonObject.getString("app_contact");
                        String appEmail = jsonObject.getString("app_email");
                        String appWebsite = jsonObject.getString("app_website");
                        String appPrivacyPolicy = jsonObject.getString("app_privacy_policy");
                        String appDevelopedBy = jsonObject.getString("app_developed_by");
                        // AppConfig fields are assigned one by one. If a later key is missing or a
                        // number fails to parse, the fields already set keep their new values and
                        // aboutInfo is not replaced.
                        AppConfig.bannerAdId = jsonObject.getString("banner_ad_id");
                        AppConfig.interstitialAdId = jsonObject.getString("interstital_ad_id");
                        // Boolean.parseBoolean gives true only for "true" in any letter case; any
                        // other text, such as "1", gives false.
                        AppConfig.isBannerAd = Boolean.parseBoolean(jsonObject.getString("banner_ad"));
                        AppConfig.isInterstitialAd = Boolean.parseBoolean(jsonObject.getString("interstital_ad"));
                        AppConfig.publisherId = jsonObject.getString("publisher_id");
                        // Integer.parseInt throws on non-numeric text, and the catch below turns
                        // that into a "0" result.
                        AppConfig.interstitialAdClicks = Integer.parseInt(jsonObject.getString("interstital_ad_click"));
                        AppConfig.isSongDownload = Boolean.parseBoolean(jsonObject.getString("song_download"));
                        AppConfig.packageName = jsonObject.getString("package_name");

                        // aboutInfo is replaced last, only after every earlier field of this entry
                        // was read.
                        AppConfig.aboutInfo = new AppDetailsModel(appName, appLogo, appDescription, appVersion, appAuthor, appContact, appEmail, appWebsite, appPrivacyPolicy, appDevelopedBy);

                    }else{

                        successCode = jsonObject.getString("success");
                        message = jsonObject.getString("msg");

                    }
                }
            }

            return "1";

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "0";
    }

    protected void deliverDetails(String result){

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
        return fetchDetails();
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverDetails((String) result);
    }
}
