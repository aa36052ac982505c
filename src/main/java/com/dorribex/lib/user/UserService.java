/*
 * Defines the user operations of the library: reading or creating the device UUID, registering or
 * updating a user, changing its description or device token, and setting or reading event flags.
 * Every method except getDeviceUuid takes a Context and a UserRequest and returns nothing. Results
 * reach the caller through a DorriBexCallBack or DorriBexEventsCallback, and updateDeviceToken
 * takes no callback.
 */
package com.dorribex.lib.user;

import android.content.Context;

import com.dorribex.lib.callback.DorriBexCallBack;
import com.dorribex.lib.callback.DorriBexEventsCallback;
import com.dorribex.lib.exception.WrappedException;
import com.dorribex.lib.user.dto.UserRequest;

public interface UserService {

    /**
     * The only method that returns its result directly; in the implementation any failure is
     * thrown as WrappedException.
     */
    String getDeviceUuid(Context context) throws WrappedException;

    void createUserWithAppKey(
            Context context, UserRequest request, DorriBexCallBack dorriBexCallBack);

    void registerUser(
            Context context,
            UserRequest request,
            DorriBexCallBack dorriBexCallBack);

    void updateUserWithAppKey(
            Context context, UserRequest request, DorriBexCallBack dorriBexCallBack);

    void updateUser(
            Context context,
            UserRequest request,
            DorriBexCallBack dorriBexCallBack);

    void updateDescription(
            Context context,
            UserRequest request,
            DorriBexCallBack dorriBexCallBack);

    void updateDeviceToken(
            Context context,
            UserRequest request);

    void setEventPreferences(
            Context context,
            UserRequest request,
            DorriBexEventsCallback dorriBexEventsCallback);

    void fetchEventSettings(
            Context context,
            UserRequest request,
            DorriBexEventsCallback dorriBexEventsCallback);

}
