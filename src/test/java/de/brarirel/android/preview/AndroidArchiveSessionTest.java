/*
 * Robolectric tests for AndroidArchiveSession against stub Google and TMDB servers. Before each
 * test the stub holds an archive for owner-1 with S01 (two dates) and S02 (one date) in next year,
 * so it has three episodes in the future. open schedules the session and polls until it is no
 * longer busy, and finish waits up to 60 s for the finish callback. The tests cover saving plus
 * calendar filling, a calendar failure that leaves a pending marker file until a later finish
 * succeeds, how an invalid confirmed cache and a legacy cache are chosen offline, refusing
 * maintenance on an older epoch, and the phase texts in both languages. events counts the stub
 * calendar's events that carry the private property brarirel=1, after checking that there is
 * exactly one calendar.
 */
package de.brarirel.android.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.GoogleServer;
import stubs.Network;
import stubs.Phone;
import stubs.TmdbServer;

@RunWith(RobolectricTestRunner.class)
public class AndroidArchiveSessionTest {
  /**
   * Next year, so every episode date in the stub archive lies in the future.
   */
  private static final String YEAR = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1);
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * The pending marker's file name carries the owner's hash, so it is specific to owner-1.
   */
  private final File marker = new File(context.getFilesDir(), "session-calendar-pending-" + hash() + ".json");
  private GoogleServer google;
  private TmdbServer tmdb;

  private static String hash() {
    try {
      return ArchiveCodec.hash("owner-1");
    } catch (Exception error) {
      throw new IllegalStateException(error);
    }
  }

  @Before public void start() throws Exception {
    google = new GoogleServer();
    tmdb = new TmdbServer();
    Network.route(google, tmdb);
    google.user("token-1", "owner-1", "one@example.com");
    google.put("token-1", SessionArchiveClient.NAME, Phone.archive("owner-1", "Show (" + YEAR + ").txt",
      "S01; tmdb=7; eps=2; dates=" + YEAR + "-03-01," + YEAR + "-03-08\nS02; tmdb=7; eps=1; dates=" + YEAR + "-10-01\n"));
  }

  @After public void stop() {
    google.close();
    tmdb.close();
  }

  private AndroidArchiveSession open() throws Exception {
    final var session = new AndroidArchiveSession(context, "owner-1", "token-1", null);
    session.schedule(0);
    // Polls every 20 ms for up to about 10 s.
    for (int wait = 0; session.busy() && wait < 500; wait++) Thread.sleep(20);
    return session;
  }

  private static void finish(AndroidArchiveSession session) throws Exception {
    final var done = new CountDownLatch(1);
    session.finish(done::countDown);
    // Fails the test if the finish callback does not arrive within 60 seconds.
    assertTrue(done.await(60, TimeUnit.SECONDS));
  }

  private static JSONObject seen(String season) throws Exception {
    return new JSONObject().put("tmdbId", 7).put("seasonLabel", season).put("seen", true);
  }

  /** A note that moves the season's dates, and so its events. */
  private static JSONObject later() throws Exception {
    return new JSONObject().put("tmdbId", 7).put("seasonLabel", "S01").put("note", "Offset DE: +7");
  }

  private int events() throws Exception {
    final var client = new SessionArchiveClient("token-1");
    final var calendars = client.get("https://www.googleapis.com/calendar/v3/users/me/calendarList").getJSONArray("items");
    assertEquals(1, calendars.length());
    return client.get("https://www.googleapis.com/calendar/v3/calendars/" + ArchiveCopyClient.esc(calendars.getJSONObject(0)
      .getString("id")) + "/events?privateExtendedProperty=brarirel%3D1").getJSONArray("items").length();
  }

  @Test public void finishSavesTheRecordAndFillsOneCalendar() throws Exception {
    final var session = open();
    session.edit("notes", later());
    finish(session);
    assertEquals("saved", session.status());
    assertTrue(new SessionArchiveClient("token-1").loadSession("owner-1").toString().contains("offsetDE=+7"));
    session.edit("seen", seen("S02"));
    finish(session);
    // Three events: two for S01 and one for S02, even after two finishes.
    assertEquals(3, events());
    assertFalse(session.needsExitWarning());
  }

  @Test public void calendarFailureKeepsThePendingMarkerUntilTheNextFinish() throws Exception {
    // Every request under /calendar/v3/ answers 503 until the failure is set to 0 below.
    google.fail("/calendar/v3/", 503);
    final var session = open();
    session.edit("notes", later());
    finish(session);
    assertEquals("GOOGLE_HTTP_503", session.status());
    assertTrue(session.message().startsWith("Archive saved to Google. Only the Calendar update is incomplete."));
    // The archive save still succeeds; only the calendar part is marked incomplete, and the marker
    // file stays on disk.
    assertTrue(session.calendarIncomplete() && marker.exists());
    assertTrue(new SessionArchiveClient("token-1").loadSession("owner-1").toString().contains("offsetDE=+7"));
    google.fail("/calendar/v3/", 0);
    finish(session);
    assertEquals("saved", session.status());
    assertFalse(marker.exists());
    // The next finish writes the events that were missing, again three, and deletes the marker.
    assertEquals(3, events());
  }

  private void write(String name, String content) throws Exception {
    // Cache files are named by a prefix plus the owner's hash, for example "session-confirmed-" +
    // hash.
    java.nio.file.Files.writeString(new File(context.getFilesDir(), name + hash() + ".json").toPath(), content);
  }

  private static String offline(AndroidArchiveSession session) throws Exception {
    session.useOfflineCache();
    return session.snapshot().getJSONArray("entries").toString();
  }

  @Test public void invalidCacheIsLoggedAndIgnoredAndLegacyCacheServesOnlyWithoutAConfirmedOne() throws Exception {
    // A confirmed cache that belongs to owner-2 but is stored under owner-1's name is logged as
    // CACHE_INVALID and not used.
    write("session-confirmed-", Phone.archive("owner-2", "Mine (2024).txt", "S01; tmdb=1\n"));
    write("archive-copy-", new JSONObject().put("record", new JSONObject(Phone.archive("owner-1", "Legacy (2024).txt", "S01; tmdb=2\n"))).toString());
    var session = new AndroidArchiveSession(context, "owner-1", "token-1", null);
    assertTrue(session.readLog().contains("\"event\":\"CACHE_INVALID\""));
    // Without a usable confirmed cache, the offline session serves the legacy archive-copy record.
    assertTrue(offline(session).contains("\"title\":\"Legacy\""));
    write("session-confirmed-", Phone.archive("owner-1", "Confirmed (2024).txt", "S01; tmdb=3\n"));
    session = new AndroidArchiveSession(context, "owner-1", "token-1", null);
    // Once a valid confirmed cache exists, it wins and the legacy entries are no longer shown.
    assertTrue(offline(session).contains("\"title\":\"Confirmed\""));
    assertFalse(offline(session).contains("Legacy"));
  }

  @Test public void maintenanceOnAnOlderSnapshotIsRefused() throws Exception {
    final var session = open();
    // The epoch is read before the seen edit, so it is older than the session's epoch at the time
    // of maintenance.
    final long epoch = session.snapshot().getLong("epoch");
    session.edit("seen", seen("S01"));
    try {
      session.maintenance(epoch, new JSONArray());
      fail();
    } catch (Exception error) {
      assertEquals("COPY_LOCAL_CHANGED", error.getMessage());
    }
  }

  @Test public void progressNamesThePhaseWhileBusy() throws Exception {
    final var session = new AndroidArchiveSession(context, "owner-1", "token-1", null);
    assertEquals("", session.progress(true));
    // The progress checks run inside a block synchronized on the stub server; the session still
    // shows its loading phase there.
    synchronized (google) {
      session.schedule(0);
      // English progress shows the phase and the elapsed seconds, for example "Loading archive · 0
      // s".
      assertTrue(session.progress(true).matches("Loading archive · \\d+ s"));
      session.report("calendar-wait", 0, 0);
      assertTrue(session.progress(false).startsWith("Google-Kalender begrenzt Anfragen · Wiederholung nach Pause · "));
      session.report("calendar-read", 3, 10);
      // report sets the phase and its counts, so "calendar-read" with 3 and 10 reads "Updating
      // Calendar · 3/10 · ".
      assertTrue(session.progress(true).startsWith("Updating Calendar · 3/10 · "));
      session.report("archive-upload", 0, 0);
      assertTrue(session.progress(false).startsWith("Archiv bei Google speichern · "));
    }
  }
}
