// Stand-in for Google Play services' InstanceIDListenerService: Play services (a separate app on a
// phone) calls onTokenRefresh when the token changes; here nothing calls it on its own.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
