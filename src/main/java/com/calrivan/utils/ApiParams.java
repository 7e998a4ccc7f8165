package com.calrivan.utils;

import android.util.Base64;

import com.google.gson.annotations.SerializedName;

import java.nio.charset.StandardCharsets;

/**
 * The fields every request carries; MusicHelper.buildApiRequest fills them in and adds the
 * method's own fields to the same JSON object.
 */
public class ApiParams {

    @SerializedName("method_name")
    String methodName = "";

    @SerializedName("package_name")
    String packageName = "";

    public ApiParams() {
    }

    /**
     * The encoding of the request's "data" part: Base64 of the UTF-8 bytes, on one line.
     */
    public static String encode(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
