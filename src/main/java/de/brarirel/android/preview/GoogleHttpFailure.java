/*
 * Turns a Google API answer outside 2xx into an exception that carries a GOOGLE_HTTP_status code,
 * the response body, a retry delay, the endpoint without its query and the HTTP method. The access
 * token is replaced by "[token]" in the body and the endpoint. read builds the exception from a
 * connection that has already answered. code reduces any exception to a short error code: the
 * exception's own code, or else a leading code word in its message, or else COPY_NETWORK_FAILED.
 */
package de.brarirel.android.preview;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Google API answer outside 2xx. No field and no message carries the access token.
 */
final class GoogleHttpFailure extends Exception {
  /**
   * Matches a code word of upper-case letters and digits at the start of a message, with at least
   * one underscore part: "COPY_CONNECT: x" yields COPY_CONNECT, while a plain "Error" has no
   * underscore part and does not match.
   */
  private static final Pattern CODE = Pattern.compile("^([A-Z][A-Z0-9]*(?:_[A-Z0-9]+)+)\\b");
  final String code;
  final String responseText;
  final long retryAfterMillis;
  final String endpoint;
  final String method;

  GoogleHttpFailure(int status, String responseText, long retryAfterMillis, String endpoint, String method) {
    super("GOOGLE_HTTP_" + status + ": " + method + " " + endpoint);
    this.code = "GOOGLE_HTTP_" + status;
    this.responseText = responseText;
    this.retryAfterMillis = retryAfterMillis;
    this.endpoint = endpoint;
    this.method = method;
  }

  /**
   * Never throws: a body that cannot be read leaves the text empty, and a missing or non-numeric
   * Retry-After gives a delay of zero.
   */
  static GoogleHttpFailure read(HttpURLConnection connection, int code, String token) {
    String text = "";
    try (InputStream stream = connection.getErrorStream()) {
      if (stream != null) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = stream.read(buffer)) != -1; ) output.write(buffer, 0, read);
        text = output.toString("UTF-8");
      }
    } catch (Exception ignored) {}
    long retry = 0;
    try {
      // Only the delay-seconds form of Retry-After is read; a date gives no delay.
      retry = Math.max(0, Long.parseLong(String.valueOf(connection.getHeaderField("Retry-After")).trim()) * 1000);
    } catch (Exception ignored) {}
    String address = connection.getURL().toString();
    int query = address.indexOf('?');
    // A PATCH goes out as POST with an override header, so the header names the real method.
    String override = connection.getRequestProperty("X-HTTP-Method-Override");
    return new GoogleHttpFailure(code, clean(text, token), retry,
        clean(query < 0 ? address : address.substring(0, query), token),
        override == null ? connection.getRequestMethod() : override);
  }

  static String code(Exception failure) {
    if (failure instanceof GoogleHttpFailure http) return http.code;
    Matcher matcher = CODE.matcher(String.valueOf(failure.getMessage()));
    // Any exception that is not a GoogleHttpFailure and has no leading code word in its message
    // falls back to COPY_NETWORK_FAILED; a null message is checked as the text "null".
    return matcher.find() ? matcher.group(1) : "COPY_NETWORK_FAILED";
  }

  static String clean(String text, String token) {
    // An empty token is left out because String.replace with an empty target would put the marker
    // between every character.
    return token == null || token.isEmpty() || text == null ? text : text.replace(token, "[token]");
  }
}
