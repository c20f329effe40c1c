/*
 * Runs Google Calendar requests one at a time, spaced apart, retrying rate-limit failures with
 * growing waits within an optional deadline. run is synchronized, so concurrent callers queue, and
 * it shares lastStart and blocked across calls. Once a request exhausts its retries or a retry
 * would overrun the deadline, every later run rethrows that failure without calling the request.
 */
package de.brarirel.android.preview;

import java.net.SocketTimeoutException;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class CalendarRequestPolicy {
  interface Wait { void waiting(int retry, long delay); }
  interface Sleeper { void sleep(long delay) throws Exception; }
  interface Request { JSONObject run() throws Exception; }
  private final LongSupplier now;
  private final LongSupplier deadline;
  private final Sleeper sleep;
  private final Wait progress;
  /**
   * Start time of the latest attempt in the now clock's units; -1 means no request has started
   * yet.
   */
  private long lastStart = -1;
  /**
   * A sticky failure; once set, no further request is attempted by this instance.
   */
  private Exception blocked;

  CalendarRequestPolicy(LongSupplier now, LongSupplier deadline, Sleeper sleep, Wait progress) {
    this.now = now; this.deadline = deadline; this.sleep = sleep; this.progress = progress;
  }
  CalendarRequestPolicy(LongSupplier deadline, Wait progress) {
    this(System::currentTimeMillis, deadline, duration -> Thread.sleep(duration), progress);
  }

  /**
   * Rate limits are HTTP 429, or 403 with a rateLimitExceeded or userRateLimitExceeded reason; an
   * unparsable 403 body counts as not limited.
   */
  static boolean limited(Exception failure) {
    if (!(failure instanceof GoogleHttpFailure http)) return false;
    if (http.code.equals("GOOGLE_HTTP_429")) return true;
    if (!http.code.equals("GOOGLE_HTTP_403")) return false;
    try {
      var errors = new JSONObject(http.responseText).getJSONObject("error").optJSONArray("errors");
      if (errors != null) for (int index = 0; index < errors.length(); index++) {
        var reason = errors.getJSONObject(index).optString("reason");
        if (reason.equals("rateLimitExceeded") || reason.equals("userRateLimitExceeded")) return true;
      }
    } catch (Exception ignored) {}
    return false;
  }

  private void waitFor(long duration) throws Exception {
    long hardLimit = deadline.getAsLong();
    // A deadline of zero or less means no limit.
    if (hardLimit > 0 && now.getAsLong() + duration >= hardLimit) throw new SocketTimeoutException("SESSION_CLOSE_TIMEOUT");
    if (duration > 0) sleep.sleep(duration);
  }

  synchronized JSONObject run(Request request) throws Exception {
    if (blocked != null) throw blocked;
    // Keep at least 250 ms between request starts.
    waitFor(lastStart < 0 ? 0 : Math.max(0, 250 - (now.getAsLong() - lastStart)));
    for (int retry = 0; ; retry++) {
      lastStart = now.getAsLong();
      try {
        return request.run();
      } catch (Exception failure) {
        if (!limited(failure)) throw failure;
        // Exponential backoff with jitter, honouring Retry-After.
        var penalty = Math.max(((GoogleHttpFailure) failure).retryAfterMillis,
            (1000L << retry) + (long) (Math.random() * 1000));
        long hardLimit = deadline.getAsLong();
        // Retry 3 is the fourth attempt, so at most four attempts are made before the failure
        // becomes sticky.
        if (retry >= 3 || hardLimit > 0 && now.getAsLong() + penalty >= hardLimit) {
          blocked = failure;
          throw failure;
        }
        if (progress != null) progress.waiting(retry + 1, penalty);
        waitFor(penalty);
      }
    }
  }
}
