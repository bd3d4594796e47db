/*
 * Puts a red PNG under picture id 9201 on the shared test server, then opens the profile picture
 * screen with the extras the profile screen passes. It polls until the image view shows red and
 * checks the view's shared-element transition name.
 */
package com.zenlevia.cnj.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ImageView;

import com.zenlevia.cnj.R;
import com.zenlevia.cnj.TestServer;
import com.zenlevia.cnj.app.ApiUrls;
import com.zenlevia.cnj.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfilePicActivityTest {

    @Test
    public void showsThePictureOfTheUrl() throws Exception {
        ApiServer server = TestServer.get();
        // Writes to the shared server's picture map are made under its monitor, the same lock the
        // other tests take before touching its state.
        synchronized (server) {
            server.pictures.put(9201, PostPicFullViewActivityTest.redPng());
        }
        // As MyProfActivity.openProfilePic starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfilePicActivity.class);
        // The URL is profPicUrl formatted with id 9201 and 480 twice. The id must match the key
        // stored above, or the server has no picture to send.
        intent.putExtra("image_url", String.format(ApiUrls.profPicUrl, "9201", 480, 480));
        intent.putExtra("play_exit_anim", true);
        final ImageView picView = (ImageView) Robolectric.buildActivity(ProfilePicActivity.class, intent).setup().get()
                .findViewById(R.id.niv_prof_pic);
        // The image loads asynchronously, so the helper retries the red-pixel check instead of
        // asserting once.
        PostPicFullViewActivityTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PostPicFullViewActivityTest.showsRedPicture(picView);
            }
        });
        assertEquals("prof_image_shared", picView.getTransitionName());
    }
}
