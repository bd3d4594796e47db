/*
 * Robolectric test of a first launch with no stored session. It checks three things: that the
 * launcher activity is AppTourActivity, that the tour shows its Sign up and Log in buttons without
 * finishing, and that the only thing it starts is the request for the accounts permission.
 */
package com.zenlevia.cnj.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;

import com.zenlevia.cnj.R;
import com.zenlevia.cnj.TestServer;
import com.zenlevia.cnj.app.AppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTourStartTest {

    @Test
    public void newInstallLauncherShowsTheTourWithSignUpAndLogIn() throws Exception {
        // Called first, so the base URL and the static EventBus and preferences are reset before
        // any app code runs.
        TestServer.get();
        Application app = RuntimeEnvironment.getApplication();
        // A new install: no stored session (the preferences object is cached across tests).
        AppController.getDefaultPreferences(app).edit().clear().commit();
        // The intent is the one a launcher tap sends, so the query returns the manifest's launcher
        // activity.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name;
        assertEquals(AppTourActivity.class.getName(), name);

        Activity tour = Robolectric.buildActivity(AppTourActivity.class, launch.setClassName(app, name)).setup().get();
        // Idling runs what the tour posted during setup, including the permission request, before
        // anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Button signUp = (Button) tour.findViewById(R.id.sign_up_btn);
        Button logIn = (Button) tour.findViewById(R.id.log_in_btn);
        // isShown is true only if each button and all of its parents are visible.
        assertTrue(signUp.isShown() && logIn.isShown());
        assertEquals("Sign up", signUp.getText().toString());
        assertEquals("Log in", logIn.getText().toString());
        assertFalse(tour.isFinishing());
        // A new install is only asked for the accounts permission; no other screen opens.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(tour).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.GET_ACCOUNTS, shadowOf(tour).getLastRequestedPermission().requestedPermissions[0]);
        // getNextStartedActivity removes each intent it returns, so once the permission request
        // has been taken, null proves that no other activity was started.
        assertNull(shadowOf(tour).getNextStartedActivity());
    }
}
