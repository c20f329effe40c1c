/*
 * Keeps per-season start-date announcements as JSON and mirrors them into a Google Calendar.
 * update records a new or changed date for one season in a show's announcements array, appends a
 * history entry and returns a change event, or returns null when the date is unchanged. desired
 * turns the announcements that have a usable date into all-day event bodies keyed by show and
 * season. synchronize then pages through the calendar's announcement events, sending a PUT for
 * changed ones and a POST for missing ones.
 */
package de.brarirel.android.preview;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class SeasonAnnouncements {
  /**
   * Returns the value only if it has the yyyy-mm-dd shape and ArchiveCodec.dateShift by zero days
   * gives it back unchanged; a null item, a missing key, another shape or any exception yields the
   * empty string, which callers treat as no date.
   */
  static String date(JSONObject item, String key) {
    String value = item == null ? "" : item.optString(key);
    try {
      if (value.matches("\\d{4}-\\d{2}-\\d{2}")
        && ArchiveCodec.dateShift(value, 0).equals(value)) return value;
    } catch (Exception ignored) {}
    return "";
  }

  static JSONObject update(JSONArray announcements, int season, String date, String title,
    boolean english, String captured) throws Exception {
    JSONObject previous = null;
    // The loop does not break, so with duplicate entries for a season the last one becomes
    // previous.
    for (int i = 0; i < announcements.length(); i++) {
      if (announcements.getJSONObject(i).optInt("season") == season) previous = announcements.getJSONObject(i);
    }
    // An empty date means keep the known date, so an existing entry makes the next check return
    // null and nothing is written; with no existing entry, an empty date is still stored.
    if (previous != null && date.isEmpty()) date = previous.optString("date");
    if (previous != null && previous.optString("date").equals(date)) return null;
    JSONArray history = previous != null && previous.optJSONArray("history") != null
      ? new JSONArray(previous.optJSONArray("history").toString()) : new JSONArray();
    history.put(new JSONObject().put("capturedAt", captured).put("from",
      previous == null ? "" : previous.optString("date")).put("to", date));
    JSONObject replacement = new JSONObject().put("season", season).put("date", date)
      .put("title", title).put("language", english ? "en" : "de").put("history", history);
    boolean replaced = false;
    // Only the first entry with this season is overwritten, so it keeps its position; a new season
    // is appended.
    for (int index = 0; index < announcements.length(); index += 1) {
      if (announcements.getJSONObject(index).optInt("season") == season) {
        announcements.put(index, replacement); replaced = true; break;
      }
    }
    if (!replaced) announcements.put(replacement);
    return new JSONObject().put("kind", previous == null ? "announced-season" : "announcement-changed")
      .put("title", title).put("season", season).put("date", date);
  }

  static List<JSONObject> desired(JSONArray entries) throws Exception {
    Map<String, JSONObject> events = new LinkedHashMap<>();
    for (int showIndex = 0; showIndex < entries.length(); showIndex += 1) {
      JSONObject show = entries.getJSONObject(showIndex);
      JSONArray announcements = show.optJSONArray("announcements");
      if (announcements == null) continue;
      for (int index = 0; index < announcements.length(); index += 1) {
        JSONObject item = announcements.getJSONObject(index);
        JSONArray history = item.optJSONArray("history");
        String date = date(item, "date");
        // If the current date is unusable, history is walked from newest to oldest and the first
        // valid to date is taken; with none, the announcement gets no event.
        for (int cursor = history == null ? -1 : history.length() - 1;
          date.isEmpty() && cursor >= 0; cursor -= 1) date = date(history.getJSONObject(cursor), "to");
        if (date.isEmpty()) continue;
        boolean english = item.optString("language").equals("en");
        // For example, tmdbId 1399 and season 5 give 1399:S05; a later duplicate key replaces the
        // earlier event but keeps its place in the LinkedHashMap.
        String key = show.getInt("tmdbId") + String.format(Locale.ROOT, ":S%02d", item.getInt("season"));
        StringBuilder text = new StringBuilder(english
          ? "Provisional start date. This card remains until you delete it."
          : "Vorläufiges Startdatum. Diese Karte bleibt bis zur manuellen Löschung bestehen.");
        if (item.optInt("episodeCount") > 0) {
          text.append("\n").append(english ? "Expected episodes: " : "Erwartete Folgen: ")
            .append(item.optInt("episodeCount"));
        }
        for (int entry = 0; history != null && entry < history.length(); entry += 1) {
          JSONObject record = history.getJSONObject(entry);
          String from = date(record, "from");
          String to = date(record, "to");
          text.append('\n').append(english ? "Recorded on " : "Erfasst am ")
            .append(record.optString("capturedAt")).append(": ")
            .append(from.isEmpty() ? (english ? "announced for " : "angekündigt für ")
              : (english ? "from " : "von ") + from + " → ")
            .append(to.isEmpty() ? (english ? "date unknown" : "Termin unbekannt") : to);
        }
        // The id hashes the key, so a show and season map to the same remote event on every run;
        // the end is the start shifted by one via dateShift, and the private property is what
        // synchronize filters on.
        events.put(key, new JSONObject().put("id", "brarirel" + ArchiveCodec.hash("SHA-1", "announcement:" + key))
          .put("summary", (english ? "Announced season start: " : "Angekündigter Staffelstart: ")
            + item.optString("title") + String.format(Locale.ROOT, " S%02d", item.getInt("season")))
          .put("description", text.toString())
          .put("start", new JSONObject().put("date", date))
          .put("end", new JSONObject().put("date", ArchiveCodec.dateShift(date, 1)))
          .put("transparency", "transparent")
          .put("extendedProperties", new JSONObject().put("private", new JSONObject()
            .put("brarirel", "announcement").put("announcementKey", key))));
      }
    }
    return new ArrayList<>(events.values());
  }

  interface Completed {
    void done(String showKey) throws Exception;
  }

  static void synchronize(ArchiveCopyClient http, String url, List<JSONObject> desired) throws Exception {
    synchronize(http, url, desired, showKey -> {});
  }

  static void synchronize(ArchiveCopyClient http, String url, List<JSONObject> desired,
    Completed completed) throws Exception {
    // With nothing desired, the calendar is not even listed, so existing announcement events are
    // left as they are.
    if (desired.isEmpty()) return;
    Map<String, JSONObject> expected = new LinkedHashMap<>();
    for (JSONObject event : desired) expected.put(event.getString("id"), event);
    String token = "";
    do {
      JSONObject page = http.get(url + "?showDeleted=true&maxResults=2500"
        + "&privateExtendedProperty=brarirel%3Dannouncement&pageToken="
        + ArchiveCopyClient.esc(token));
      JSONArray existing = page.optJSONArray("items");
      for (int index = 0; existing != null && index < existing.length(); index += 1) {
        JSONObject remote = existing.getJSONObject(index);
        // Removing matched ids leaves in expected only the events the calendar lacks, for the POST
        // loop below.
        JSONObject target = expected.remove(remote.optString("id"));
        if (target == null) continue;
        // A cancelled remote event was deleted in the calendar; it is reported done but not
        // recreated.
        if (remote.optString("status").equals("cancelled")) completed.done(CalendarScope.group(target));
        else {
          // Only description, summary and start date are compared, so other differences never
          // trigger a PUT.
          boolean changed = !remote.optString("description").equals(target.optString("description"))
            || !remote.optString("summary").equals(target.optString("summary"))
            || !remote.getJSONObject("start").optString("date")
              .equals(target.getJSONObject("start").optString("date"));
          if (changed) {
            CalendarCopy.operationLog(http, "PUT", target, remote);
            // Dropping the id mutates the desired event object itself.
            target.remove("id");
            http.request(url + "/" + ArchiveCopyClient.esc(remote.getString("id")), "PUT",
              target.toString(), "application/json");
          }
          completed.done(CalendarScope.group(target));
        }
      }
      token = page.optString("nextPageToken");
    } while (!token.isEmpty());
    for (JSONObject event : expected.values()) {
      try {
        CalendarCopy.operationLog(http, "POST", event, null);
        http.request(url, "POST", event.toString(), "application/json");
      } catch (Exception error) {
        // A 409 is ignored only when the event with that id exists and is cancelled; any other
        // failure stops the remaining inserts.
        if (!"GOOGLE_HTTP_409".equals(GoogleHttpFailure.code(error))) throw error;
        if (!http.get(url + "/" + ArchiveCopyClient.esc(event.getString("id")))
          .optString("status").equals("cancelled")) throw error;
      }
      completed.done(CalendarScope.group(event));
    }
  }
}
