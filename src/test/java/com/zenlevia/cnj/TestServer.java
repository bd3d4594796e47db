package com.zenlevia.cnj;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.zenlevia.cnj.app.ApiUrls;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.server.ApiServer;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.greenrobot.eventbus.EventBus;
import org.junit.function.ThrowingRunnable;
import org.robolectric.util.ReflectionHelpers;

/**
 * The backend replacement for the tests, started once per Robolectric sandbox on a free port of
 * 127.0.0.1. Tests call {@link #get()} in {@code @Before}, before any code loads {@code ApiUrls},
 * which reads the base URL setting once, and before they register on the {@code EventBus} or read
 * {@code AppController}'s preferences.
 */
public final class TestServer {

    private static ApiServer server;

    public static synchronized ApiServer get() {
        if (server == null) {
            server = new ApiServer();
            server.start(0);
            System.setProperty("api.base.url", server.getBaseUrl());
            String loadsApiUrlsNow = ApiUrls.loginUrl; // this sandbox's URLs now point at this server
        }
        // A fresh bus: the old one's main-thread poster stays stuck when a test ends with its message unrun.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // AppController keeps the first test's preferences in a static; every test reads its own app's.
        ReflectionHelpers.setStaticField(AppController.class, "preferences", null);
        return server;
    }

    /** Runs the steps with the backend replacement down, so the app's requests fail; then starts it again on its port. */
    public static void serverDown(ThrowingRunnable steps) throws Throwable {
        int port = server.getPort();
        server.stop();
        try {
            steps.run();
        } finally {
            server.start(port);
        }
    }

    /** Idles the main looper (clock kept) until {@code done} holds under the server's lock; ~10 s at most. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(done, false);
    }

    /** As {@link #waitFor}, but each round advances the main looper's clock by 50 ms, so delayed posts run. */
    public static void waitForTicking(BooleanSupplier done) throws InterruptedException {
        waitFor(done, true);
    }

    private static void waitFor(BooleanSupplier done, boolean tick) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (tick) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            synchronized (server) {
                if (done.getAsBoolean()) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
