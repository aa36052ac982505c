/*
 * Delivers one location fix as latitude, longitude and accuracy, or a DorriBexError to onFailure.
 */
package com.dorribex.lib.callback;

import androidx.annotation.Keep;

import com.dorribex.lib.model.DorriBexError;

@Keep
public interface DorriBexLocationCallback {

    public void location(double latitude , double longitude,double accuracy);
    public void onFailure(DorriBexError error);
}
