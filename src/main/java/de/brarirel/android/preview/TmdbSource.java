/*
 * Fetches one TMDB v3 resource as a JSONObject. It builds the URL from the endpoint, the escaped
 * API key and an optional extra query, uses a 10 s connect and 15 s read timeout, reads the whole
 * body as UTF-8 and always disconnects.
 */
package de.brarirel.android.preview;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Reads TMDB's v3 API for Maintenance, the season input and the poster path. Any status other than
 * 200 fails as TMDB_HTTP_status.
 */
final class TmdbSource implements Maintenance.Source {
  @Override public JSONObject get(String endpoint, String query) throws Exception {
    final var connection = (HttpURLConnection) new URL("https://api.themoviedb.org/3/" + endpoint + "?api_key="
      + ArchiveCopyClient.esc(BuildConfig.TMDB_API_KEY) + (query.isEmpty() ? "" : "&" + query)).openConnection();
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(15_000);
    try {
      final int code = connection.getResponseCode();
      // Only 200 counts as success; a 404 fails as "TMDB_HTTP_404" and the body is not read.
      if (code != 200) {
        throw new Exception("TMDB_HTTP_" + code);
      }
      try (InputStream input = connection.getInputStream(); var output = new ByteArrayOutputStream()) {
        final var buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) != -1; ) {
          output.write(buffer, 0, read);
        }
        return new JSONObject(output.toString("UTF-8"));
      }
    } finally {
      connection.disconnect();
    }
  }
}
