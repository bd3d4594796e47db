package com.zenlevia.cnj.network;

import android.graphics.Bitmap;
import android.support.v4.g.g;

import com.b.a.a.h;

public class BitmapLruCache extends g<String, Bitmap> implements
    h.b_2 {

  public BitmapLruCache() {
    this(getDefaultLruCacheSize());
  }

  public BitmapLruCache(int sizeInKiloBytes) {
    super(sizeInKiloBytes);
  }

  public static int getDefaultLruCacheSize() {
    final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    // One eighth of the heap ceiling, in kilobytes, to match the per-entry sizes below.
    final int cacheSize = maxMemory / 8;

    return cacheSize;
  }

  @Override
  protected int b(String key, Bitmap value) {
    // Entry size is in kilobytes with integer division, so a bitmap under 1 KB counts as 0.
    return value.getRowBytes() * value.getHeight() / 1024;
  }

  @Override
  public Bitmap a(String key) {
    return a((Object) key);
  }

  @Override
  public void a(String key, Bitmap value) {
    a((Object) key, (Object) value);
  }
}
