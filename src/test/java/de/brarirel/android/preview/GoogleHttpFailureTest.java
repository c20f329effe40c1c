/*
 * Checks how GoogleHttpFailure reduces any exception to a short code, and what a failed
 * ArchiveCopyClient request carries. A local HttpServer answers every request with 429, a
 * Retry-After header and a body that echoes the Authorization header. The test asserts that status
 * code, delay, endpoint, method and body are kept while the token appears in none of them.
 */
package de.brarirel.android.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class GoogleHttpFailureTest {
  @Test public void codeComesFromTheFailureOrTheMessage() {
    // A message that starts with an upper-case code before a colon yields that code. A bare code
    // message is used whole, and any other message, including a null one, becomes
    // COPY_NETWORK_FAILED.
    assertEquals("SESSION_CLOSE_TIMEOUT", GoogleHttpFailure.code(
      new SocketTimeoutException("SESSION_CLOSE_TIMEOUT: Google completion exceeded 45 seconds")));
    assertEquals("COPY_CONNECT", GoogleHttpFailure.code(new Exception("COPY_CONNECT")));
    assertEquals("COPY_NETWORK_FAILED", GoogleHttpFailure.code(new Exception("Connection refused")));
    assertEquals("COPY_NETWORK_FAILED", GoogleHttpFailure.code(new NullPointerException()));
  }

  @Test public void readKeepsCodeDelayAndBodyButNeverTheToken() throws Exception {
    // Port 0 lets the system choose a free port, read back later through getAddress.
    final var server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // Echoing the Authorization header puts the token into the response text, so the test can
      // check it gets scrubbed.
      final byte[] body = ("{\"error\":{\"message\":\"slow down, " + exchange.getRequestHeaders().getFirst("Authorization")
        + "\"}}").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Retry-After", "7");
      exchange.sendResponseHeaders(429, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      // The token also appears as a query parameter, which the stored endpoint drops entirely.
      new ArchiveCopyClient("secret-token").request("http://127.0.0.1:" + server.getAddress().getPort()
        + "/calendar/v3/calendars?key=secret-token", "PATCH", "{}", "application/json");
      fail();
    } catch (GoogleHttpFailure failure) {
      assertEquals("GOOGLE_HTTP_429", failure.code);
      // Retry-After of "7" seconds becomes 7000 milliseconds.
      assertEquals(7000, failure.retryAfterMillis);
      assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/calendar/v3/calendars", failure.endpoint);
      assertEquals("PATCH", failure.method);
      // The "Bearer " prefix survives in the body while the token after it is removed.
      assertTrue(failure.responseText.contains("slow down, Bearer "));
      for (var text : new String[] {failure.responseText, failure.endpoint, failure.getMessage()}) {
        assertFalse(text, text.contains("secret-token"));
      }
    } finally {
      server.stop(0);
    }
  }
}
