// Stand-in for Google Play services' GcmPubSub (a separate app on a phone): topic subscriptions
// are accepted for the token, no push service is told.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class GcmPubSub {

    private GcmPubSub() {
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub();
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
    }

    public void unsubscribe(String registrationToken, String topic) throws IOException {
    }
}
