/*
 * Obtains an SDK token from the server with the publish key and the app's package name, and stores
 * it. The two-argument initialize asks only when no token is stored and reports results only
 * through logging. The callback overload always asks and reports to a TokenRefreshCallback, and
 * refreshToken stops it from asking again after a just-refused token. Requests are queued through
 * RetrofitClient.enqueueToken, so each method returns before the token arrives.
 */
package com.dorribex.lib.init;

import android.content.Context;

import com.dorribex.lib.callback.ResponseCallback;
import com.dorribex.lib.callback.TokenRefreshCallback;
import com.dorribex.lib.exception.WrappedException;
import com.dorribex.lib.init.response.InitResponse;
import com.dorribex.lib.model.StorageHolder;
import com.dorribex.lib.network.api.ApiFactory;
import com.dorribex.lib.network.api.RetrofitClient;
import com.dorribex.lib.request.RequestFactory;
import com.dorribex.lib.support.ErrorFactory.ErrorCode;
import com.dorribex.lib.support.DorriBexLog;
import com.google.gson.Gson;

import java.io.Reader;

public class SdkInitializer {
    public void initialize(final Context context, String publishKey) {
        try {
            // A stored token counts as registered, so a repeat call sends no request.
            if (!InitResponse.isRegistered(context)) {
                RetrofitClient.enqueueToken(ApiFactory.createApi().requestToken(
                        RequestFactory.newCredentials(publishKey, context.getPackageName())
                ), new ResponseCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        InitResponse response = (InitResponse) object;
                        StorageHolder.getStorage().setOauth(context, response.getData().getToken());
                        DorriBexLog.info("SDK initialized.");
                    }

                    @Override
                    public void onClientError(Reader errorBodyReader) {
                        // A client error carries a JSON body, which is parsed into InitResponse to
                        // log its error code and message.
                        InitResponse response = new Gson().fromJson(errorBodyReader, InitResponse.class);
                        DorriBexLog.logErrorWithDetail(response.getError().getErrorCode(), response.getError().getErrorMessage());
                    }

                    // An unauthorized answer is ignored here: nothing is stored or logged.
                    @Override
                    public void onUnauthorized(Reader errorBodyReader) {
                    }

                    @Override
                    public void onNetworkFailure() {
                        DorriBexLog.logErrorWithDetail(ErrorCode.GS500.toString(),"Network error, Please try again.");
                    }

                });
            }
        } catch (Exception ex) {
            // Any exception while building or queuing the request is wrapped and rethrown
            // unchecked, so initialize declares no checked exceptions.
            throw sneakyThrow(new WrappedException(ex));
        }
    }

    /**
     * Refreshes the token after a call was refused under refusedToken. When that is already the
     * stored token, which a request carries only after a refresh, another refresh would be refused
     * again: onRefreshFailed runs at once instead.
     */
    public void refreshToken(Context context, String publishKey, String refusedToken, TokenRefreshCallback callback) {
        if (refusedToken != null && refusedToken.equals(StorageHolder.getStorage().getOauth(context))) {
            callback.onRefreshFailed();
            return;
        }
        initialize(context, publishKey, callback);
    }

    /**
     * Always requests a new token, even when one is stored, and reports the result through the
     * callback. Client errors, unauthorized answers and network failures end in onRefreshFailed.
     */
    public void initialize(final Context context, String publishKey, final TokenRefreshCallback callback) {
        RetrofitClient.enqueueToken(ApiFactory.createApi().requestToken(
                RequestFactory.newCredentials(publishKey, context.getPackageName())
        ), new ResponseCallback() {
            @Override
            public void onSuccess(Object object) {
                InitResponse response = (InitResponse) object;
                // The token is stored before the callback runs, so anything the callback triggers
                // reads the new token from storage.
                StorageHolder.getStorage().setOauth(context, response.getData().getToken());
                callback.onTokenRefreshed(response.getData().getToken());
            }

            @Override
            public void onClientError(Reader errorBodyReader) {
                callback.onRefreshFailed();
            }

            @Override
            public void onUnauthorized(Reader errorBodyReader) {
                callback.onRefreshFailed();
            }

            @Override
            public void onNetworkFailure() {
                callback.onRefreshFailed();
            }
        });
    }

    // Rethrows the given throwable without requiring it to be declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the object is thrown unchanged. The
        // RuntimeException return type lets a caller write throw before the call, so the compiler
        // treats that path as ended.
        throw (T) thrown;
    }
}
