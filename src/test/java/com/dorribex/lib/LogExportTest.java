/*
 * Checks that the logger switch decides whether SDK log lines are stored in LogDbHelper's LOG
 * table. It also checks that exportToFile writes the stored lines to a .txt file under
 * DorriBex/files on external storage, after a header naming the user, and then empties the table.
 * startTracking supplies the log lines, so each test first stores a device token, readies the
 * device and grants the location and activity permissions that tracking checks.
 */
package com.dorribex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.DatabaseUtils;
import android.os.Environment;

import com.dorribex.lib.db.LogDbHelper;
import com.dorribex.lib.model.StorageHolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LogExportTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File exportDir = new File(Environment.getExternalStorageDirectory(), "DorriBex/files");

    @Before
    public void setUp() {
        // the helper keeps the Context of an earlier test's application
        ReflectionHelpers.setStaticField(LogDbHelper.class, "instance", null);
        // This id is what the export header shows as USER_ID: user-7.
        StorageHolder.getStorage().setUserId(app, "user-7");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
    }

    /** What startTracking needs to get as far as "Started tracking". */
    private void readyForTracking() {
        StorageHolder.getStorage().setDeviceToken(app, "device-token");
        Backend.deviceReady(app);
    }

    private long storedLines() {
        // Counts the rows of the LOG table; zero after an export shows that the table was emptied.
        return DatabaseUtils.queryNumEntries(LogDbHelper.getInstance(app).getReadableDatabase(), "LOG");
    }

    private File[] exported() {
        File[] files = exportDir.listFiles();
        // listFiles returns null when the folder does not exist, which here means nothing was
        // exported.
        return files == null ? new File[0] : files;
    }

    @Test
    public void loggerOnStoresLinesAndExportWritesThemAfterHeaderThenEmptiesLog() throws Exception {
        readyForTracking();
        DorriBex.logger(app, true);
        DorriBex.startTracking(app);
        assertTrue(DorriBex.isLocationTracking(app));

        DorriBex.exportToFile(app);

        File[] files = exported();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".txt"));
        String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        int header = text.indexOf("USER_ID: user-7");
        // The whole text serves as the failure message, and the tracking line must come after the
        // header.
        assertTrue(text, header >= 0 && text.indexOf("------Started tracking") > header);
        assertEquals(0, storedLines());
    }

    @Test
    public void loggerOffStoresAndExportsNothing() throws Exception {
        readyForTracking();
        DorriBex.logger(app, true);
        // Turning the logger off after turning it on shows that the last call decides.
        DorriBex.logger(app, false);
        DorriBex.startTracking(app);
        assertTrue(DorriBex.isLocationTracking(app));
        assertEquals(0, storedLines());

        DorriBex.exportToFile(app);
        // With nothing stored, the export creates no file at all, not even an empty one.
        assertEquals(0, exported().length);
    }
}
