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
        // The file name is the package name plus "_xepreziapreferences". Renaming the file or the
        // suffix stops it from being backed up.
        String preferenceGroupName = getPackageName() + "_xepreziapreferences";
        SharedPreferencesBackupHelper sharedPreferencesBackupHelper = new SharedPreferencesBackupHelper(this, preferenceGroupName);
        addHelper(preferenceBackupHelperKey, sharedPreferencesBackupHelper);
    }

}
