/*
 * Kilobyte-budgeted LRU memory cache that Volley's ImageLoader reads and fills through getBitmap
 * and putBitmap; the capacity and each entry's charge use the same unit, so eviction follows pixel
 * memory.
 */
package com.zenlevia.cnj.network;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapLruCache extends LruCache<String, Bitmap> implements
    ImageLoader.ImageCache {

  public BitmapLruCache() {
    this(getDefaultLruCacheSize());
  }

  public BitmapLruCache(int sizeInKiloBytes) {
    super(sizeInKiloBytes);
  }

  public static int getDefaultLruCacheSize() {
    // The default budget is one eighth of the maximum heap in KB; for example, a 64 MB heap gives
    // 65536 / 8 = 8192 KB.
    final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    return maxMemory / 8;
  }

  @Override
  protected int sizeOf(String key, Bitmap value) {
    // A 100x100 ARGB_8888 bitmap costs 400 * 100 / 1024 = 39 KB, and integer division charges
    // bitmaps under 1 KB nothing.
    return value.getRowBytes() * value.getHeight() / 1024;
  }

  @Override
  public Bitmap getBitmap(String key) {
    return get(key);
  }

  @Override
  public void putBitmap(String key, Bitmap value) {
    put(key, value);
  }
}
