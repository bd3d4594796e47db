// Stand-in for Google Play services' GcmListenerService, the base of the app's push receiver: Play services is a
// separate app that is not here, so nothing delivers pushes; the host calls onMessageReceived(from, data) itself.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
