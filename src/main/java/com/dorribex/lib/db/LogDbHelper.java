/*
 * Keeps a text debug log in its own SQLite database and exports it to a file on external storage.
 * writeLog and exportLogs act only while the storage's logger flag is on. writeLog appends a dated
 * row. exportLogs gathers a device header and every row into a LogBuffer, writes it to a
 * timestamped .txt file and then empties the table. The two static builders format location and
 * GPS-state snapshots as multi-line text, and every operation opens and closes the shared database
 * field.
 */
package com.dorribex.lib.db;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.dorribex.lib.DorriBex;
import com.dorribex.lib.model.StorageHolder;
import com.dorribex.lib.support.DorriBexLog;
import com.dorribex.lib.util.LocationTimes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class LogDbHelper extends SQLiteOpenHelper {

    /**
     * Assigned in exportLogs before loadLogsIntoBuffer writes into it. A new buffer per export
     * keeps earlier headers and entries out of the next file.
     */
    private LogBuffer logBuffer;

    @SuppressLint("StaticFieldLeak")
    private static LogDbHelper instance;
    private Context context;

    /**
     * Creates one shared helper lazily from the first context passed, and later contexts are
     * ignored. The constructor stays public, so other instances can exist beside this one.
     */
    public static LogDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LogDbHelper(context);
        }
        return instance;
    }

    public LogDbHelper(Context context) {
        super(context,"logdb",null,1);
        this.context = context;
    }

    /**
     * Lines follow a fixed order with one value per line; latitude and longitude come unlabeled
     * after the LOCATION heading. GPSSTATE is always written as true, and battery and app values
     * are read from storage at call time.
     */
    public static String buildLocationLog(Context context,Location location , String startedAt, String endedAt, String timezoneOffset, boolean online, DorriBex.Type activityType){

        StringBuilder builder = new StringBuilder();
        builder.append("LOCATION");
        builder.append("\n");
        builder.append(location.getLatitude());
        builder.append("\n");
        builder.append(location.getLongitude());
        builder.append("\n");
        builder.append("ACC: "+location.getAccuracy());
        builder.append("\n");
        builder.append("ALT: "+location.getAltitude());
        builder.append("\n");
        builder.append("SPEED: "+location.getSpeed());
        builder.append("\n");
        builder.append("TIMEZONE: "+timezoneOffset);
        builder.append("\n");
        builder.append("STARTEDAT: "+startedAt);
        builder.append("\n");
        builder.append("ENDEDAT: "+endedAt);
        builder.append("\n");
        builder.append("ACTIVITY: "+activityType);
        builder.append("\n");
        builder.append("BATTERYHEALTH: "+ StorageHolder.getStorage().getBatteryPercentage(context));
        builder.append("\n");
        builder.append("BATTERYSTATE: "+StorageHolder.getStorage().getBatteryState(context));
        builder.append("\n");
        builder.append("APPSTATE: "+StorageHolder.getStorage().getAppState(context).toString());
        builder.append("\n");
        builder.append("NETSTATE: "+online);
        builder.append("\n");
        builder.append("GPSSTATE: true");
        builder.append("\n");

        return builder.toString();
    }

    /**
     * Same layout without coordinates, and GPSSTATE is always written as false. activityType here
     * is a plain String, unlike the enum in buildLocationLog.
     */
    public static String buildGpsLog(Context context, String startedAt, String endedAt, String timezoneOffset, boolean online, String activityType){

        StringBuilder builder = new StringBuilder();
        builder.append("GPS");
        builder.append("\n");
        builder.append("TIMEZONE: "+timezoneOffset);
        builder.append("\n");
        builder.append("STARTEDAT: "+startedAt);
        builder.append("\n");
        builder.append("ENDEDAT: "+endedAt);
        builder.append("\n");
        builder.append("ACTIVITY: "+activityType);
        builder.append("\n");
        builder.append("BATTERYHEALTH: "+ StorageHolder.getStorage().getBatteryPercentage(context));
        builder.append("\n");
        builder.append("BATTERYSTATE: "+StorageHolder.getStorage().getBatteryState(context));
        builder.append("\n");
        builder.append("APPSTATE: "+StorageHolder.getStorage().getAppState(context).toString());
        builder.append("\n");
        builder.append("NETSTATE: "+online);
        builder.append("\n");
        builder.append("GPSSTATE: false");
        builder.append("\n");

        return builder.toString();
    }

    /**
     * DESCRPTION is the column name as spelled. Every insert and query in this class uses that
     * spelling, so renaming it means changing all of them.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {

        database.execSQL("CREATE TABLE LOG ("
                + " ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " DATE TEXT NULL,"
                + " DESCRPTION TEXT NULL "
                + " ) ");


    }

    /**
     * The helper is at version 1, so this runs only once that number is raised.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

    }

    private SQLiteDatabase database;
    private void openDatabase() {
        database = getWritableDatabase();
    }
    private void closeDatabase() {
        if (database != null) {
            database.close();
        }
    }

    /**
     * Does nothing while the logger flag is off. The stored text gets a "---" prefix, so logging
     * "x" stores "---x". Any failure is caught and that entry is skipped.
     */
    public void writeLog(String log) {
        try {
            if (StorageHolder.getStorage().isLogger(context)) {
                openDatabase();
                ContentValues values = new ContentValues();
                values.put("DATE", LocationTimes.getCurrentDateTime());
                values.put("DESCRPTION", "---" + log);

                database.insert("LOG", null, values);
                closeDatabase();
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Each row appears in the file as one line; for example, "x" logged at time T becomes
     * "T------x". Three dashes come from appendEntry and three were stored by writeLog.
     */
    public void exportLogs(String userId) {
        if (StorageHolder.getStorage().isLogger(context)) {
            logBuffer = new LogBuffer();
            logBuffer.appendHeader(userId);
            loadLogsIntoBuffer();

            // buildText appends the footer to the buffer, so it is called once per export.
            String content = logBuffer.buildText();
            try {
                writeExportFile(content, LocationTimes.getCurrentDateTime() + ".txt");
            } catch (IOException ignored) {
                DorriBexLog.logError("Logger export error.");
            }
        } else {
            DorriBexLog.logError("Logger disabled.");
        }
    }

    /**
     * Reads every LOG row in cursor order into logBuffer and leaves the table unchanged. Clearing
     * happens only after the file is written.
     */
    private void loadLogsIntoBuffer() {
        openDatabase();
        Cursor cursor = database.query("LOG",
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
                logBuffer.appendEntry(cursor.getString(cursor.getColumnIndex("DATE")), cursor.getString(cursor.getColumnIndex("DESCRPTION")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDatabase();
    }

    /**
     * Writes only on KitKat or later and only while ACCESS_FINE_LOCATION is granted. Otherwise it
     * returns without writing, and the logs stay in the table. The file goes into DorriBex/files/
     * under external storage, which is created when missing, under the name passed by exportLogs.
     */
    private void writeExportFile(String content, String fileName) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int permissionState = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionState == PackageManager.PERMISSION_GRANTED) {
                File dir = new File(Environment.getExternalStorageDirectory(), "DorriBex/files/");

                if (!dir.exists()) {
                    dir.mkdirs();
                }

                File mfile = new File(dir, fileName);
                mfile.createNewFile();

                ByteBuffer buf = ByteBuffer.wrap(content.getBytes());
                FileChannel out = new FileOutputStream(mfile).getChannel();

                try {
                    out.write(buf);
                    DorriBexLog.info("Exported Successfully");
                    // Logs are cleared only after the write returned, so an exception from the
                    // write leaves them in the table for the next export.
                    clearLogs();
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }
            }
        }
    }

    private void clearLogs() {
        openDatabase();
        database.delete("LOG", null, null);
        closeDatabase();
    }

    /**
     * Accumulates export text in order: the header first, then one block per entry, then the
     * footer added by buildText.
     */
    static class LogBuffer {
        private final StringBuilder buffer = new StringBuilder();

        private LogBuffer() {
        }

        void appendHeader(String userId) {
            buffer.append("MODEL : " + Build.MODEL);
            buffer.append("\n");
            buffer.append("MANUFACTURE : " + Build.MANUFACTURER);
            buffer.append("\n");
            buffer.append("BRAND :" + Build.BRAND);
            buffer.append("\n");
            buffer.append("SDK VERSION :" + Build.VERSION.SDK_INT);
            buffer.append("\n");
            buffer.append("USER_ID: "+ userId);
            buffer.append("\n");
        }

        String buildText() {
            buffer.append("\n");
            buffer.append("\n");
            buffer.append("\n");
            buffer.append("---------------END--------------");
            return buffer.toString();
        }

        void appendEntry(String date, String description) {
            buffer.append("\n");
            buffer.append(date + "---" + description);
            buffer.append("\n");
        }
    }
}
