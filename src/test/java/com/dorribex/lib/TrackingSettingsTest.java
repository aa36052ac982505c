/*
 * Checks that setTrackingInAppState stores app-state types and ignores motion types, reading both
 * back through the storage singleton.
 */
package com.dorribex.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorribex.lib.model.StorageHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackingSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void appStateSettingsAreStoredAndInvalidOnesIgnored() {
        DorriBex.setTrackingInAppState(context, new DorriBex.Type[]{DorriBex.Type.FOREGROUND});
        assertTrue(StorageHolder.getStorage().hasAppSetting(context, DorriBex.Type.FOREGROUND));
        assertFalse(StorageHolder.getStorage().hasAppSetting(context, DorriBex.Type.BACKGROUND));

        // motion types are no app states: nothing is stored
        DorriBex.setTrackingInAppState(context, new DorriBex.Type[]{DorriBex.Type.WALK});
        // FOREGROUND is still set after the WALK call, so an array with only invalid types leaves
        // the earlier setting in place instead of clearing it.
        assertTrue(StorageHolder.getStorage().hasAppSetting(context, DorriBex.Type.FOREGROUND));
    }
}
