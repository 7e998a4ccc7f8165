/*
 * Posts a request body to a URL through one shared OkHttp client and returns the reply text. Every
 * failure becomes an empty string, so callers check the text instead of catching exceptions.
 */
package com.calrivan.utils;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts request bodies to the server.
 */
public class ApiClient {

    /**
     * One client serves all calls, so connections are reused; connecting may take 30 seconds, and
     * reading or writing 60.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    /**
     * Posts body to url and returns the reply text, or "" when the request fails.
     */
    public static String getResponse(String url, RequestBody body) {
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            try (Response response = client.newCall(request).execute()) {
                return response.body() != null ? response.body().string() : "";
            }
        } catch (Exception e) {
            Log.e("ApiClient", "request failed", e);
            return "";
        }
    }
}
