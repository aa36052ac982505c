package com.dorribex.lib.util;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time stamps in the forms the payloads, the trip requests and the log database use.
 */
public class LocationTimes {

  private static String format(String pattern) {
    return new SimpleDateFormat(pattern, Locale.US).format(new Date());
  }

  /**
   * Local date-time, e.g. 2024-05-01T13:45:00.
   */
  public static String getCurrentTime() {
    return format("yyyy-MM-dd'T'HH:mm:ss");
  }

  /**
   * Epoch milliseconds as text: offline points are merged into a polyline, which reads it as a
   * number.
   */
  public static String getStartTime() {
    return String.valueOf(System.currentTimeMillis());
  }

  /**
   * UTC offset such as +0530.
   */
  public static String getTimezoneOffset() {
    return format("Z");
  }

  /**
   * Date-time that can stand in a file name.
   */
  public static String getCurrentDateTime() {
    return format("yyyy-MM-dd_HH-mm-ss");
  }

  public static Date getDate(Location location) {
    return new Date(location.getTime());
  }
}
