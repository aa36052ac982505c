/*
 * Keeps location records in a local SQLite database with two tables of text columns. LOCATION
 * holds rows that callers read and delete, while OFFLINE_LOCATION buffers consecutive points that
 * share one activity. storeLocation adds points to the buffer until the activity changes, then
 * folds the buffered points into a single LOCATION row whose route is a polyline encoded from
 * them. insertLocation, insertLocationState and getLocations fold the buffer first, so its points
 * reach LOCATION ahead of newer rows. Each public method opens the shared handle in the database
 * field, works through it, closes it, and swallows any exception.
 */
package com.dorribex.lib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorribex.lib.location.payload.LocationPayload;
import com.dorribex.lib.request.PolylineEncoder;

import java.util.ArrayList;
import java.util.List;

public class LocationDbHelper extends SQLiteOpenHelper {
    /**
     * Writable handle set by openDatabase. The private writing helpers insert and delete through
     * it, so a public method must open it before calling them.
     */
    private SQLiteDatabase database;

    public LocationDbHelper(Context context) {
        // Database file "dorribex" at schema version 2. Raising the version runs onUpgrade.
        super(context, "dorribex", null, 2);
    }

    /**
     * Every column except ID is TEXT, so numbers and flags are stored with text affinity and read
     * back through getDouble, getLong or parseFlag. OFFLINE_LOCATION lacks the address columns of
     * LOCATION, and nothing in this class writes those address columns or DHEADING.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {

        database.execSQL("CREATE TABLE LOCATION ("
                + " ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " LAT TEXT NULL,"
                + " LNG TEXT NULL,"
                + " SPEED TEXT NULL,"
                + " ACCURACY TEXT NULL,"
                + " ALTITUDE TEXT NULL,"
                + " DHEADING TEXT NULL,"
                + " ACTIVITY TEXT NULL,"
                + " TIMEZONEOFFSET TEXT NULL,"
                + " STARTEDAT TEXT NULL,"
                + " ENDEDAT TEXT NULL,"
                + " NETSTATE TEXT NULL,"
                + " BATTERYREMAINING TEXT NULL,"
                + " POLYLINE TEXT NULL,"
                + " ADDRESS TEXT NULL,"
                + " CITY TEXT NULL,"
                + " STATE TEXT NULL,"
                + " STREETADDRESS TEXT NULL,"
                + " COUNTRYCODE TEXT NULL,"
                + " COUNTRY TEXT NULL,"
                + " POSTALCODE TEXT NULL,"
                + " BATTERYSTATE TEXT NULL,"
                + " GPSSTATE TEXT NULL,"
                + " APPSTATE TEXT NULL,"
                + " BATTERYSAVERMODE TEXT NULL,"
                + " LOCATIONPERMISSION TEXT NULL,"
                + " AIRPLANEMODE TEXT NULL "
                + " ) ");

        database.execSQL("CREATE TABLE OFFLINE_LOCATION ("
                + " ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " LAT TEXT NULL,"
                + " LNG TEXT NULL,"
                + " SPEED TEXT NULL,"
                + " ACCURACY TEXT NULL,"
                + " ALTITUDE TEXT NULL,"
                + " DHEADING TEXT NULL,"
                + " ACTIVITY TEXT NULL,"
                + " TIMEZONEOFFSET TEXT NULL,"
                + " STARTEDAT TEXT NULL,"
                + " ENDEDAT TEXT NULL,"
                + " NETSTATE TEXT NULL,"
                + " BATTERYREMAINING TEXT NULL,"
                + " POLYLINE TEXT NULL,"
                + " BATTERYSTATE TEXT NULL,"
                + " GPSSTATE TEXT NULL,"
                + " APPSTATE TEXT NULL,"
                + " BATTERYSAVERMODE TEXT NULL,"
                + " LOCATIONPERMISSION TEXT NULL,"
                + " AIRPLANEMODE TEXT NULL "
                + " ) ");
    }

    /**
     * Drops both tables and recreates them, so rows still waiting in either table are lost when
     * the version rises.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS LOCATION");
        database.execSQL("DROP TABLE IF EXISTS OFFLINE_LOCATION");
        onCreate(database);
    }

    private void openDatabase() {
        database = getWritableDatabase();
    }

    /**
     * Closes the last opened handle. The field keeps pointing at the closed object until the next
     * openDatabase replaces it.
     */
    public void closeDatabase() {
        if (database != null) {
            database.close();
        }
    }

    /**
     * Stores a complete point directly in LOCATION. The buffer is folded first, so a merged row
     * for earlier points gets a smaller AUTOINCREMENT ID than this point.
     */
    public void insertLocation(LocationPayload locationPayload) {
        try {
            openDatabase();
            flushOfflineLocations();
            insertLocationRow(locationPayload);
            closeDatabase();
        } catch (Exception ignored) {
        }
    }

    /**
     * Buffers a point while the activity stays the same. For example, take points A and B with
     * activity walking, then C with driving. A goes in because the buffer is empty, and B because
     * the last buffered activity matches. C reaches flushOfflineAndStore, which writes one
     * LOCATION row from A's start to B's end with a polyline of A and B, empties the buffer and
     * buffers C alone.
     */
    public void storeLocation(LocationPayload locationPayload) {
        try {
            openDatabase();
            if (isOfflineEmpty()) {
                insertOfflineLocation(locationPayload);
            } else if (isLastOfflineActivity(locationPayload.getActivity())) {
                insertOfflineLocation(locationPayload);
            } else {

                flushOfflineAndStore(locationPayload);
            }
            closeDatabase();
        } catch (Exception ignored) {
        }
    }


    /**
     * Records a state-only row in LOCATION: no position fields are written, only activity, timing,
     * device states and the payload's own polyline. The buffer is folded first, as in
     * insertLocation.
     */
    public void insertLocationState(LocationPayload locationPayload) {

        try {
            openDatabase();
            flushOfflineLocations();

            ContentValues values = new ContentValues();

            values.put("ACTIVITY", locationPayload.getActivity());
            values.put("TIMEZONEOFFSET", locationPayload.getTimezoneOffset());
            values.put("STARTEDAT", locationPayload.getStartedAt());
            values.put("ENDEDAT", locationPayload.getEndedAt());
            values.put("BATTERYSTATE", locationPayload.getBatStat());
            values.put("BATTERYREMAINING", locationPayload.getBatteryRemaining());
            // Boolean flags go through ContentValues as 1 or 0, and parseFlag later reads any
            // stored value other than "0" as true.
            values.put("NETSTATE", locationPayload.isNetStat());
            values.put("GPSSTATE", locationPayload.isGpsStat());
            values.put("APPSTATE", locationPayload.getAppStat());
            values.put("POLYLINE", locationPayload.getGeoEncodedPolyline());
            values.put("BATTERYSAVERMODE", locationPayload.isBatSaverMode());
            values.put("LOCATIONPERMISSION", locationPayload.isLocationPermission());
            values.put("AIRPLANEMODE", locationPayload.isAirplaneMode());

            database.insert("LOCATION", null, values);
            closeDatabase();
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes every payload field that a full LOCATION row receives. It inserts through the
     * database field, so a caller must have opened it first.
     */
    private void insertLocationRow(LocationPayload locationPayload) {
        ContentValues values = new ContentValues();

        values.put("LAT", locationPayload.getLatitude());
        values.put("LNG", locationPayload.getLongitude());
        values.put("SPEED", locationPayload.getSpeed());
        values.put("ACCURACY", locationPayload.getAccuracy());
        values.put("ALTITUDE", locationPayload.getAltitude());
        values.put("ACTIVITY", locationPayload.getActivity());
        values.put("TIMEZONEOFFSET", locationPayload.getTimezoneOffset());
        values.put("STARTEDAT", locationPayload.getStartedAt());
        values.put("ENDEDAT", locationPayload.getEndedAt());
        values.put("NETSTATE", locationPayload.isNetStat());
        values.put("GPSSTATE", locationPayload.isGpsStat());
        values.put("APPSTATE", locationPayload.getAppStat());
        values.put("BATTERYREMAINING", locationPayload.getBatteryRemaining());
        values.put("BATTERYSTATE", locationPayload.getBatStat());
        values.put("POLYLINE", locationPayload.getGeoEncodedPolyline());
        values.put("BATTERYSAVERMODE", locationPayload.isBatSaverMode());
        values.put("LOCATIONPERMISSION", locationPayload.isLocationPermission());
        values.put("AIRPLANEMODE", locationPayload.isAirplaneMode());

        database.insert("LOCATION", null, values);
    }

    /*
     * OFFLINE_LOCATION TABLE ACTIONS
     */

    private void flushOfflineAndStore(LocationPayload locationPayload) {
        // storeLocation reaches this only when the buffer is not empty, so the size check passes
        // there. The merged row is written and the buffer cleared before the new point is
        // buffered, so the new point starts a fresh run instead of joining the merged one.
        try {
            List<LocationPayload> offlineList = readOfflineLocations();

            if (offlineList.size() != 0) {
                String polyline = PolylineEncoder.encodePolyline(offlineList);
                insertMergedLocation(offlineList, polyline);
                clearOfflineLocations();
                insertOfflineLocation(locationPayload);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Folds the whole buffer into one merged LOCATION row and empties it; with an empty buffer
     * nothing is written. For example, three buffered points give one row whose POLYLINE encodes
     * all three.
     */
    private void flushOfflineLocations() {
        try {
            List<LocationPayload> offlineList = readOfflineLocations();

            if (offlineList.size() != 0) {
                String polyline = PolylineEncoder.encodePolyline(offlineList);
                insertMergedLocation(offlineList, polyline);
                clearOfflineLocations();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The merged row takes its activity and device states from the first buffered point only, and
     * spans from the first point's start to the last point's end. Position fields stay null, and
     * the route lives in the polyline. The caller guarantees a non-empty list.
     */
    private void insertMergedLocation(List<LocationPayload> offlineList, String polyline) {
        try {
            ContentValues values = new ContentValues();
            values.put("ACTIVITY", offlineList.get(0).getActivity());
            values.put("TIMEZONEOFFSET", offlineList.get(0).getTimezoneOffset());
            values.put("STARTEDAT", offlineList.get(0).getStartedAt());
            // End time comes from the last element. With a single buffered point, start and end
            // both come from that point.
            values.put("ENDEDAT", offlineList.get(offlineList.size() - 1).getEndedAt());
            values.put("BATTERYSTATE", offlineList.get(0).getBatStat());
            values.put("BATTERYREMAINING", offlineList.get(0).getBatteryRemaining());
            values.put("NETSTATE", offlineList.get(0).isNetStat());
            values.put("GPSSTATE", offlineList.get(0).isGpsStat());
            values.put("APPSTATE", offlineList.get(0).getAppStat());
            values.put("BATTERYSAVERMODE", offlineList.get(0).isBatSaverMode());
            values.put("LOCATIONPERMISSION", offlineList.get(0).isLocationPermission());
            values.put("AIRPLANEMODE", offlineList.get(0).isAirplaneMode());
            // Only the route encoded by the caller goes into POLYLINE.
            values.put("POLYLINE", polyline);
            database.insert("LOCATION", null, values);
        } catch (Exception ignored) {
        }
    }

    /**
     * Buffer row with the same fields as insertLocationRow, written to OFFLINE_LOCATION through
     * the database field, which must already be open.
     */
    private void insertOfflineLocation(LocationPayload locationPayload) {

        try {
            ContentValues values = new ContentValues();
            values.put("LAT", locationPayload.getLatitude());
            values.put("LNG", locationPayload.getLongitude());
            values.put("SPEED", locationPayload.getSpeed());
            values.put("ACCURACY", locationPayload.getAccuracy());
            values.put("ALTITUDE", locationPayload.getAltitude());
            values.put("ACTIVITY", locationPayload.getActivity());
            values.put("TIMEZONEOFFSET", locationPayload.getTimezoneOffset());
            values.put("STARTEDAT", locationPayload.getStartedAt());
            values.put("ENDEDAT", locationPayload.getEndedAt());
            values.put("GPSSTATE", locationPayload.isGpsStat());
            values.put("APPSTATE", locationPayload.getAppStat());
            values.put("NETSTATE", locationPayload.isNetStat());
            values.put("BATTERYREMAINING", locationPayload.getBatteryRemaining());
            values.put("BATTERYSTATE", locationPayload.getBatStat());
            values.put("BATTERYSAVERMODE", locationPayload.isBatSaverMode());
            values.put("LOCATIONPERMISSION", locationPayload.isLocationPermission());
            values.put("AIRPLANEMODE", locationPayload.isAirplaneMode());
            values.put("POLYLINE", locationPayload.getGeoEncodedPolyline());

            database.insert("OFFLINE_LOCATION", null, values);
        } catch (Exception ignored) {
        }
    }

    /**
     * Counts rows by running a full query on a readable handle, and closes the cursor on both
     * branches before returning.
     */
    private boolean isOfflineEmpty() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("OFFLINE_LOCATION",
                null,
                null,
                null,
                null,
                null,
                null,
                null);

        if (cursor.getCount() == 0) {
            cursor.close();
            return true;
        } else {
            cursor.close();
            return false;
        }
    }

    /**
     * Reads the ACTIVITY column of every buffered row but compares only the last row in cursor
     * order, using equals, so spelling and case must match exactly. An empty buffer or a null
     * stored activity gives false.
     */
    private boolean isLastOfflineActivity(String activity) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor offlineCursor = db.query("OFFLINE_LOCATION",
                new String[]{"ACTIVITY"},
                null,
                null,
                null,
                null,
                null,
                null);

        if (offlineCursor == null || offlineCursor.getCount() == 0) {
            offlineCursor.close();
            return false;
        } else {

            offlineCursor.moveToLast();
            String ac = offlineCursor.getString(offlineCursor.getColumnIndex("ACTIVITY"));
            offlineCursor.close();

            return (ac != null) && ac.equals(activity);
        }
    }

    /**
     * Rebuilds payloads from every buffered row in cursor order and always returns a list, empty
     * when the table is empty. Numeric columns are read from their text values through getDouble
     * and getLong, and the row ID goes into deviceId.
     */
    private List<LocationPayload> readOfflineLocations() {
        List<LocationPayload> offlineList = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor offlineCursor = db.query("OFFLINE_LOCATION",
                null,
                null,
                null,
                null,
                null,
                null,
                null);

        // The empty first branch leaves the list empty. moveToFirst runs inside this condition, so
        // the do-while starts on the first row.
        if (offlineCursor == null || offlineCursor.getCount() == 0 || !offlineCursor.moveToFirst()) {
        } else {

            do {
                LocationPayload offlineLocation = new LocationPayload();
                offlineLocation.setDeviceId(offlineCursor.getString(offlineCursor.getColumnIndex("ID")));
                offlineLocation.setLatitude(offlineCursor.getDouble(offlineCursor.getColumnIndex("LAT")));
                offlineLocation.setLongitude(offlineCursor.getDouble(offlineCursor.getColumnIndex("LNG")));
                offlineLocation.setSpeed(offlineCursor.getDouble(offlineCursor.getColumnIndex("SPEED")));
                offlineLocation.setAccuracy(offlineCursor.getDouble(offlineCursor.getColumnIndex("ACCURACY")));
                offlineLocation.setAltitude(offlineCursor.getDouble(offlineCursor.getColumnIndex("ALTITUDE")));
                offlineLocation.setActivity(offlineCursor.getString(offlineCursor.getColumnIndex("ACTIVITY")));
                offlineLocation.setTimezoneOffset(offlineCursor.getString(offlineCursor.getColumnIndex("TIMEZONEOFFSET")));
                offlineLocation.setStartedAt(offlineCursor.getString(offlineCursor.getColumnIndex("STARTEDAT")));
                offlineLocation.setEndedAt(offlineCursor.getString(offlineCursor.getColumnIndex("ENDEDAT")));
                offlineLocation.setBatteryRemaining(offlineCursor.getLong(offlineCursor.getColumnIndex("BATTERYREMAINING")));
                offlineLocation.setBatStat(offlineCursor.getString(offlineCursor.getColumnIndex("BATTERYSTATE")));
                offlineLocation.setNetStat(parseFlag(offlineCursor.getString(offlineCursor.getColumnIndex("NETSTATE"))));
                offlineLocation.setGpsStat(parseFlag(offlineCursor.getString(offlineCursor.getColumnIndex("GPSSTATE"))));
                offlineLocation.setAppStat(offlineCursor.getString(offlineCursor.getColumnIndex("APPSTATE")));
                offlineLocation.setBatSaverMode(parseFlag(offlineCursor.getString(offlineCursor.getColumnIndex("BATTERYSAVERMODE"))));
                offlineLocation.setLocationPermission(parseFlag(offlineCursor.getString(offlineCursor.getColumnIndex("LOCATIONPERMISSION"))));
                offlineLocation.setAirplaneMode(parseFlag(offlineCursor.getString(offlineCursor.getColumnIndex("AIRPLANEMODE"))));
                offlineLocation.setGeoEncodedPolyline(offlineCursor.getString(offlineCursor.getColumnIndex("POLYLINE")));
                offlineList.add(offlineLocation);
            } while (offlineCursor.moveToNext());
        }
        offlineCursor.close();
        return offlineList;
    }

    /*
     * LOCATION TABLE ACTIONS
     */

    public List<LocationPayload> getLocations() {
        // The list is created before the try, so if an exception occurs the catch falls through
        // and the rows read so far are returned.
        List<LocationPayload> locations = new ArrayList<>();
        try {
            openDatabase();
            // Folding first makes buffered points appear as one merged row. It also empties
            // OFFLINE_LOCATION, so the next storeLocation starts a new run.
            flushOfflineLocations();
            Cursor cursor = database.query("LOCATION",
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);

            if (cursor == null || cursor.getCount() == 0 || !cursor.moveToFirst()) {
            } else {

                do {
                    LocationPayload location = new LocationPayload();
                    // The row ID travels in deviceId so that deleteLocations can match it against
                    // ID later.
                    location.setDeviceId(cursor.getString(cursor.getColumnIndex("ID")));
                    location.setLatitude(cursor.getDouble(cursor.getColumnIndex("LAT")));
                    location.setLongitude(cursor.getDouble(cursor.getColumnIndex("LNG")));
                    location.setSpeed(cursor.getDouble(cursor.getColumnIndex("SPEED")));
                    location.setAccuracy(cursor.getDouble(cursor.getColumnIndex("ACCURACY")));
                    location.setAltitude(cursor.getDouble(cursor.getColumnIndex("ALTITUDE")));
                    location.setActivity(cursor.getString(cursor.getColumnIndex("ACTIVITY")));
                    location.setTimezoneOffset(cursor.getString(cursor.getColumnIndex("TIMEZONEOFFSET")));
                    location.setStartedAt(cursor.getString(cursor.getColumnIndex("STARTEDAT")));
                    location.setEndedAt(cursor.getString(cursor.getColumnIndex("ENDEDAT")));
                    location.setNetStat(parseFlag(cursor.getString(cursor.getColumnIndex("NETSTATE"))));
                    location.setGpsStat(parseFlag(cursor.getString(cursor.getColumnIndex("GPSSTATE"))));
                    location.setAppStat(cursor.getString(cursor.getColumnIndex("APPSTATE")));
                    location.setBatStat(cursor.getString(cursor.getColumnIndex("BATTERYSTATE")));
                    location.setBatteryRemaining(cursor.getLong(cursor.getColumnIndex("BATTERYREMAINING")));
                    location.setBatSaverMode(parseFlag(cursor.getString(cursor.getColumnIndex("BATTERYSAVERMODE"))));
                    location.setLocationPermission(parseFlag(cursor.getString(cursor.getColumnIndex("LOCATIONPERMISSION"))));
                    location.setAirplaneMode(parseFlag(cursor.getString(cursor.getColumnIndex("AIRPLANEMODE"))));
                    location.setGeoEncodedPolyline(cursor.getString(cursor.getColumnIndex("POLYLINE")));
                    locations.add(location);
                } while (cursor.moveToNext());
            }
            cursor.close();
            closeDatabase();
        } catch (Exception ignored) {
        }
        return locations;
    }

    /**
     * Only the exact string "0" gives false. For example, "1" gives true and "0" gives false.
     */
    private boolean parseFlag(String s) {
        return (!s.equals("0"));
    }

    /**
     * Deletes through the database field, so it is called only after a public method has run
     * openDatabase.
     */
    private void clearOfflineLocations() {
        try {
            database.delete("OFFLINE_LOCATION", null, null);
        } catch (Exception ignored) {
        }
    }

    /**
     * Deletes one LOCATION row per payload whose deviceId matches ID, so the list is expected to
     * come from getLocations. An empty list only opens and closes the handle.
     */
    public void deleteLocations(List<LocationPayload> locations) {
        try {
            openDatabase();
            for (int i = 0; i < locations.size(); i++) {
                LocationPayload model = locations.get(i);
                database.delete("LOCATION", "ID =? ", new String[]{model.getDeviceId()});
            }
            closeDatabase();
        } catch (Exception ignored) {
        }
    }

    /**
     * Empties both tables, including points still buffered and not yet merged.
     */
    public void clearAll() {
        try {
            openDatabase();
            database.delete("LOCATION", null, null);
            database.delete("OFFLINE_LOCATION", null, null);
            closeDatabase();
        } catch (Exception ignored) {
        }
    }

}
