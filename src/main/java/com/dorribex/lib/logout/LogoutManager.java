/*
 * Logs a user out on the server and then tears down the SDK's local state. logout sends the
 * request through RetrofitClient.enqueueLogout, and the ResponseCallback maps each outcome onto
 * the caller's DorriBexLogoutCallBack. On success, clearSession wipes stored session data and the
 * location database, stops GSTripService and unregisters the connectivity receiver. After that a
 * fixed message is reported. A bad request is parsed into a DorriBexError. An unauthorized reply
 * first refreshes the token and then calls logout again with the new token. A transport failure
 * becomes a network error.
 */
package com.dorribex.lib.logout;

import android.content.Context;
import android.content.Intent;

import com.dorribex.lib.callback.DorriBexLogoutCallBack;
import com.dorribex.lib.callback.ResponseCallback;
import com.dorribex.lib.callback.TokenRefreshCallback;
import com.dorribex.lib.db.LocationDbHelper;
import com.dorribex.lib.exception.WrappedException;
import com.dorribex.lib.init.response.InitResponse;
import com.dorribex.lib.logout.model.LogoutResponse;
import com.dorribex.lib.model.SdkState;
import com.dorribex.lib.model.StorageHolder;
import com.dorribex.lib.network.api.ApiFactory;
import com.dorribex.lib.network.api.RetrofitClient;
import com.dorribex.lib.request.RequestFactory;
import com.dorribex.lib.support.ErrorFactory;
import com.dorribex.lib.trip.services.GSTripService;

import java.io.Reader;

import retrofit2.Call;

public class LogoutManager {

    /**
     * Returns at once; the callback fires later on Retrofit's callback thread. The caller gets
     * exactly one outcome, from whichever attempt ends the flow.
     */
    public void logout(final Context context, final String token, final String userId, final DorriBexLogoutCallBack callback) {

        // The token goes into the Authorization header. RequestFactory builds the LogoutResponse
        // body that carries userId.
        Call<LogoutResponse> call = ApiFactory.createApi()
                .logout(token, RequestFactory.buildLogoutRequest(userId));
        RetrofitClient.enqueueLogout(call, new ResponseCallback() {
            @Override
            public void onSuccess(Object response) {

                // The response body is not read. If clearSession throws WrappedException, its
                // remaining steps are skipped and the exception is dropped, so success is still
                // reported.
                try {
                    clearSession(context);
                } catch (WrappedException e) {
                }
                callback.onSuccess("Successfully Logout");

            }

            @Override
            public void onClientError(Reader responseReader) {
                handleErrorResponse(responseReader, callback);
            }

            @Override
            public void onUnauthorized(Reader responseReader) {
                // Obtain a new token with the stored publish key and retry the logout with it
                String publishKey = StorageHolder.getStorage().getPublishKey(context);
                // The stored publish key is used, not the token argument. The retry repeats this
                // whole flow, so its replies go through these same branches.
                InitResponse.getInitializer().refreshToken(context, publishKey, token, new TokenRefreshCallback() {
                    @Override
                    public void onTokenRefreshed(String newToken) {
                        // The retry keeps the original userId and callback, so the caller never
                        // sees this intermediate unauthorized reply.
                        logout(context, newToken, userId, callback);
                    }

                    @Override
                    public void onRefreshFailed() {
                        // Parses the error body of the first unauthorized reply, which is read
                        // only now, after the refresh has finished.
                        handleErrorResponse(responseReader, callback);
                    }
                });
            }

            @Override
            public void onNetworkFailure() {
                callback.onFailure(ErrorFactory.createNetworkError());
            }
        });
    }

    /**
     * Steps run in this order. An exception thrown partway through skips the steps after it.
     * Stopping a service that is not running does nothing on Android.
     */
    private void clearSession(Context context) throws WrappedException {
        StorageHolder.getStorage().clearSession(context);
        new LocationDbHelper(context).clearAll();
        context.stopService(new Intent(context, GSTripService.class));
        SdkState.unregisterConnectivityReceiver(context);
    }

    /**
     * Reports the error body's "error" object, or a network error when it holds none; reading it
     * consumes the Reader.
     */
    private void handleErrorResponse(Reader responseReader, DorriBexLogoutCallBack callback) {
        callback.onFailure(ErrorFactory.createError(responseReader));
    }
}
