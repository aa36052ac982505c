/*
 * Creates a new DorriBexApi proxy on each call, using the shared Retrofit instance.
 */
package com.dorribex.lib.network.api;

public class ApiFactory {

    public static DorriBexApi createApi() {

        return RetrofitClient.getRetrofit().create(DorriBexApi.class);
    }
}
