/*
 * Sorts calendar events into groups and works out which groups changed between two archive states,
 * so a sync can be limited to them. Projection records, for one target calendar, a sorted list of
 * content signatures per group drawn from both CalendarCopy.desired and
 * SeasonAnnouncements.desired, and changes compares two projections. A null set from changes,
 * union or read stands for no limit, which CalendarCopy.synchronize treats as syncing every group.
 */
package de.brarirel.android.preview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class CalendarScope {
  static String group(JSONObject event) {
    var extended = event.optJSONObject("extendedProperties");
    var privateProperties = extended == null ? null : extended.optJSONObject("private");
    // Events without a private marker all fall into the empty group.
    if (privateProperties == null) return "";
    if (privateProperties.optString("brarirel").equals("announcement"))
      return privateProperties.optString("announcementKey");
    return privateProperties.optString("tmdbId") + ":" + privateProperties.optString("season");
  }

  static Set<String> changes(Projection previous, Projection current) {
    // With no previous projection or a different mode or calendar id, the whole target must be
    // synced, signalled by null.
    if (previous == null || !previous.target.equals(current.target)) return null;
    var scopes = new TreeSet<>(previous.groups.keySet());
    scopes.addAll(current.groups.keySet());
    // Groups only in one projection differ from the absent null value and so stay in the result.
    scopes.removeIf(scope -> Objects.equals(previous.groups.get(scope), current.groups.get(scope)));
    return scopes;
  }

  static Set<String> union(Set<String> left, Set<String> right) {
    // Null on either side means full sync, so it absorbs the union.
    if (left == null || right == null) return null;
    var result = new TreeSet<>(left);
    result.addAll(right);
    return result;
  }

  static Set<String> read(JSONArray values) throws Exception {
    if (values == null) return null;
    var result = new TreeSet<String>();
    for (int index = 0; index < values.length(); index++) {
      var value = values.getString(index);
      // One malformed value, for example "12:1" instead of "12:S01", discards the whole set in
      // favour of a full sync.
      if (!value.matches("\\d+:S\\d{2,3}")) return null;
      result.add(value);
    }
    return result;
  }

  static final class Projection {
    final String target;
    final Map<String, String> groups = new TreeMap<>();

    Projection(JSONObject data) throws Exception {
      var calendar = data.getJSONObject("calendar");
      target = calendar.optString("mode") + "|" + calendar.optString("id");
      // Non-Google targets keep an empty group map, so only a target change can make them differ.
      if (!calendar.optString("mode").equals("google")) return;
      var signatures = new TreeMap<String, List<String>>();
      var events = CalendarCopy.desired(data);
      events.addAll(SeasonAnnouncements.desired(ArchiveCodec.entries(data)));
      // Signatures exclude the id, so a new archive revision alone does not mark any group as
      // changed.
      for (var event : events) signatures.computeIfAbsent(group(event), ignored -> new ArrayList<>())
          .add(CalendarCopy.signature(event));
      for (var entry : signatures.entrySet()) {
        // Sorting makes the stored string independent of event order within a group.
        Collections.sort(entry.getValue());
        groups.put(entry.getKey(), entry.getValue().toString());
      }
    }
  }
}
