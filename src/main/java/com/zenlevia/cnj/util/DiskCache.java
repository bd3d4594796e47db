/*
 * Picks and creates a cache directory, maps keys to files inside it and can empty it; reading and
 * writing the files is left to callers.
 */
package com.zenlevia.cnj.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class DiskCache {
  private File cacheDir;

  public DiskCache(Context context) {
    // Use external storage when mounted, else the app's cache dir.
    String sdState = android.os.Environment.getExternalStorageState();
    if (sdState.equals(android.os.Environment.MEDIA_MOUNTED)) {
      File sdDir = android.os.Environment.getExternalStorageDirectory();
      // With external storage mounted, files go under Xprezia/cache on it; otherwise the app's
      // private cache directory is used.
      cacheDir = new File(sdDir, "/Xprezia/cache/");
    } else {
      cacheDir = context.getCacheDir();
    }

    if (!cacheDir.exists()) {
      cacheDir.mkdirs();
    }
  }

  public File getFileForKey(String key) {
    // The file name is the key's hashCode in decimal, possibly negative, so equal keys always
    // reach the same file and keys with colliding hashes share one.
    String fileName = String.valueOf(key.hashCode());
    return new File(cacheDir, fileName);
  }

  public void clear() {
    File[] files = cacheDir.listFiles();
    // listFiles gives null when the directory is missing, which makes clear a no-op.
    if (files != null) {
      for (File f : files) {
        f.delete();
      }
    }
  }
}
