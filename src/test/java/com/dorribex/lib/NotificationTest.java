/*
 * Checks the foreground notification that MotionService shows: a valid stored icon and title are
 * used, and invalid ones are refused with an error log so the defaults stay in place. Each test
 * stores its settings through DorriBex, then builds the service and reads the notification back
 * from the Robolectric shadow. The service goes to the foreground while it is being created, on
 * the manufacturer stored beforehand.
 */
package com.dorribex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.dorribex.lib.activity.motion.MotionService;
import com.dorribex.lib.model.StorageHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The notification MotionService puts in the foreground (a listed manufacturer does so). */
    private Notification foregroundNotification() {
        StorageHolder.getStorage().setDeviceManufacture(app, "vivo");
        // The notification is read right after create(), so it has to exist once creation returns.
        MotionService service = Robolectric.buildService(MotionService.class).create().get();
        return shadowOf(service).getLastForegroundNotification();
    }

    @Test
    public void foregroundNotificationShowsStoredIconAndTitle() {
        DorriBex.setNotificationIconAndText(app, R.drawable.ic_dorribex, "Tracking your rides");
        // the app has a launcher activity, which the notification opens
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = app.getPackageName();
        launcher.activityInfo.name = "Main";
        // Registering a launcher activity for the app's own package gives the notification's
        // content intent a target to open.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), launcher);

        Notification notification = foregroundNotification();
        assertEquals("Tracking your rides", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_dorribex, notification.getSmallIcon().getResId());
        // Android 12 and above refuse a PendingIntent without a mutability flag
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
    }

    @Test
    public void zeroIdNonDrawableIdOrBlankTitleIsRefused() {
        // Four calls, each expected to fail validation: a zero id, the id of a string resource, an
        // id given as a raw number, and a blank title.
        DorriBex.setNotificationIconAndText(app, 0, "Title");
        DorriBex.setNotificationIconAndText(app, android.R.string.ok, "Title");
        DorriBex.setNotificationIconAndText(app, 0x7f0fffff, "Title");
        DorriBex.setNotificationIconAndText(app, R.drawable.ic_dorribex, " ");

        // each refusal is logged
        assertEquals(4, ShadowLog.getLogsForTag("DorriBex").stream().filter(l -> l.type == Log.ERROR).count());
        // Nothing from the refused calls is stored: the title reads back null and the icon 0.
        assertNull(StorageHolder.getStorage().getNotificationTitle(app));
        assertEquals(0, StorageHolder.getStorage().getNotificationIcon(app));
        Notification notification = foregroundNotification();
        // With nothing stored, the service falls back to its default title and the library's own
        // drawable.
        assertEquals("App is running", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_dorribex, notification.getSmallIcon().getResId());
    }
}
