/*
 * Reports the result of an events request: DorriBexEvents goes to onSuccess, or a DorriBexError
 * goes to onFailure.
 */
package com.dorribex.lib.callback;

import androidx.annotation.Keep;

import com.dorribex.lib.model.DorriBexError;
import com.dorribex.lib.model.DorriBexEvents;

@Keep
public interface DorriBexEventsCallback {
    public void onSuccess(DorriBexEvents events);
    public void onFailure(DorriBexError error);
}
