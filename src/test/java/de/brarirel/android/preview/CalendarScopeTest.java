/*
 * Checks CalendarScope helpers that name the group of an event or archive row as "tmdbId:season",
 * and that work out which groups a sync must touch. A null set stands for every group, so a null
 * input yields null and callers fall back to a full sync.
 */
package de.brarirel.android.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stubs.Phone;

public class CalendarScopeTest {
  private static final String YEAR = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1);

  /**
   * The calendar id is overwritten so tests can build projections that differ only in their
   * calendar.
   */
  private static CalendarScope.Projection projection(String calendar, String content) throws Exception {
    final var data = new JSONObject(Phone.archive("owner-1", "Show (2024).txt", content));
    data.getJSONObject("calendar").put("id", calendar);
    return new CalendarScope.Projection(data);
  }

  @Test public void groupNamesAnnouncementsSeasonsAndUnmarkedEvents() throws Exception {
    final var marker = new JSONObject().put("tmdbId", "7").put("season", "S01");
    // A plain event groups by tmdbId and season from its private extended properties. An
    // announcement uses its announcementKey instead, and an event without properties gets "".
    assertEquals("7:S01", CalendarScope.group(new JSONObject().put("extendedProperties", new JSONObject().put("private", marker))));
    marker.put("brarirel", "announcement").put("announcementKey", "7:S02");
    assertEquals("7:S02", CalendarScope.group(new JSONObject().put("extendedProperties", new JSONObject().put("private", marker))));
    assertEquals("", CalendarScope.group(new JSONObject()));
  }

  @Test public void changesListTheGroupsThatDifferOrNullForAFullSync() throws Exception {
    final String one = "S01; tmdb=7; dates=" + YEAR + "-03-01\n";
    final var before = projection("c1", one + "S02; tmdb=7; dates=" + YEAR + "-09-01\n");
    // Before holds 7:S01 and 7:S02, and after holds 7:S01 and 8:S01. The result is the removed
    // 7:S02 plus the added 8:S01, and the unchanged 7:S01 is left out.
    assertEquals(Set.of("7:S02", "8:S01"), CalendarScope.changes(before, projection("c1", one + "S01; tmdb=8; dates=" + YEAR + "-05-01\n")));
    // No earlier projection, or a different calendar id, gives null, meaning every group must
    // sync.
    assertNull(CalendarScope.changes(null, before));
    assertNull(CalendarScope.changes(before, projection("c2", one)));
  }

  @Test public void unionAndReadTreatNullAsEveryGroup() throws Exception {
    assertEquals(Set.of("1:S01", "2:S01"), CalendarScope.union(Set.of("1:S01"), Set.of("2:S01")));
    assertNull(CalendarScope.union(null, Set.of("1:S01")));
    assertEquals(Set.of("1399:S01"), CalendarScope.read(new JSONArray().put("1399:S01")));
    // One entry not in "id:season" form makes the whole stored set unusable, so read returns null.
    assertNull(CalendarScope.read(new JSONArray().put("1399:S01").put("announcement")));
    assertNull(CalendarScope.read(null));
  }
}
