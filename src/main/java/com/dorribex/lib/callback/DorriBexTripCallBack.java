/*
 * Reports the result for a single trip: a DorriBexTrip goes to onSuccess, or a DorriBexError to
 * onFailure. @Keep keeps the interface through code shrinking.
 */
package com.dorribex.lib.callback;

import androidx.annotation.Keep;

import com.dorribex.lib.model.DorriBexError;
import com.dorribex.lib.model.DorriBexTrip;

@Keep
public interface DorriBexTripCallBack {
    public void onSuccess(DorriBexTrip trip);
    public void onFailure(DorriBexError error);
}
