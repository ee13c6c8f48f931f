/*
 * Static helpers for stream cleanup, chunked copying with an optional size cap, and simple content
 * checks; none of them keep state.
 */
package app.lanrodex;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility functions for copying/managing streams.
 */
final class StreamUtils {
  static void closeQuietly(Closeable... closeables) {
    for (Closeable closeable : closeables) {
      if (closeable == null) {
        continue;
      }

      try {
        closeable.close();
      } catch (IOException ioe) {
        Logger.logThrowable(ioe);
      }
    }
  }

  static void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
    byte[] buffer = new byte[4096];
    // A read that returns 0 also ends the loop, not only -1 at end of stream.
    for (int len = inputStream.read(buffer); len > 0; len = inputStream.read(buffer)) {
      outputStream.write(buffer, 0, len);
    }
    outputStream.flush();
  }

  static boolean copyLimited(InputStream inputStream, OutputStream outputStream, int limit)
      throws IOException {
    byte[] buffer = new byte[4096];
    int written = 0;
    for (int len = inputStream.read(buffer); len > 0; len = inputStream.read(buffer)) {
      outputStream.write(buffer, 0, Math.min(len, limit - written));
      written += len;
      // written counts the whole chunk: with limit 10 and two 8-byte chunks, the second write is
      // cut to 2 bytes, written reaches 16, and the method returns false without flushing.
      if (written > limit) return false;
    }
    outputStream.flush();
    return true;
  }

  static boolean isEmpty(String s) {
    return s == null || s.length() == 0;
  }

  static boolean isHexString(byte[] s) {
    // Odd lengths are rejected before any byte is checked, and an empty array passes.
    if (s.length % 2 != 0) return false;
    for (byte b : s) {
      if (('0' > b || b > '9') &&
          ('a' > b || b > 'f') &&
          ('A' > b || b > 'F')) {
        return false;
      }
    }

    return true;
  }
}
