/*
 * Sends a campaign id with a token through RetrofitClient and reports the outcome only through
 * DorriBexLog. When the server answers unauthorized, it refreshes the token and sends the id
 * again. It also copies the type and cid entries of notification data into a Bundle.
 */
package com.dorribex.lib.campaign;

import android.content.Context;
import android.os.Bundle;

import com.dorribex.lib.callback.ResponseCallback;
import com.dorribex.lib.callback.TokenRefreshCallback;
import com.dorribex.lib.exception.WrappedException;
import com.dorribex.lib.init.response.InitResponse;
import com.dorribex.lib.model.StorageHolder;
import com.dorribex.lib.network.api.ApiFactory;
import com.dorribex.lib.network.api.RetrofitClient;
import com.dorribex.lib.support.DorriBexLog;

import java.io.Reader;
import java.util.Map;

import lombok.SneakyThrows;

public class CampaignHandlerImpl implements CampaignHandler {
    @Override
    public void updateCampaignId(final Context context, final String token, final String cid) {
        // The request is enqueued, so the method returns before any callback runs.
        RetrofitClient.enqueueCtr(ApiFactory.createApi().getCampaignCtr(token, cid), new ResponseCallback() {
            @Override
            public void onSuccess(Object o) {
                DorriBexLog.info("Campaign Id updated successfully.");
            }

            @Override
            public void onClientError(Reader errorReader) {
                DorriBexLog.logError("Campaign Id not updated.");
            }

            // An unauthorized answer triggers a token refresh, and the update is attempted again
            // only after a new token arrives. A failed refresh ends with a log line and no retry.
            @Override
            public void onUnauthorized(Reader errorReader) {
                String publishKey = StorageHolder.getStorage().getPublishKey(context);
                InitResponse.getInitializer().refreshToken(context, publishKey, token, new TokenRefreshCallback() {
                    @Override
                    public void onTokenRefreshed(String newToken) {
                        // The retry calls this method again with the new token, so another
                        // unauthorized answer starts another refresh.
                        updateCampaignId(context, newToken, cid);
                    }

                    @Override
                    public void onRefreshFailed() {
                        DorriBexLog.logError("Campaign Id not updated.");
                    }
                });
            }

            @Override
            public void onNetworkFailure() {
                DorriBexLog.logError("Campaign Id not updated.");
            }
        });
    }

    @Override
    @SneakyThrows
    public Bundle buildCampaignBundle(Map<String, String> campaignData) {
        Bundle campaignBundle = new Bundle();
        try {
            // An empty map gives an empty Bundle, and a non-empty map that lacks either key stores
            // null for that key. A null map throws, and the exception is wrapped. @SneakyThrows
            // lets the WrappedException leave the method even though the interface declares no
            // throws clause.
            if (campaignData.size() > 0) {
                campaignBundle.putString("type", campaignData.get("type"));
                campaignBundle.putString("cid", campaignData.get("cid"));
            }

            return campaignBundle;
        } catch (Exception e) {
            throw new WrappedException(e);
        }
    }
}
