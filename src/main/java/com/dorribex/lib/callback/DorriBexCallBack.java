/*
 * Reports the result of a user operation: a DorriBexUser goes to onSuccess, or a DorriBexError
 * goes to onFailure.
 */
package com.dorribex.lib.callback;

import androidx.annotation.Keep;

import com.dorribex.lib.model.DorriBexError;
import com.dorribex.lib.model.DorriBexUser;

@Keep
public interface DorriBexCallBack {
    public void onSuccess(DorriBexUser dorriBexUser);
    public void onFailure(DorriBexError error);
}
