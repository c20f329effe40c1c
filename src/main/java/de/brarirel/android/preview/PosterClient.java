/*
 * Fetches TMDB poster images at a fixed width under a byte cap. load validates the path, refuses
 * redirects, rejects non-200 responses and declared oversize, then streams through readBounded.
 */
package de.brarirel.android.preview;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class PosterClient {
  static final int MAX_BYTES = 2_097_152;

  /**
   * A path such as "/abc_1.jpg" is one segment, so no extra slash, query or fragment reaches the
   * URL.
   */
  static boolean validPath(String path) {
    return path != null && path.matches("/[A-Za-z0-9_-]+\\.(jpg|png|webp)");
  }

  static byte[] readBounded(InputStream input) throws Exception {
    try (var output = new ByteArrayOutputStream()) {
      final var buffer = new byte[8192];
      while (true) {
        final int read = input.read(buffer);
        if (read == -1) {
          return output.toByteArray();
        }
        // The check runs before writing: exactly MAX_BYTES (2 MiB) is accepted, and one more byte
        // throws.
        if (output.size() + read > MAX_BYTES) {
          throw new Exception("POSTER_TOO_LARGE");
        }
        output.write(buffer, 0, read);
      }
    }
  }

  static byte[] load(String path) throws Exception {
    if (!validPath(path)) {
      throw new Exception("POSTER_PATH_INVALID");
    }
    final var connection = (HttpURLConnection) new URL("https://image.tmdb.org/t/p/w342".concat(path)).openConnection();
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(15_000);
    connection.setInstanceFollowRedirects(false);
    try {
      if (connection.getResponseCode() != 200) {
        throw new Exception("POSTER_UNAVAILABLE");
      }
      // An unknown length of -1 passes here, so readBounded still enforces the cap.
      if (connection.getContentLengthLong() > MAX_BYTES) {
        throw new Exception("POSTER_TOO_LARGE");
      }
      try (var input = connection.getInputStream()) {
        return readBounded(input);
      }
    } finally {
      connection.disconnect();
    }
  }
}
