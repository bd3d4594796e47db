package com.zenlevia.cnj.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void androidStartsTheApplicationWithItsServices() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AppController);
        AppController controller = AppController.getInstance();
        assertSame(app, controller);
        assertNotNull(AppController.appContext);
        assertNotNull(controller.getJobManager());
        assertNotNull(controller.getRequestQueue());
        assertSame(controller.getImageLoader(), controller.getImageLoader());
        assertNotNull(controller.getTracker());
    }
}
