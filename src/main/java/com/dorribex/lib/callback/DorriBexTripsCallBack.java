/*
 * Reports active trips as a list of DorriBexActiveTrips to onSuccess, or a DorriBexError to
 * onFailure. @Keep keeps the interface and its method names through shrinking.
 */
package com.dorribex.lib.callback;

import androidx.annotation.Keep;

import com.dorribex.lib.model.DorriBexActiveTrips;
import com.dorribex.lib.model.DorriBexError;

import java.util.List;

@Keep
public interface DorriBexTripsCallBack {
    public void onSuccess(List<DorriBexActiveTrips> dorriBexActiveTrips);
    public void onFailure(DorriBexError error);
}
