/*
 * Holds one lazily built Retrofit instance for the SDK backend and runs API calls asynchronously,
 * turning each HTTP outcome into exactly one ResponseCallback method. getRetrofit creates the
 * instance on first use with a Gson converter and an OkHttp client with 30-second timeouts.
 * ApiFactory builds every DorriBexApi proxy from that instance. The seven enqueue helpers differ
 * only in their reply type; each wraps Retrofit's Callback in the same status mapping and
 * exception handling. bodyToString is a separate utility that renders an OkHttp request body as
 * text.
 */
package com.dorribex.lib.network.api;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import com.dorribex.lib.callback.ResponseCallback;
import com.dorribex.lib.campaign.handler.CampaignHandlerProvider;
import com.dorribex.lib.init.response.InitResponse;
import com.dorribex.lib.location.payload.LocationPayload;
import com.dorribex.lib.logout.model.LogoutResponse;
import com.dorribex.lib.support.ErrorFactory;
import com.dorribex.lib.trip.response.TripListResponse;
import com.dorribex.lib.trip.response.TripUpdateRequest;
import com.dorribex.lib.user.dto.UserResponse;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {

    /**
     * Null until the first getRetrofit call. From then on every API proxy shares this instance and
     * the HTTP client it was built with.
     */
    private static Retrofit retrofit = null;
    /**
     * Endpoint paths in DorriBexApi start with a slash, so they resolve from this host's root.
     * The system property dorribex.baseUrl points the SDK at another host.
     */
    private final static String GS_BASE_URL = System.getProperty("dorribex.baseUrl", "https://api.location-sdk.example");

    /**
     * Package-private; ApiFactory in this package is its caller here. A client is built on every
     * call, but only the one built when retrofit is still null is used. Later calls return the
     * cached instance with its original client.
     */
    static Retrofit getRetrofit() {

        // newBuilder copies OkHttp's default settings and overrides the three timeouts. Example:
        // if the server sends nothing for 30 seconds, the read times out, Retrofit calls
        // onFailure, and the helper reports onNetworkFailure.
        OkHttpClient httpClient = new OkHttpClient()
                .newBuilder().connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(GS_BASE_URL)
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }

        return retrofit;
    }

    /**
     * Writes the body into an in-memory Okio buffer and decodes it as UTF-8. Example: a body of
     * {"user_id":"u1"} comes back as that exact text. A null body or an IOException during writing
     * gives null, so callers must handle null.
     */
    public static String bodyToString(final RequestBody request) {
        try {
            final Buffer buffer = new Buffer();
            if (request != null) {
                request.writeTo(buffer);
            } else {
                return null;
            }
            return buffer.readUtf8();
        } catch (final IOException e) {
            return null;
        }
    }

    /**
     * Shared by all helpers below: created or success passes the body, which may be null. Bad
     * request hands the error body to onClientError. Unauthorized goes to onUnauthorized. Any other
     * status, a thrown exception or a transport failure becomes onNetworkFailure.
     */
    public static void enqueueToken(Call<InitResponse> call, final ResponseCallback callback) {
        // The outer try covers enqueue itself. Retrofit throws IllegalStateException when a Call
        // that already ran is enqueued again, and that case ends in onNetworkFailure.
        try {
            call.enqueue(new Callback<InitResponse>() {
                @Override
                public void onResponse(Call<InitResponse> call, Response<InitResponse> response) {
                    try {
                        // The checks run in order and the first match wins. The error Reader is
                        // handed over unread, and the callback consumes it.
                        if (ErrorFactory.isCreated(response) || ErrorFactory.isSuccess(response)) {
                            callback.onSuccess(response.body());
                        } else if (ErrorFactory.isBadRequest(response)) {
                            callback.onClientError(response.errorBody().charStream());
                        } else if (ErrorFactory.isUnauthorized(response)) {
                            // Unauthorized is routed to onUnauthorized, which LogoutManager relies
                            // on to refresh the token.
                            callback.onUnauthorized(response.errorBody().charStream());
                        } else {
                            callback.onNetworkFailure();
                        }
                    } catch (Exception e) {
                        callback.onNetworkFailure();
                    }
                }

                @Override
                public void onFailure(Call<InitResponse> call, Throwable t) {
                    // Retrofit calls this for transport errors and also when Gson cannot convert
                    // the reply body.
                    callback.onNetworkFailure();
                }
            });
        } catch (Exception e) {
            callback.onNetworkFailure();
        }
    }

    /**
     * The same mapping for Call<UserResponse>, which DorriBexApi's createUser,
     * getUserWithDeviceToken, getUserWithDevice and updateUser all return.
     */
    public static void enqueueUser(Call<UserResponse> call, final ResponseCallback callback) {
        try {
            call.enqueue(new Callback<UserResponse>() {
                @Override
                public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                    try {
                        if (ErrorFactory.isCreated(response) || ErrorFactory.isSuccess(response)) {
                            callback.onSuccess(response.body());
                        } else if (ErrorFactory.isBadRequest(response)) {
                            callback.onClientError(response.errorBody().charStream());
                        } else if (ErrorFactory.isUnauthorized(response)) {
                            callback.onUnauthorized(response.errorBody().charStream());
                        } else {
                            callback.onNetworkFailure();
                        }
                    } catch (Exception e) {
                        callback.onNetworkFailure();
                    }
                }

                @Override
                public void onFailure(Call<UserResponse> call, Throwable t) {
                    callback.onNetworkFailure();
                }
            });
        } catch (Exception e) {
            callback.onNetworkFailure();
        }
    }

    /**
     * The same mapping for Call<TripUpdateRequest>, which only createTrip returns.
     */
    public static void enqueueTripCreate(Call<TripUpdateRequest> call, final ResponseCallback callback) {
        try {
            call.enqueue(new Callback<TripUpdateRequest>() {
                @Override
                public void onResponse(Call<TripUpdateRequest> call, Response<TripUpdateRequest> response) {
                    try {
                        if (ErrorFactory.isCreated(response) || ErrorFactory.isSuccess(response)) {
                            callback.onSuccess(response.body());
                        } else if (ErrorFactory.isBadRequest(response)) {
                            callback.onClientError(response.errorBody().charStream());
                        } else if (ErrorFactory.isUnauthorized(response)) {
                            callback.onUnauthorized(response.errorBody().charStream());
                        } else {
                            callback.onNetworkFailure();
                        }
                    } catch (Exception e) {
                        callback.onNetworkFailure();
                    }
                }

                @Override
                public void onFailure(Call<TripUpdateRequest> call, Throwable t) {
                    callback.onNetworkFailure();
                }
            });
        } catch (Exception e) {
            callback.onNetworkFailure();
        }
    }

    /**
     * The same mapping for Call<TripListResponse>, which only getTripByUrl returns.
     */
    public static void enqueueTripUrl(Call<TripListResponse> call, final ResponseCallback callback) {
        try {
            call.enqueue(new Callback<TripListResponse>() {
                @Override
                public void onResponse(Call<TripListResponse> call, Response<TripListResponse> response) {
                    try {
                        if (ErrorFactory.isCreated(response) || ErrorFactory.isSuccess(response)) {
                            callback.onSuccess(response.body());
                        } else if (ErrorFactory.isBadRequest(response)) {
                            callback.onClientError(response.errorBody().charStream());
                        } else if (ErrorFactory.isUnauthorized(response)) {
                            callback.onUnauthorized(response.errorBody().charStream());
                        } else {
                            callback.onNetworkFailure();
                        }
                    } catch (Exception e) {
                        callback.onNetworkFailure();
                    }
                }

                @Override
                public void onFailure(Call<TripListResponse> call, Throwable t) {
                    callback.onNetworkFailure();
                }
            });
        } catch (Exception e) {
            callback.onNetworkFailure();
        }
    }

    /**
     * The same mapping for Call<LocationPayload>, which only uploadLocations returns; the body
     * passed to onSuccess is a single parsed LocationPayload.
     */
    public static void enqueueLocations(Call<LocationPayload> call, final ResponseCallback callback) {
        try {
            call.enqueue(new Callback<LocationPayload>() {
                @Override
                public void onResponse(Call<LocationPayload> call, Response<LocationPayload> response) {
                    try {
                        if (ErrorFactory.isCreated(response) || ErrorFactory.isSuccess(response)) {
                            callback.onSuccess(response.body());
                        } else if (ErrorFactory.isBadRequest(response)) {
                            callback.onClientError(response.errorBody().charStream());
                        } else if (ErrorFactory.isUnauthorized(response)) {
                            callback.onUnauthorized(response.errorBody().charStream());
                        } else {
                            callback.onNetworkFailure();
                        }
                    } catch (Exception e) {
                        callback.onNetworkFailure();
                    }
                }

                @Override
                public void onFailure(Call<LocationPayload> call, Throwable t) {
                    callback.onNetworkFailure();
                }
            });
        } catch (Exception e) {
            callback.onNetworkFailure();
        }
    }

    /**
     * The same mapping for Call<CampaignHandlerProvider>, which only getCampaignCtr returns.
     */
    public static void enqueueCtr(Call<CampaignHandlerProvider> call, final ResponseCallback callback) {
        try {
            call.enqueue(new Callback<CampaignHandlerProvider>() {
                @Override
                public void onResponse(Call<CampaignHandlerProvider> call, Response<CampaignHandlerProvider> response) {
                    try {
                        if (ErrorFactory.isCreated(response) || ErrorFactory.isSuccess(response)) {
                            callback.onSuccess(response.body());
                        } else if (ErrorFactory.isBadRequest(response)) {
                            callback.onClientError(response.errorBody().charStream());
                        } else if (ErrorFactory.isUnauthorized(response)) {
                            callback.onUnauthorized(response.errorBody().charStream());
                        } else {
                            callback.onNetworkFailure();
                        }
                    } catch (Exception e) {
                        callback.onNetworkFailure();
                    }
                }

                @Override
                public void onFailure(Call<CampaignHandlerProvider> call, Throwable t) {
                    callback.onNetworkFailure();
                }
            });
        } catch (Exception e) {
            callback.onNetworkFailure();
        }
    }


    /**
     * Same outcome mapping, and LogoutManager's token retry depends on unauthorized reaching
     * onUnauthorized.
     */
    public static void enqueueLogout(Call<LogoutResponse> call, final ResponseCallback callback) {
        try {
            call.enqueue(new Callback<LogoutResponse>() {
                @Override
                public void onResponse(Call<LogoutResponse> call, Response<LogoutResponse> response) {
                    try {
                        if (ErrorFactory.isCreated(response) || ErrorFactory.isSuccess(response)) {
                            // LogoutManager ignores this body and clears the local session before
                            // reporting success.
                            callback.onSuccess(response.body());
                        } else if (ErrorFactory.isBadRequest(response)) {
                            callback.onClientError(response.errorBody().charStream());
                        } else if (ErrorFactory.isUnauthorized(response)) {
                            // LogoutManager keeps this Reader across the asynchronous token
                            // refresh and reads it only if the refresh fails.
                            callback.onUnauthorized(response.errorBody().charStream());
                        } else {
                            callback.onNetworkFailure();
                        }
                    } catch (Exception e) {
                        // In the logout flow, an unchecked exception from clearSession or from the
                        // caller's onSuccess is caught here. The caller then receives a network
                        // error on onFailure, possibly after part of the local state was already
                        // cleared.
                        callback.onNetworkFailure();
                    }
                }

                @Override
                public void onFailure(Call<LogoutResponse> call, Throwable t) {
                    callback.onNetworkFailure();
                }
            });
        } catch (Exception e) {
            callback.onNetworkFailure();
        }
    }
}
