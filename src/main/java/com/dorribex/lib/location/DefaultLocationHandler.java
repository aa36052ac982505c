/*
 * Carries device fixes from capture through storage and upload. startLocationService restarts
 * GSCLocationService and passes its ResultReceiver results on to the caller's listener.
 * recordLocation writes a fix to the database, updates the stored motion type and last location,
 * broadcasts the fix inside the app's package and, when online, starts the activity provider's
 * jobs. sendStoredLocations uploads the stored rows and deletes the sent payloads, then calls
 * itself again until no rows remain, while the storage flag set through setSyncing marks a sync in
 * progress. refreshedToken is shared by both upload paths, so a refusal under a token that was
 * just refreshed does not start another refresh.
 */
package com.dorribex.lib.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.dorribex.lib.DorriBex;
import com.dorribex.lib.callback.DorriBexLocationCallback;
import com.dorribex.lib.callback.ResponseCallback;
import com.dorribex.lib.callback.TokenRefreshCallback;
import com.dorribex.lib.db.LocationDbHelper;
import com.dorribex.lib.db.LogDbHelper;
import com.dorribex.lib.exception.WrappedException;
import com.dorribex.lib.init.response.InitResponse;
import com.dorribex.lib.location.payload.LocationPayload;
import com.dorribex.lib.location.services.GSCLocationService;
import com.dorribex.lib.model.DorriBexError;
import com.dorribex.lib.model.LocationUtils;
import com.dorribex.lib.model.MotionUtils;
import com.dorribex.lib.model.StorageHolder;
import com.dorribex.lib.network.api.ApiFactory;
import com.dorribex.lib.network.api.RetrofitClient;
import com.dorribex.lib.request.RequestFactory;
import com.dorribex.lib.support.ErrorFactory;

import java.io.Reader;
import java.util.List;

import lombok.SneakyThrows;
import retrofit2.Call;

/**
 * Default location handler logic.
 */
public class DefaultLocationHandler implements LocationHandler {

  /**
   * The token that a refresh issued for a refused upload, until an upload goes through. Uploads
   * always send the stored token, so a refusal under this one is not cured by another refresh.
   */
  private String refreshedToken;

  /**
   * The extras carry either the error text under the GS408 code key or the motion type and
   * Location, never both; if both arguments are null, only the package name is sent.
   */
  @Override
  public void broadcastLocation(Context context, Location location, DorriBex.Type type, String errorMsg) {

    Intent intent = new Intent();
    intent.setAction("com.dorribex.android.RECEIVED");
    // setPackage limits delivery to receivers in this app's own package.
    intent.setPackage(context.getPackageName());
    intent.putExtra("PACKAGE_NAME", context.getPackageName());

    if (errorMsg != null) {
      intent.putExtra(ErrorFactory.ErrorCode.GS408.toString(), errorMsg);
    } else if (location != null) {
      intent.putExtra(MotionUtils.MotionParam.MOTION_TYPE.toString(), type.toString());
      intent.putExtra(LocationUtils.LocationKey.LOCATION.toString(), location);
    }

    context.sendBroadcast(intent);
  }

  /**
   * new Handler() binds to the calling thread's Looper, so onReceiveResult runs on that thread; on
   * a thread without a Looper the constructor throws, and the exception is rethrown wrapped.
   */
  @Override
  @SneakyThrows
  public void startLocationService(Context context,
                                   int accuracy,
                                   final DorriBexLocationCallback listener) {

    try {
      Intent stopIntent = new Intent(context, GSCLocationService.class);

      String errorKey = ErrorFactory.ErrorCode.GS408.toString();

      // Stopping first ends any earlier run, so the service starts afresh with this call's
      // accuracy and receiver.
      context.stopService(stopIntent);
      Intent intent =
          new Intent(context, GSCLocationService.class)
              .putExtra(LocationUtils.LocationKey.ACCURACY.toString(), accuracy)
              .putExtra(
                  LocationUtils.LocationKey.RECEIVER.toString(),
                  new ResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                      super.onReceiveResult(resultCode, resultData);
                      // Result codes other than RESULT_OK are ignored, and the listener hears
                      // nothing for them.
                      if (resultCode == Activity.RESULT_OK) {

                        // A message under the GS408 key means the service gave up, and it reaches
                        // the listener as a timeout error. Otherwise the three doubles are read,
                        // each defaulting to 0.0 when absent.
                        String errorMessage = resultData.getString(errorKey);
                        if (errorMessage == null) {
                          double latitude = resultData.getDouble(LocationUtils.LocationKey.LATITUDE.toString());
                          double longitude = resultData.getDouble(LocationUtils.LocationKey.LONGITUDE.toString());
                          // This is the fix's reported accuracy from the bundle; it shadows the
                          // requested int accuracy parameter.
                          double accuracy = resultData.getDouble(LocationUtils.LocationKey.ACCURACY.toString());
                          listener.location(latitude, longitude, accuracy);
                        } else {
                          listener.onFailure(ErrorFactory.createTimeoutError(errorMessage));
                        }
                      }
                    }
                  });
      context.startService(intent);

    } catch (Exception e) {
      throw new WrappedException(e);
    }
  }

  /**
   * Steps run in order: write the row, close the helper, update storage, broadcast, then start
   * jobs. An exception in any step is rethrown wrapped, and the later steps do not run.
   */
  @Override
  public void recordLocation(Context context, Location location, boolean isOnline, DorriBex.Type type)
      throws WrappedException {

    try {
      LocationDbHelper dbHelper = new LocationDbHelper(context);
      // Stop fixes and fixes taken online go through insertLocation, all others through
      // storeLocation.
      if (type.equals(DorriBex.Type.STOP) || isOnline) {
        dbHelper.insertLocation(LocationPayload.fromLocationWithType(context, location, type, isOnline));
      } else {
        dbHelper.storeLocation(LocationPayload.fromLocationWithType(context, location, type, isOnline));
      }
      dbHelper.closeDatabase();

      // Storage is updated only after the row is written, so the stored motion type and last
      // location describe this fix.
      StorageHolder.getStorage().setMotionType(context, type);
      StorageHolder.getStorage().setLocation(context, location);

      broadcastLocation(context, location, type , null);

      if (isOnline) {
        // A fix recorded online queues the upload after the broadcast.
        MotionUtils.getActivityProvider().startJobs(context);
      }
    } catch (Exception e) {
      throw new WrappedException(e);
    }
  }

  /**
   * Stores an online or offline status row, not a fix. When online it starts the same jobs that
   * recordLocation starts; it does not broadcast or catch exceptions.
   */
  @Override
  public void recordLocationStatus(Context context, boolean isOnline) {
    LocationDbHelper dbHelper = new LocationDbHelper(context);
    dbHelper.insertLocationState(LocationPayload.fromStatus(context, isOnline));
    dbHelper.closeDatabase();

    if (isOnline) {
      MotionUtils.getActivityProvider().startJobs(context);
    }
  }

  /**
   * sendStoredLocations sets this flag true when rows exist. It sets it false on each path that
   * ends the sync without another send.
   */
  private void setSyncing(Context context, boolean value) {
    StorageHolder.getStorage().setServerUpdating(context, value);
  }

  @Override
  public void uploadLocation(final Context context, final Location location) {
    // Both values are read from storage on every call, so a retry after a refresh sends whatever
    // token storage then holds.
    String accountId = StorageHolder.getStorage().getUserId(context);
    String accessToken = StorageHolder.getStorage().getOauth(context);

    // The single fix is sent without being stored. A client or network error drops it.
    RetrofitClient.enqueueLocations(ApiFactory.createApi().uploadLocations(accessToken,
        RequestFactory.wrapLocation(accountId, LocationPayload.fromLocation(context, location))),
        new ResponseCallback() {
      @Override
      public void onSuccess(Object obj) {
        // Clearing on success means a later refusal is again allowed one refresh.
        refreshedToken = null;
      }

      @Override
      public void onUnauthorized(Reader errorStream) {
        // An unauthorized answer refreshes the token and resends the same location once; a
        // refusal under the refreshed token drops it.
        if (refreshedToken != null && refreshedToken.equals(accessToken)) {
          refreshedToken = null;
          return;
        }
        String publishKey = StorageHolder.getStorage().getPublishKey(context);
        // The refresh uses the stored publish key. Only onTokenRefreshed resends; a failed refresh
        // drops the fix.
        InitResponse.getInitializer().initialize(context, publishKey, new TokenRefreshCallback() {
          @Override
          public void onTokenRefreshed(String newToken) {
            // newToken is recorded before the resend so that a refusal of the retry can be
            // compared against it.
            refreshedToken = newToken;
            uploadLocation(context, location);
          }

          @Override
          public void onRefreshFailed() {
          }
        });

      }

      @Override
      public void onClientError(Reader errorStream) {
      }

      @Override
      public void onNetworkFailure() {
      }
    });
  }

  /**
   * Sends every stored row as one request. For example, with 3 rows the 3 payloads are sent; on
   * success those 3 are deleted and the recursive call finds 0 rows and clears the flag.
   */
  @Override
  public void sendStoredLocations(final Context context, final String accessToken, final String accountId) {
    final LocationDbHelper dbHelper = new LocationDbHelper(context);
    final List storedLocations = dbHelper.getLocations();

    if (storedLocations.size() != 0) {
      setSyncing(context, true);
      final List payloads = RequestFactory.convertLocations(accountId, storedLocations);
      // Rows can convert to no payloads; in that case nothing is sent and the flag is cleared.
      if (payloads.size() != 0) {
        Call call = ApiFactory.createApi().uploadLocations(accessToken, payloads);

        // The body is serialized here only for the log entry.
        if (call.request().body() != null) {
          String bodyJson = RetrofitClient.bodyToString(call.request().body());
          LogDbHelper.getInstance(context).writeLog("Location JSON body : " + bodyJson);
        }

        RetrofitClient.enqueueLocations(call, new ResponseCallback() {
          @Override
          public void onSuccess(Object obj) {
            LogDbHelper.getInstance(context).writeLog("Location 200: Success");
            refreshedToken = null;
            // Only the payloads of this request are passed for deletion.
            dbHelper.deleteLocations(payloads);
            // The recursion keeps the flag set and repeats until getLocations returns nothing or a
            // request fails.
            sendStoredLocations(context, accessToken, accountId);
          }

          @Override
          public void onClientError(Reader reader) {
            // A client error ends the sync with the rows kept, so a later call reads and sends
            // them again.
            setSyncing(context, false);
            DorriBexError error = ErrorFactory.createError(reader);
            LogDbHelper.getInstance(context).writeLog("Location 400: " + error.getErrorCode() + " " + error.getErrorMessage());
          }

          @Override
          public void onUnauthorized(Reader reader) {
            // An unauthorized answer refreshes the token and resends with the new token, keeping
            // the flag set. A refusal under the refreshed token clears the flag and keeps the rows.
            if (refreshedToken != null && refreshedToken.equals(accessToken)) {
              refreshedToken = null;
              setSyncing(context, false);
              LogDbHelper.getInstance(context).writeLog("Location OAuthtoken: refused after refresh");
              return;
            }
            String publishKey = StorageHolder.getStorage().getPublishKey(context);
            InitResponse.getInitializer().initialize(context, publishKey, new TokenRefreshCallback() {
              @Override
              public void onTokenRefreshed(String newToken) {
                // The retry passes newToken as its accessToken, so its own unauthorized check
                // matches and a second refusal ends the sync.
                refreshedToken = newToken;
                LogDbHelper.getInstance(context).writeLog("Location OAuthtoken: refreshed");
                sendStoredLocations(context, newToken, accountId);
              }

              @Override
              public void onRefreshFailed() {
                // A failed refresh ends the sync and leaves the rows stored.
                setSyncing(context, false);
                LogDbHelper.getInstance(context).writeLog("Location Token failure 500");
              }
            });
          }

          @Override
          public void onNetworkFailure() {
            // A network failure ends the sync and leaves the rows for the next call.
            setSyncing(context, false);
            LogDbHelper.getInstance(context).writeLog("Location failure 500");
          }
        });
      } else {
        setSyncing(context, false);
      }
    } else {
      // With no stored rows there is nothing to send, so the flag is cleared.
      setSyncing(context, false);
    }
  }
}
