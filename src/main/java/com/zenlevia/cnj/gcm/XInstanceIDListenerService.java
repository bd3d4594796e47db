package com.zenlevia.cnj.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Registration is redone whenever the instance-ID token changes.
 */
public class XInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Fetch the updated token and send it to the server.
        Intent intent = new Intent(this, XRegistrationIntentService.class);
        startService(intent);
    }
}
