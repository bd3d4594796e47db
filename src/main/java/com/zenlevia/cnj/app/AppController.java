package com.zenlevia.cnj.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.b.a.a.h;
import com.b.a.a.l;
import com.b.a.m;
import com.b.a.n;
import com.c.a.a.k_2;
import com.google.android.gms.analytics.d;
import com.google.android.gms.common.c_2;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.network.BitmapLruCache;
import com.zenlevia.cnj.network.OkHttpStack;
import com.zenlevia.cnj.jobs.XGcmJobService;
import com.zenlevia.cnj.jobs.XJobService;

/**
 * Application singleton that holds the lazily built request queue, image loader, analytics tracker
 * and job manager.
 */
public class AppController extends Application {

    public static final String logTag = AppController.class.getSimpleName();
    private static AppController instance;
    private n requestQueue;
    private h imageLoader;
    private BitmapLruCache imageCache;
    private com.google.android.gms.analytics.h tracker;
    private k_2 jobManager;

    private static SharedPreferences preferences;
    private static SharedPreferences.Editor preferencesEditor;
    public volatile static Context appContext;


    /**
     * Only the first context passed in is used. Later calls return the cached instance and ignore
     * their argument.
     */
    public static SharedPreferences getDefaultPreferences(Context context) {
        if (preferences == null || preferencesEditor == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            preferencesEditor = preferences.edit();
        }
        return preferences;
    }

    /**
     * Returns null until onCreate has finished, because instance is assigned last.
     */
    public static synchronized AppController getInstance() {
        return instance;
    }

    /**
     * Jobs
     * */
    private void initJobManager() {

        // Builder values are passed to the library as given. The empty logger disables its log
        // output.
        com.c.a.a.c.a_2.a_3 builder = new com.c.a.a.c.a_2.a_3(this)
                .a(new com.c.a.a.f.a_2() {
                    @Override public void a(String text, Object... args) {}
                    @Override public void b(String text, Object... args) {}
                    @Override public void c(String text, Object... args) {}
                    @Override public void a(Throwable t, String text, Object... args) {}
                    @Override
                    public boolean a() {
                        return false;
                    }
                })
                .c(1)
                .b(3)
                .d(3)
                .a(120);

        // API 21 and up uses XJobService. Older devices use XGcmJobService only when the Play
        // services check returns 0. Otherwise no scheduler is attached.
        if (Build.VERSION.SDK_INT >= 21) {
           builder.a(com.c.a.a.j.a_2.a(this, XJobService.class), true);
        } else if (c_2.a().a(this) == 0) { // Play services available
           builder.a(com.c.a.a.j.c_2.a(this, XGcmJobService.class), true);
        }

        jobManager = new k_2(builder.a());
    }

    /**
     * Analytics tracker
     * */
    public synchronized com.google.android.gms.analytics.h getTracker() {
        // Built once on first use. The method is synchronized so concurrent callers share one
        // tracker.
        if (tracker == null) {
            d analytics = d.a((Context) this);
            tracker = analytics.a(R.xml.global_tracker);
        }
        return tracker;
    }

    /**
     * Requests methods
     * */
    public <T> void addToRequestQueue(m<T> req) {
        // Every queued request gets the same logTag tag.
        req.a((Object) logTag);
        getRequestQueue().a(req);
    }

    @Override
    protected void attachBaseContext(Context appContext) {
        super.attachBaseContext(appContext);
        // init multidex support
        android.support.e.a_2.a(this);
    }

    public n getRequestQueue() {
        if (requestQueue == null) {
            // Uses the application context so the queue never holds an activity.
            requestQueue = l.a(getApplicationContext(), new OkHttpStack());
        }
        return requestQueue;
    }

    public h getImageLoader() {
        // Called first so requestQueue is set before the field is read directly below.
        this.getRequestQueue();
        if (imageLoader == null) {
            this.getImageCache();
            imageLoader = new h(this.requestQueue, imageCache);
        }
        return this.imageLoader;
    }

    public BitmapLruCache getImageCache() {
        if (imageCache == null) {
            imageCache = new BitmapLruCache();
        }
        return imageCache;
    }

    public synchronized k_2 getJobManager() {
        if(jobManager == null) {
            initJobManager();
        }
        return jobManager;
    }

    @Override
    public void onCreate() {
        // Crash reporting is started first so failures later in onCreate are reported. instance is
        // set last.
        super.onCreate();
        //Crash Reports
        a.a.a.a.c_2.a(this, new com.e.a.a_2());
        //Facebook
        com.facebook.m.a(this.getApplicationContext());
        //Context
        appContext = this.getApplicationContext();
        // JobQueue
        if (jobManager == null)
            this.getJobManager();
        //Instance
        instance = this;
    }

}
