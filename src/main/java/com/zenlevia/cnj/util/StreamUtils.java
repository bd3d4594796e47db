package com.zenlevia.cnj.util;

import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
  /**
   * Any read or write error silently ends the copy, leaving partial output; neither stream is
   * closed here.
   */
  public static void copyStream(InputStream is, OutputStream os) {
    final int buffer_size = 1024;
    try {
      byte[] bytes = new byte[buffer_size];
      for (; ; ) {
        int count = is.read(bytes, 0, buffer_size);
        if (count == -1)
          break;
        os.write(bytes, 0, count);
      }
    } catch (Exception ignored) {
    }
  }
}
