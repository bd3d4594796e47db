package com.zenlevia.cnj.app;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * Registers one SharedPreferences file with the system backup service.
 */
public class AppBackupAgent extends BackupAgentHelper {

    @Override
    public void onCreate() {
        // This key names the helper's data in the backup set. Changing it means earlier backups
        // are no longer restored.
        String preferenceBackupHelperKey = "xepreziaprefs";
        // The app keeps its preferences in the default file, the package name plus "_preferences".
        String preferenceGroupName = getPackageName() + "_preferences";
        SharedPreferencesBackupHelper sharedPreferencesBackupHelper = new SharedPreferencesBackupHelper(this, preferenceGroupName);
        addHelper(preferenceBackupHelperKey, sharedPreferencesBackupHelper);
    }

}
