/*
 * Runs CalendarCopy.synchronize against stub Google and TMDB servers routed through Network, then
 * reads back the events the stub calendar holds. Setup stores one archive with season S01, two
 * episode dates and an encoded announcement for season 2. It prepares the calendar, which supplies
 * the id inside data's "calendar" object, and syncs once, so every test starts from a filled
 * calendar. Tests then swap the season line with with() and sync again, comparing the sorted event
 * list.
 */
package de.brarirel.android.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.GoogleServer;
import stubs.Network;
import stubs.Phone;
import stubs.TmdbServer;

public class CalendarCopyTest {
  /**
   * One past the current year, so every generated date lies after today.
   */
  private static final String YEAR = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1);
  private GoogleServer google;
  private TmdbServer tmdb;
  private SessionArchiveClient client;
  private JSONObject data;
  private String events;

  @Before public void start() throws Exception {
    google = new GoogleServer();
    tmdb = new TmdbServer();
    Network.route(google, tmdb);
    google.user("token-1", "owner-1", "one@example.com");
    client = new SessionArchiveClient("token-1");
    final var announcement = new JSONArray().put(new JSONObject().put("season", 2).put("date", YEAR + "-09-01")
      .put("title", "Show").put("language", "en").put("history", new JSONArray()));
    data = new JSONObject(Phone.archive("owner-1", "Show (" + YEAR + ").txt", "S01; tmdb=7; eps=2; dates=" + YEAR
      + "-03-01," + YEAR + "-03-08; calendarLanguage=en; announcements=" + ArchiveCodec.encode(announcement.toString()) + "\n"));
    // This must run before the events URL is built, because the URL reads the calendar id that
    // preparation puts into data.
    client.prepareCalendar(data);
    events = "https://www.googleapis.com/calendar/v3/calendars/" + ArchiveCopyClient.esc(data.getJSONObject("calendar").getString("id")) + "/events";
    CalendarCopy.synchronize(client, data, false);
  }

  @After public void stop() {
    google.close();
    tmdb.close();
  }

  /**
   * Copies through toString so the shared data stays unchanged, and replaces only the first line
   * starting with "S01".
   */
  private JSONObject with(String line) throws Exception {
    final var copy = new JSONObject(data.toString());
    final var file = copy.getJSONArray("files").getJSONObject(0);
    final String content = file.getString("content").replaceFirst("^S01[^\\n]*", line);
    // The sha256 is recomputed from the new content so the stored hash matches the edited file.
    file.put("content", content).put("sha256", ArchiveCodec.hash(content));
    return copy;
  }

  /** Every event as "status start summary", sorted. */
  private List<String> calendar() throws Exception {
    // showDeleted=true makes cancelled events appear with their status, so deletions can be
    // asserted. The later sort makes the result independent of server order.
    final var items = client.get(events + "?showDeleted=true").getJSONArray("items");
    final var lines = new ArrayList<String>();
    for (int index = 0; index < items.length(); index++) {
      final var event = items.getJSONObject(index);
      lines.add(event.getString("status") + " " + event.getJSONObject("start").getString("date") + " " + event.getString("summary"));
    }
    Collections.sort(lines);
    return lines;
  }

  @Test public void createsUpdatesAndDeletesEvents() throws Exception {
    assertEquals(List.of("confirmed " + YEAR + "-03-01 Show (" + YEAR + ") S01E01",
      "confirmed " + YEAR + "-03-08 Show (" + YEAR + ") S01E02",
      "confirmed " + YEAR + "-09-01 Announced season start: Show S02"), calendar());
    // Only the second date moves from 03-08 to 03-15, and the result shows E02 at 03-15 with no
    // cancelled 03-08 event, so the existing event is updated in place.
    CalendarCopy.synchronize(client, with("S01; tmdb=7; eps=2; dates=" + YEAR + "-03-01," + YEAR + "-03-15; calendarLanguage=en"), false);
    assertEquals(List.of("confirmed " + YEAR + "-03-01 Show (" + YEAR + ") S01E01",
      "confirmed " + YEAR + "-03-15 Show (" + YEAR + ") S01E02",
      "confirmed " + YEAR + "-09-01 Announced season start: Show S02"), calendar());
    // The S01 line becomes an announcement-only S02 line. Both episode events turn cancelled while
    // the announcement event stays confirmed.
    CalendarCopy.synchronize(client, with("S02; tmdb=7; announcementOnly=1"), false);
    assertEquals(List.of("cancelled " + YEAR + "-03-01 Show (" + YEAR + ") S01E01",
      "cancelled " + YEAR + "-03-15 Show (" + YEAR + ") S01E02",
      "confirmed " + YEAR + "-09-01 Announced season start: Show S02"), calendar());
  }

  @Test public void handEditedEventStopsTheRunBeforeAnythingIsWritten() throws Exception {
    // The private property filter brarirel=1 returns only events the sync wrote, so the edit below
    // targets one of them.
    final var first = client.get(events + "?privateExtendedProperty=brarirel%3D1").getJSONArray("items").getJSONObject(0);
    // Rewriting the summary through a PUT stands for a change made by hand in the calendar.
    client.request(events + "/" + first.getString("id"), "PUT", new JSONObject(first.toString())
      .put("summary", "Watch with Anna").toString(), "application/json");
    // The snapshot taken before the failing sync lets the test show that no event changed when it
    // stopped.
    final var before = calendar();
    try {
      CalendarCopy.synchronize(client, with("S01; tmdb=7; eps=2; dates=" + YEAR + "-04-01," + YEAR + "-04-08"), false);
      fail();
    } catch (Exception protectedEvent) {
      assertEquals("COPY_CALENDAR_PROTECTED", protectedEvent.getMessage());
    }
    assertEquals(before, calendar());
  }

  @Test public void announcementDeletedByTheUserIsNotCreatedAgain() throws Exception {
    // The desired announcement carries the event id the sync used, so that exact event can be
    // deleted and looked up again.
    final var announcement = SeasonAnnouncements.desired(ArchiveCodec.entries(data)).get(0);
    client.request(events + "/" + announcement.getString("id"), "DELETE", null, null);
    CalendarCopy.synchronize(client, data, false);
    // After a resync the event is still cancelled, so a deletion by the user is respected.
    assertEquals("cancelled", client.get(events + "/" + announcement.getString("id")).getString("status"));
  }
}
