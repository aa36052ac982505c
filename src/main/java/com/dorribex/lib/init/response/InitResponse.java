/*
 * Gson model for the token exchange: publish_key and package_name set by the constructor, a data
 * block holding the token, and an error block. It also keeps one shared SdkInitializer, created on
 * the first getInitializer call. It counts the app as registered whenever storage returns a
 * non-null token.
 */
package com.dorribex.lib.init.response;

import android.content.Context;

import com.dorribex.lib.init.SdkInitializer;
import com.dorribex.lib.model.ErrorResponse;
import com.dorribex.lib.model.StorageHolder;
import com.google.gson.annotations.SerializedName;

public class InitResponse {
    @SerializedName("publish_key") private String publishKey;
    @SerializedName("package_name") private String packageName;
    @SerializedName("data") private SdkToken data;
    @SerializedName("error") private ErrorResponse error;

    private static SdkInitializer instance;

    public enum AuthMode { OAUTH, PUBLISHKEY}


    public static SdkInitializer getInitializer() {
        if (instance == null) {
            instance = new SdkInitializer();
        }
        return instance;
    }


    public InitResponse(String publishKey, String packageName){
        this.publishKey = publishKey;
        this.packageName = packageName;
    }

    public SdkToken getData() {
        return data;
    }

    public ErrorResponse getError() {
        return error;
    }

    public static boolean isRegistered(Context context) {
        return (StorageHolder.getStorage().getOauth(context) != null);
    }

}
