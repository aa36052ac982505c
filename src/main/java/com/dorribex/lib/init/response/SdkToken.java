/*
 * Gson model of the data block, mapping the sdk_token field to token.
 */
package com.dorribex.lib.init.response;

import com.google.gson.annotations.SerializedName;

public class SdkToken {
    @SerializedName("sdk_token") private String token;

    public String getToken() {
        return token;
    }
}
