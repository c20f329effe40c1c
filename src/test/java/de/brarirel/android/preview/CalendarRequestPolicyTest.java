/*
 * Drives CalendarRequestPolicy with a fake clock, a deadline supplier and a sleeper that records
 * each delay and advances the clock, so retries finish at once. failing() wraps a call that throws
 * the given exceptions in order and then returns an empty object. Every attempt counts in calls,
 * so the tests can see how often the policy called through.
 */
package de.brarirel.android.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class CalendarRequestPolicyTest {
  private long now = 1_000_000;
  private long deadline;
  private final List<Long> sleeps = new ArrayList<>();
  private final CalendarRequestPolicy policy = new CalendarRequestPolicy(() -> now, () -> deadline,
    delay -> { sleeps.add(delay); now += delay; }, null);
  private int calls;

  /**
   * Builds a Google error body with one entry in error.errors carrying the given reason. The last
   * two arguments are endpoint and method placeholders.
   */
  private static GoogleHttpFailure failure(int status, String reason, long retryAfter) {
    return new GoogleHttpFailure(status, "{\"error\":{\"errors\":[{\"reason\":\"" + reason + "\"}]}}", retryAfter, "x", "GET");
  }

  private JSONObject failing(Exception... failures) throws Exception {
    return policy.run(() -> {
      if (calls < failures.length) throw failures[calls++];
      calls++;
      return new JSONObject();
    });
  }

  @Test public void rateLimitsAreRetriedWithBackoffAndRetryAfter() throws Exception {
    // A 429, a 403 with userRateLimitExceeded, and a 429 with a retry-after of 9000 all retry,
    // giving four calls. The first two waits grow from [1000,2000) to [2000,3000), and the third
    // waits exactly the server's 9000 ms.
    failing(failure(429, "", 0), failure(403, "userRateLimitExceeded", 0), failure(429, "", 9000));
    assertEquals(4, calls);
    assertTrue(sleeps.get(0) >= 1000 && sleeps.get(0) < 2000);
    assertTrue(sleeps.get(1) >= 2000 && sleeps.get(1) < 3000);
    assertEquals(9000, (long) sleeps.get(2));
  }

  @Test public void otherFailuresAreNotRetried() throws Exception {
    // A 403 with another reason, a 500, and a plain connection exception each propagate as the
    // same instance after a single call.
    for (var other : new Exception[] {failure(403, "forbidden", 0), failure(500, "backendError", 0), new Exception("COPY_CONNECT")}) {
      calls = 0;
      try {
        failing(other);
        fail();
      } catch (Exception thrown) {
        assertSame(other, thrown);
      }
      assertEquals(1, calls);
    }
  }

  @Test public void fourthLimitBlocksThePolicyForGood() throws Exception {
    final var limited = failure(429, "", 0);
    try {
      // The fourth straight limit is rethrown rather than retried.
      failing(limited, limited, limited, limited);
      fail();
    } catch (GoogleHttpFailure thrown) {
      assertSame(limited, thrown);
    }
    assertEquals(4, calls);
    try {
      // A later run rethrows that stored failure without calling at all, so calls stays at 4.
      failing();
      fail();
    } catch (GoogleHttpFailure thrown) {
      assertSame(limited, thrown);
    }
    assertEquals(4, calls);
  }

  @Test public void waitReachingTheDeadlineFailsAtOnce() throws Exception {
    // The deadline is only 100 ms ahead. The first run goes through without a wait. The second
    // fails with SESSION_CLOSE_TIMEOUT before calling or sleeping, since the wait it would need
    // reaches the deadline.
    deadline = now + 100;
    failing();
    try {
      failing();
      fail();
    } catch (Exception timeout) {
      assertEquals("SESSION_CLOSE_TIMEOUT", timeout.getMessage());
    }
    assertEquals(1, calls);
    assertTrue(sleeps.isEmpty());
  }
}
