// Small replacement of EasyImage's configuration: where the temp picture files go.
package pl.aprilapps.easyimage;

import android.content.Context;

public class Configuration {

    private final Context context;

    Configuration(Context context) {
        this.context = context;
    }

    public Configuration setImagesFolderName(String folderName) {
        EasyImage.prefs(context).edit().putString("folder", folderName).apply();
        return this;
    }

    public Configuration saveInAppExternalFilesDir() {
        EasyImage.prefs(context).edit().putBoolean("external", true).apply();
        return this;
    }
}
