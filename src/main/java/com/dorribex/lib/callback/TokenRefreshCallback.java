/*
 * Carries a token refresh result; LogoutManager retries with the new token, or on failure it
 * reports the earlier error.
 */
package com.dorribex.lib.callback;

public interface TokenRefreshCallback {
    void onTokenRefreshed(String newToken);
    void onRefreshFailed();
}
