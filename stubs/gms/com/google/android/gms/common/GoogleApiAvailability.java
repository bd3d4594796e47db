// Stand-in for Google Play services' availability check: Play services is a separate app that is not here.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    /** The result code Play services gives when it is missing. */
    public static final int SERVICE_MISSING = 1;

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return SERVICE_MISSING;
    }
}
