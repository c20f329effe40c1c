/*
 * Builds the calendar events a saved archive should produce and reconciles a Google Calendar with
 * them. desired turns each entry's episode dates into all-day events that carry a private marker.
 * signature fingerprints an event's content, and key names it by series, season and episode range.
 * synchronize lists the calendar's marked events and plans PUT, DELETE and POST operations; a
 * hand-edited event that would change aborts the run before any write. It then runs the
 * season-announcement sync and the planned writes, in that order, counting down pending writes per
 * group, while execute absorbs failures that mean the target state already holds.
 */
package de.brarirel.android.preview;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class CalendarCopy {
  /**
   * This content fingerprint tells untouched events from hand-edited ones. The id, transparency
   * and stored brarirelSignature are left out, so writing the signature into the marker afterwards
   * does not change it.
   */
  static String signature(JSONObject event) throws Exception {
    // A missing extendedProperties or private object falls back to an empty one, so the marker
    // fields below read as empty strings instead of throwing.
    var extended = event.optJSONObject("extendedProperties");
    var privateProperties = extended == null ? new JSONObject() : extended.optJSONObject("private");
    if (privateProperties == null) privateProperties = new JSONObject();
    var start = event.optJSONObject("start");
    var end = event.optJSONObject("end");
    // An all-day "date" wins over "dateTime"; with neither, optString yields an empty string.
    var startDate = start == null ? "" : start.optString("date", start.optString("dateTime"));
    var endDate = end == null ? "" : end.optString("date", end.optString("dateTime"));
    // Only the day part counts, so all-day and timed events compare alike.
    if (startDate.length() > 10) startDate = startDate.substring(0, 10);
    if (endDate.length() > 10) endDate = endDate.substring(0, 10);
    return ArchiveCodec.hash(ArchiveCodec.join("|",
        event.optString("summary").trim(), startDate, endDate, event.optString("description"),
        privateProperties.optString("tmdbId"), privateProperties.optString("season"),
        privateProperties.optString("episodeFrom"), privateProperties.optString("episodeTo")));
  }

  /**
   * Unlike signature, this requires the marker and throws if extendedProperties or private is
   * absent; for tmdbId 123, season S01 and episodes 1 to 2 it joins to 123:S01:1:2.
   */
  static String key(JSONObject event) throws Exception {
    var privateProperties = event.getJSONObject("extendedProperties").getJSONObject("private");
    return ArchiveCodec.join(":", privateProperties.optString("tmdbId"),
        privateProperties.optString("season"), privateProperties.optString("episodeFrom"),
        privateProperties.optString("episodeTo"));
  }

  /**
   * Produces one event per run of equal consecutive dates in each entry, in entry order; the
   * result is a fresh list that callers filter in place.
   */
  static List<JSONObject> desired(JSONObject data) throws Exception {
    var goal = new ArrayList<JSONObject>();
    var entries = ArchiveCodec.entries(data);
    // Years are compared as strings, which orders correctly for four-digit years such as 2024 <
    // 2025.
    var currentYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
    for (int index = 0; index < entries.length(); index++) {
      var entry = entries.getJSONObject(index);
      // Announcement-only entries get no episode events here; SeasonAnnouncements covers them.
      if (entry.optBoolean("announcementOnly")) continue;
      var dates = entry.getJSONArray("dates");
      boolean visibleYear = false;
      for (int item = 0; item < dates.length(); item++) if (dates.getString(item).substring(0, 4).compareTo(currentYear) >= 0) visibleYear = true;
      // An entry whose dates all lie before the current year, or whose tmdbId is missing or not
      // positive, yields no events.
      if (!visibleYear || entry.optInt("tmdbId") <= 0) continue;
      int start = 0;
      while (start < dates.length()) {
        // Consecutive episodes on the same date share one event.
        int finish = start;
        while (finish + 1 < dates.length() && dates.getString(finish + 1).equals(dates.getString(start))) finish++;
        // Episode numbers are 1-based positions in the dates array, so start index 0 becomes
        // episodeFrom 1.
        var marker = new JSONObject().put("brarirel", "1").put("tmdbId", String.valueOf(entry.getInt("tmdbId")))
            .put("season", entry.getString("seasonLabel")).put("episodeFrom", String.valueOf(start + 1))
            .put("episodeTo", String.valueOf(finish + 1));
        // For dates [2025-03-01, 2025-03-01, 2025-03-08] the first event covers indexes 0 to 1 and
        // gets the suffix "E01–E02"; the second gets "E03" with no range part.
        var episodeEnd = finish == start ? "" : String.format(Locale.ROOT, "\u2013E%02d", finish + 1);
        // The English title is chosen only when calendarLanguage is "en"; the default is "de".
        var summary = ArchiveOrder.title(entry, entry.optString("calendarLanguage", "de").equals("en"))
            + " (" + entry.getString("year") + ") " + entry.getString("seasonLabel")
            + String.format(Locale.ROOT, "E%02d", start + 1) + episodeEnd;
        var note = WatchProviders.text(entry.optJSONObject("watchProviders"),
            entry.optString("note"), entry.optString("calendarLanguage").equals("en"));
        // The end is the start shifted by one day, because Google treats an all-day event's end
        // date as exclusive.
        var event = new JSONObject().put("summary", summary)
            .put("description", "BrariRel" + (note.isEmpty() ? "" : "\n" + note))
            .put("start", new JSONObject().put("date", dates.getString(start)))
            .put("end", new JSONObject().put("date", ArchiveCodec.dateShift(dates.getString(start), 1)))
            .put("transparency", "transparent")
            .put("extendedProperties", new JSONObject().put("private", marker));
        // The signature is taken before the id is set and before the marker holds it, so it
        // matches what signature() recomputes from the stored event later.
        marker.put("brarirelSignature", signature(event));
        // The id mixes the key with the archive revision, so a new revision gives every event a
        // new id while key and signature stay the same.
        event.put("id", "brarirel" + ArchiveCodec.hash("SHA-1", key(event) + ":" + data.getString("revision")));
        goal.add(event);
        start = finish + 1;
      }
    }
    return goal;
  }

  /**
   * These overloads default to force off, no progress reporting and null scopes, which means every
   * group is synced.
   */
  static void synchronize(ArchiveCopyClient client, JSONObject data) throws Exception {
    synchronize(client, data, false);
  }

  static void synchronize(ArchiveCopyClient client, JSONObject data, boolean force) throws Exception {
    synchronize(client, data, force, null);
  }

  static void synchronize(ArchiveCopyClient client, JSONObject data, boolean force,
      SessionArchiveClient.Progress progress) throws Exception {
    synchronize(client, data, force, progress, null, null);
  }

  static void synchronize(ArchiveCopyClient client, JSONObject data, boolean force,
      SessionArchiveClient.Progress progress, Set<String> scopes,
      SessionArchiveClient.Remaining remaining) throws Exception {
    var calendar = data.getJSONObject("calendar");
    // Any calendar mode other than "google" makes the sync a no-op.
    if (!calendar.getString("mode").equals("google")) return;
    var id = calendar.getString("id");
    var goal = desired(data);
    var announcements = SeasonAnnouncements.desired(ArchiveCodec.entries(data));
    // A missing calendar id only matters when there is something to write.
    if (id.isEmpty()) {
      if (goal.isEmpty() && announcements.isEmpty()) return;
      throw new Exception("COPY_CALENDAR_ID_MISSING");
    }
    var events = "https://www.googleapis.com/calendar/v3/calendars/" + ArchiveCopyClient.esc(id) + "/events";
    // Null scopes means the whole target; otherwise only events whose CalendarScope group is
    // listed are planned or written.
    if (scopes != null) {
      goal.removeIf(event -> !scopes.contains(CalendarScope.group(event)));
      announcements.removeIf(event -> !scopes.contains(CalendarScope.group(event)));
    }
    var current = new ArrayList<JSONObject>();
    var page = "";
    // The first request sends an empty pageToken; the loop follows nextPageToken until Google
    // omits it.
    do {
      // Only events marked brarirel=1 are listed; announcement events carry another marker and are
      // handled by SeasonAnnouncements.
      var url = events + "?singleEvents=true&showDeleted=false&maxResults=2500&privateExtendedProperty=brarirel%3D1&pageToken="
          + ArchiveCopyClient.esc(page);
      var result = client.get(url);
      var array = result.optJSONArray("items");
      if (array != null) for (int index = 0; index < array.length(); index++) current.add(array.getJSONObject(index));
      page = result.optString("nextPageToken");
    } while (!page.isEmpty());
    // Seasons whose dates all lie in past years are left untouched in the calendar.
    var pastSeasons = new HashSet<String>();
    var entries = ArchiveCodec.entries(data);
    var currentYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
    for (int index = 0; index < entries.length(); index++) {
      var entry = entries.getJSONObject(index);
      var dates = entry.getJSONArray("dates");
      boolean visibleYear = false;
      for (int item = 0; item < dates.length(); item++) if (dates.getString(item).substring(0, 4).compareTo(currentYear) >= 0) visibleYear = true;
      // An entry with no dates is never counted as past, so its stale events can still be deleted.
      if (dates.length() > 0 && !visibleYear) pastSeasons.add(entry.getInt("tmdbId") + ":" + entry.getString("seasonLabel"));
    }

    // Insertion order keeps POSTs in goal order; a later goal event with the same key replaces an
    // earlier one.
    var wanted = new LinkedHashMap<String, JSONObject>();
    for (var event : goal) wanted.put(key(event), event);
    // Only the first listed event per key is kept as the match; any further untouched copy falls
    // through to DELETE as a duplicate.
    var coveredKeys = new HashSet<String>();
    var operations = new ArrayList<JSONObject>();
    for (var event : current) {
      if (scopes != null && !scopes.contains(CalendarScope.group(event))) continue;
      var marker = event.getJSONObject("extendedProperties").getJSONObject("private");
      var eventKey = key(event);
      var replacement = wanted.get(eventKey);
      // Unwanted events of past seasons stay in the calendar even when untouched.
      if (replacement == null && pastSeasons.contains(marker.optString("tmdbId") + ":" + marker.optString("season"))) continue;
      // An event counts as untouched when its recomputed signature equals the one stored at
      // creation; force treats every event as untouched.
      if (force || signature(event).equals(marker.optString("brarirelSignature"))) {
        if (replacement != null && !coveredKeys.contains(eventKey)) {
          coveredKeys.add(eventKey);
          // A PUT is sent only when content differs; the id is stripped from the copied body
          // because it travels in the URL.
          if (!signature(replacement).equals(signature(event))) {
            var body = new JSONObject(replacement.toString());
            body.remove("id");
            operations.add(new JSONObject().put("method", "PUT").put("id", event.getString("id")).put("body", body));
          }
        } else {
          operations.add(new JSONObject().put("method", "DELETE").put("id", event.getString("id")));
        }
      } else if (replacement == null || !signature(replacement).equals(signature(event))) {
        // The event was edited by hand; refuse to overwrite it.
        throw new Exception("COPY_CALENDAR_PROTECTED");
      } else {
        // A hand-edited event whose content already equals the goal is kept as the match and not
        // rewritten.
        coveredKeys.add(eventKey);
      }
    }
    for (var entry : wanted.entrySet()) {
      // POST bodies keep their computed id so Google stores the event under it, while the empty
      // operation id makes execute post to the collection URL.
      if (!coveredKeys.contains(entry.getKey())) operations.add(new JSONObject().put("method", "POST").put("id", "").put("body", entry.getValue()));
    }
    var existingById = new HashMap<String, JSONObject>();
    // DELETE operations carry no body, so their group is looked up from the listed event.
    for (var event : current) existingById.put(event.optString("id"), event);
    // counts holds pending writes per group: one per planned operation plus one per announcement
    // event.
    var counts = new TreeMap<String, Integer>();
    for (var operation : operations) {
      var body = operation.has("body") ? operation.getJSONObject("body") : existingById.get(operation.getString("id"));
      var group = CalendarScope.group(body);
      counts.put(group, counts.getOrDefault(group, 0) + 1);
    }
    for (var event : announcements) {
      var group = CalendarScope.group(event);
      counts.put(group, counts.getOrDefault(group, 0) + 1);
    }
    // The plan summary is sent before any write, so it reflects what will be attempted.
    if (client instanceof SessionArchiveClient session && session.calendarPlan != null) {
      int created = 0;
      int updated = 0;
      int removed = 0;
      for (var operation : operations) {
        if (operation.getString("method").equals("POST")) created++;
        else if (operation.getString("method").equals("PUT")) updated++;
        else removed++;
      }
      session.calendarPlan.accept(new JSONObject()
          .put("scope", scopes == null ? "full-target" : "changed-series")
          .put("scopes", scopes == null ? JSONObject.NULL : scopes.size())
          .put("create", created)
          .put("update", updated)
          .put("delete", removed)
          .put("announcementChecks", announcements.size()));
    }
    // remaining receives the sorted set of groups that still have writes pending.
    if (remaining != null) remaining.update(new TreeSet<>(counts.keySet()));
    // Counts down pending writes per group and reports groups once they are done.
    SessionArchiveClient.Remaining series = groups -> {
      for (var group : groups) {
        // A group with 2 pending writes drops to 1 after the first and is removed and reported
        // after the second; an unknown group defaults to 1 and is reported at once.
        int value = counts.getOrDefault(group, 1) - 1;
        if (value > 0) counts.put(group, value);
        else {
          counts.remove(group);
          if (remaining != null) remaining.update(new TreeSet<>(counts.keySet()));
        }
      }
    };
    // Announcements are synchronized before the episode writes and count down the same per-group
    // totals.
    SeasonAnnouncements.synchronize(client, events, announcements,
        group -> series.update(Collections.singleton(group)));
    int index = 0;
    // Progress starts at 0 of the operation count and rises by one after each completed write.
    if (progress != null) progress.update("calendar-write", 0, operations.size());
    for (var operation : operations) {
      operationLog(client, operation.getString("method"), operation.optJSONObject("body"),
          existingById.get(operation.optString("id")));
      execute(client, events, operation);
      series.update(Collections.singleton(CalendarScope.group(operation.has("body") ? operation.getJSONObject("body") : existingById.get(operation.getString("id")))));
      if (progress != null) progress.update("calendar-write", ++index, operations.size());
    }
  }

  /**
   * Reports one planned write to the session's calendarPlan, or does nothing for other clients or
   * when no plan listener is set.
   */
  static void operationLog(ArchiveCopyClient client, String method, JSONObject body, JSONObject current)
      throws Exception {
    if (!(client instanceof SessionArchiveClient session) || session.calendarPlan == null) return;
    var fields = new JSONArray();
    // Field diffs are computed only when both bodies exist, which for planned operations means
    // PUT; values are compared by their string form, with absent fields as "null".
    if (body != null && current != null) for (var field : new String[] {"summary", "description", "start", "end"}) {
      if (!String.valueOf(body.opt(field)).equals(String.valueOf(current.opt(field)))) fields.put(field);
    }
    session.calendarPlan.accept(new JSONObject()
        .put("method", method)
        .put("scope", CalendarScope.group(body == null ? current : body))
        .put("reason", method.equals("POST") ? "missing" : method.equals("DELETE") ? "removed-or-duplicate" : "changed-fields")
        .put("changedFields", fields));
  }

  /**
   * Writes one operation; an empty id targets the events collection, otherwise the single event
   * URL.
   */
  private static void execute(ArchiveCopyClient client, String events, JSONObject operation) throws Exception {
    var method = operation.getString("method");
    var id = operation.getString("id");
    var body = operation.optJSONObject("body");
    try {
      client.request(events + (id.isEmpty() ? "" : "/" + ArchiveCopyClient.esc(id)),
          method, body == null ? null : body.toString(), "application/json");
    } catch (Exception failure) {
      var code = GoogleHttpFailure.code(failure);
      // Deleting an event that is already gone counts as success.
      if (method.equals("DELETE") && (code.equals("GOOGLE_HTTP_404") || code.equals("GOOGLE_HTTP_410"))) return;
      // A conflicting insert is fine if the stored event already matches.
      if (method.equals("POST") && code.equals("GOOGLE_HTTP_409")) {
        // The POST body still holds its computed id, which is what lets the existing event be
        // fetched here; a different signature rethrows the original failure.
        var existing = client.get(events + "/" + ArchiveCopyClient.esc(body.getString("id")));
        if (signature(existing).equals(signature(body))) return;
      }
      throw failure;
    }
  }
}
