// Stand-in for the Facebook SDK's start-up: the sign-in service can't be had here, so there is nothing to start.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static synchronized void sdkInitialize(Context context) {
    }
}
