/*
 * Robolectric test that starts the backend replacement, points the app at it with the api.base.url
 * property, and launches whichever activity the manifest marks as the launcher. After the main
 * looper idles, it walks the window's view tree to print visible texts and buttons, then draws the
 * decor view into a bitmap and writes it as a PNG. Native graphics mode makes this drawing produce
 * real pixels.
 */
package com.zenlevia.cnj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenlevia.cnj.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.FileOutputStream;

/**
 * The host's part of starting the app, under Robolectric: the backend replacement on 127.0.0.1,
 * the base-URL setting, the Application, and the launcher's Intent. Prints the first screen and
 * saves its picture to target/start-screen.png.
 * Run: mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartExample {

    @Test
    public void start() throws Exception {
        ApiServer server = new ApiServer();
        server.start(0);
        // The property is set before the activity is built, so app code that reads it during
        // startup sees this server.
        System.setProperty("api.base.url", server.getBaseUrl());
        Application app = RuntimeEnvironment.getApplication();

        // The intent carries the same action, category and package as a launcher tap.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The first activity that answers the launcher intent is taken. get(0) throws if none
        // does.
        String name = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name;
        launch.setClassName(app, name);
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch)
                .setup().get();
        // Runs the work the activity posted while it started, such as layout and callbacks, before
        // the views are read.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("Backend " + server.getBaseUrl() + ", first screen " + name + ":");
        print(root);
        // Bitmap.createBitmap throws when width or height is 0, so the decor view must have been
        // laid out by this point.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // folder does not exist there.
        FileOutputStream out = new FileOutputStream("target/start-screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Picture: target/start-screen.png");
        server.stop();
    }

    private static void print(View view) {
        // A view that is not shown, or that has no part on screen, is skipped together with all
        // its children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Button extends TextView, so buttons pass this check and are told apart only in the
        // label. Views with empty text print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof Button ? "  [button] " : "  [text] ") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
