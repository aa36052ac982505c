package com.dorribex.lib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network Utitlity class.
 */
public class NetworkUtils {

  /**
   * Check if Network is connected or not.
   *
   * @param context Context.
   * @return True if Network is connected.
   */
  public static boolean isNetworkConnected(Context context) {

    ConnectivityManager connectivityManager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    // A missing ConnectivityManager, no active network, or a network that is present but not yet
    // connected all return false.
    if (connectivityManager != null) {
      NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
      return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    return false;
  }
}
