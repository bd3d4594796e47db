/*
 * Owns app-wide services and builds most of them lazily on first request: a Volley request queue
 * over OkHttpStack, an image loader backed by a bitmap cache, an analytics tracker and a
 * background JobManager. onCreate starts crash reporting and the Facebook SDK, then stores the
 * application context. It builds the JobManager eagerly and only then publishes the static
 * instance. Default SharedPreferences are cached statically on first lookup.
 */
package com.zenlevia.cnj.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import android.support.multidex.MultiDex;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;
import com.birbit.android.jobqueue.log.CustomLogger;
import com.birbit.android.jobqueue.scheduling.FrameworkJobSchedulerService;
import com.birbit.android.jobqueue.scheduling.GcmJobSchedulerService;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.network.BitmapLruCache;
import com.zenlevia.cnj.network.OkHttpStack;
import com.zenlevia.cnj.jobs.XGcmJobService;
import com.zenlevia.cnj.jobs.XJobService;

import io.fabric.sdk.android.Fabric;

public class AppController extends Application {

    public static final String logTag = AppController.class.getSimpleName();
    /**
     * This stays null until the end of onCreate, so getInstance returns null to any caller that
     * runs earlier.
     */
    private static AppController instance;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private BitmapLruCache imageCache;
    private Tracker tracker;
    private JobManager jobManager;

    private static SharedPreferences preferences;
    private static SharedPreferences.Editor preferencesEditor;
    /**
     * This holds the application context, not an Activity, so the static reference keeps no screen
     * alive. volatile makes the write visible to other threads.
     */
    public volatile static Context appContext;


    public static SharedPreferences getDefaultPreferences(Context context) {
        // The first caller's context wins. Later calls return the cached preferences whatever
        // context they pass. The editor is created alongside and kept in the static field.
        if (preferences == null || preferencesEditor == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            preferencesEditor = preferences.edit();
        }
        return preferences;
    }

    public static synchronized AppController getInstance() {
        return instance;
    }

    /**
     * Jobs
     * */
    private void initJobManager() {

        // Between one and three consumer threads run jobs. All job-queue logging is dropped,
        // because every logger method is empty and debug reports as off.
        Configuration.Builder builder = new Configuration.Builder(this)
                .customLogger(new CustomLogger() {
                    @Override public void d(String text, Object... args) {}
                    @Override public void e(String text, Object... args) {}
                    @Override public void v(String text, Object... args) {}
                    @Override public void e(Throwable t, String text, Object... args) {}
                    @Override
                    public boolean isDebugEnabled() {
                        return false;
                    }
                })
                .minConsumerCount(1)
                .maxConsumerCount(3)
                .loadFactor(3)
                .consumerKeepAlive(120);

        // On API 21 and above the framework JobScheduler is used through XJobService. Older
        // devices use the GCM scheduler through XGcmJobService, but only when Play services report
        // SUCCESS. Otherwise no scheduler is set on the builder.
        if (Build.VERSION.SDK_INT >= 21) {
           builder.scheduler(FrameworkJobSchedulerService.createSchedulerFor(this, XJobService.class), true);
        } else if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) { // Play services available
           builder.scheduler(GcmJobSchedulerService.createSchedulerFor(this, XGcmJobService.class), true);
        }

        jobManager = new JobManager(builder.build());
    }

    /**
     * Analytics tracker
     * */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }

    /**
     * Requests methods
     * */
    public <T> void addToRequestQueue(Request<T> req) {
        // Every request added here shares this one tag, so a single RequestQueue.cancelAll(logTag)
        // reaches all of them.
        req.setTag(logTag);
        getRequestQueue().add(req);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // init multidex support
        MultiDex.install(this);
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext(), new OkHttpStack());
        }
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        // This call is made for its side effect: it ensures requestQueue is set, because the
        // constructor below reads the field directly.
        this.getRequestQueue();
        if (imageLoader == null) {
            // Likewise ensures imageCache is non-null before it is passed to the ImageLoader.
            this.getImageCache();
            imageLoader = new ImageLoader(this.requestQueue, imageCache);
        }
        return this.imageLoader;
    }

    public BitmapLruCache getImageCache() {
        if (imageCache == null) {
            imageCache = new BitmapLruCache();
        }
        return imageCache;
    }

    public synchronized JobManager getJobManager() {
        if(jobManager == null) {
            initJobManager();
        }
        return jobManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //Crash Reports
        Fabric.with(this, new Crashlytics());
        //Facebook
        FacebookSdk.sdkInitialize(this.getApplicationContext());
        //Context
        appContext = this.getApplicationContext();
        // JobQueue
        if (jobManager == null)
            this.getJobManager();
        //Instance
        instance = this;
    }

}
