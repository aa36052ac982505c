/*
 * Reports the logout result: LogoutManager passes a fixed message to onSuccess, or a DorriBexError
 * to onFailure.
 */
package com.dorribex.lib.callback;

import androidx.annotation.Keep;

import com.dorribex.lib.model.DorriBexError;

@Keep
public interface DorriBexLogoutCallBack {
    public void onSuccess(String message);
    public void onFailure(DorriBexError error);
}
