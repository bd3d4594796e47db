/*
 * When the broadcast arrives, takes the File stored in the intent extras under "mUploadFile" and
 * deletes it, doing nothing when that value is absent.
 */
package com.zenlevia.cnj.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;


import java.io.File;

/**
 * BroadcastReceiver that deletes the posting file passed in the intent extras.
 */
public class PostNotifiRemoveReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        File file = (File) intent.getExtras().get("mUploadFile");
        if (file != null) {
            try {
                // The boolean result of delete is ignored, so a file that cannot be removed stays
                // without any report.
                file.delete();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
