// Stand-in for Google Analytics (part of Google Play services, a separate app on a phone): it records nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public void reportActivityStart(android.app.Activity activity) {
    }

    public void reportActivityStop(android.app.Activity activity) {
    }
}
