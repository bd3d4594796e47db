package com.zenlevia.cnj.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
  /**
   * A read or write error ends the copy and reaches the caller, whose output is then partial;
   * neither stream is closed here.
   */
  public static void copyStream(InputStream is, OutputStream os) throws IOException {
    final int buffer_size = 1024;
    byte[] bytes = new byte[buffer_size];
    for (; ; ) {
      int count = is.read(bytes, 0, buffer_size);
      if (count == -1)
        break;
      os.write(bytes, 0, count);
    }
  }
}
