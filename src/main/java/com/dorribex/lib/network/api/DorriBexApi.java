/*
 * Retrofit interface for the SDK backend. It covers token issue, user create, fetch and update,
 * trip create and fetch, location upload, campaign click reporting and logout. Every method sends
 * a JSON Content-Type header. Every method except requestToken sends the caller's token as
 * Authorization. Each method returns an unstarted Call, which RetrofitClient's typed enqueue
 * helpers run asynchronously. Gson serializes request bodies, so the @SerializedName keys on the
 * model classes decide the JSON field names.
 */
package com.dorribex.lib.network.api;

import java.util.List;

import com.dorribex.lib.campaign.handler.CampaignHandlerProvider;
import com.dorribex.lib.init.response.InitResponse;
import com.dorribex.lib.location.payload.LocationPayload;
import com.dorribex.lib.logout.model.LogoutResponse;
import com.dorribex.lib.trip.response.TripListResponse;
import com.dorribex.lib.trip.response.TripUpdateRequest;
import com.dorribex.lib.user.dto.UserResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface DorriBexApi {

    /**
     * The only unauthenticated endpoint. The request body and the reply are both InitResponse, so
     * one class carries the outgoing fields and the issued token.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/v1/user/token/")
    Call<InitResponse> requestToken(@Body InitResponse mPost);

    /**
     * Same path and types as updateUser; the two differ only by method name.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/v1/user/")
    Call<UserResponse> createUser(@Header("Authorization") String token, @Body UserResponse body);


    @Headers({"Content-Type: application/json"})
    @GET("/v1/user/")
    Call<UserResponse> getUserWithDeviceToken(@Header("Authorization") String token,
                                              @Header("Device-Uuid") String deviceUuid,
                                              @Header("Device-Token") String deviceToken,
                                              @Query("user_id") String user_id,
                                              @Query("brand") String Brand,
                                              @Query("model") String Model,
                                              @Query("os_version") String os_version,
                                              @Query("sdk_version") String sdk_version);


    @Headers({"Content-Type: application/json"})
    @GET("/v1/user/")
    Call<UserResponse> getUserWithDevice(@Header("Authorization") String token,
                                         @Header("Device-Uuid") String deviceUuid,
                                         @Query("user_id") String user_id,
                                         @Query("brand") String Brand,
                                         @Query("model") String Model,
                                         @Query("os_version") String os_version,
                                         @Query("sdk_version") String sdk_version);

    /**
     * Same path and body type as createUser, so the server cannot tell from the request line which
     * method the app called.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/v1/user/")
    Call<UserResponse> updateUser(@Header("Authorization") String token, @Body UserResponse body);

    @Headers({"Content-Type: application/json"})
    @POST("/v1/trips/")
    Call<TripUpdateRequest> createTrip(@Header("Authorization") String token, @Body TripUpdateRequest body);

    @Headers({"Content-Type: application/json"})
    @GET
    Call<TripListResponse> getTripByUrl(@Header("Authorization") String token, @Url String recoved_url);

    /**
     * Sends the whole list as one JSON array but parses the reply as a single LocationPayload.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/v1/location/")
    Call<LocationPayload> uploadLocations(@Header("Authorization") String token, @Body List<LocationPayload> body);

    /**
     * The parameter named campaign_id is sent as the query key campaign_log_id.
     */
    @Headers({"Content-Type: application/json"})
    @GET("/v1/user/ctr/")
    Call<CampaignHandlerProvider> getCampaignCtr(@Header("Authorization") String token, @Query("campaign_log_id") String campaign_id);

    /**
     * The body is a LogoutResponse whose only serialized request field is user_id.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/v1/user/logout/")
    Call<LogoutResponse> logout(@Header("Authorization") String token, @Body LogoutResponse body);
}
