/*
 * Checks under Robolectric that the platform creates AppController as the application object with
 * its shared services, and that the backup agent includes the default preferences file.
 */
package com.zenlevia.cnj.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.backup.BackupHelper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void androidStartsTheApplicationWithItsServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric builds the application class named in the manifest, so this fails if that
        // class is not AppController.
        assertTrue(app instanceof AppController);
        AppController controller = AppController.getInstance();
        assertSame(app, controller);
        assertNotNull(AppController.appContext);
        assertNotNull(controller.getJobManager());
        assertNotNull(controller.getRequestQueue());
        // Two calls must return the same object, so the image loader is expected to be created
        // once and then reused.
        assertSame(controller.getImageLoader(), controller.getImageLoader());
        assertNotNull(controller.getTracker());
    }

    @Test
    public void theBackupAgentBacksUpThePreferencesFileTheAppWrites() {
        Application app = RuntimeEnvironment.getApplication();
        AppBackupAgent agent = Robolectric.buildBackupAgent(AppBackupAgent.class).create().get();
        // The helper map and the preference group list are private platform fields with no getter,
        // so they are read by reflection, and this line depends on those field names.
        Map<String, BackupHelper> helpers = ReflectionHelpers.getField(ReflectionHelpers.getField(agent, "mDispatcher"), "mHelpers");
        String[] files = ReflectionHelpers.getField(helpers.get("xepreziaprefs"), "mPrefGroups");
        // The file of AppController.getDefaultPreferences, which holds every session, setting and flag
        assertEquals(PreferenceManager.getDefaultSharedPreferencesName(app), files[0]);
    }
}
