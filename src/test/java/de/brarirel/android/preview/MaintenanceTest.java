/*
 * Runs Maintenance.run over archive rows against an in-memory TMDB source keyed by endpoint. The
 * source counts every request and throws TMDB_HTTP_404 for any endpoint it lacks. series()
 * registers a series, an empty provider list and one season entry per argument. Each test then
 * reads the result's "errors", "patches" and "report" arrays, with find() picking entries by one
 * field.
 */
package de.brarirel.android.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stubs.Phone;

public class MaintenanceTest {
  /**
   * A fixed moment, so dates are judged against 2024-06-01 whatever day the tests run.
   */
  private static final String NOW = "2024-06-01T00:00:00.000Z";
  private final Map<String, JSONObject> tmdb = new HashMap<>();
  private int requests;
  private final Maintenance.Source source = (endpoint, query) -> {
    requests++;
    if (!tmdb.containsKey(endpoint)) throw new Exception("TMDB_HTTP_404");
    return tmdb.get(endpoint);
  };

  private static JSONArray rows(String content) throws Exception {
    return ArchiveCodec.entries(new JSONObject(Phone.archive("owner-1", "Show (2024).txt", content)));
  }

  /**
   * Each argument holds one season's comma-separated dates. The season air_date is its first date,
   * episodes are numbered from 1, and empty parts are skipped.
   */
  private void series(int id, String... seasonDates) throws Exception {
    tmdb.put("tv/" + id, new JSONObject().put("name", "Show " + id).put("original_language", "en").put("original_name", "Show " + id)
      .put("number_of_seasons", seasonDates.length));
    tmdb.put("tv/" + id + "/watch/providers", new JSONObject());
    for (int number = 1; number <= seasonDates.length; number++) {
      final var episodes = new JSONArray();
      for (var date : seasonDates[number - 1].split(",")) {
        if (!date.isEmpty()) episodes.put(new JSONObject().put("episode_number", episodes.length() + 1).put("air_date", date));
      }
      tmdb.put("tv/" + id + "/season/" + number, new JSONObject().put("air_date", seasonDates[number - 1].split(",")[0]).put("episodes", episodes));
    }
  }

  /**
   * Compares values as strings, so the int 6 matches "6" and a JSON array matches its printed
   * text. It returns null when nothing matches.
   */
  private static JSONObject find(JSONArray items, String key, Object value) throws Exception {
    for (int index = 0; index < items.length(); index++) {
      if (items.getJSONObject(index).has(key) && String.valueOf(items.getJSONObject(index).get(key)).equals(String.valueOf(value))) {
        return items.getJSONObject(index);
      }
    }
    return null;
  }

  @Test public void badCountryAndInterruptionStopBeforeAnyRequest() throws Exception {
    series(5, "2024-01-01,2024-01-08");
    try {
      // The lower-case "de" is refused with PROVIDER_COUNTRY_INVALID.
      Maintenance.run(rows("S01; tmdb=5\n"), source, "de", true, NOW);
      fail();
    } catch (Exception error) {
      assertEquals("PROVIDER_COUNTRY_INVALID", error.getMessage());
    }
    // With the thread already interrupted, run throws InterruptedException. The finally clears the
    // flag so it cannot leak into later tests, and neither case made a request.
    Thread.currentThread().interrupt();
    try {
      Maintenance.run(rows("S01; tmdb=5\n"), source, "DE", true, NOW);
      fail();
    } catch (InterruptedException expected) {
    } finally {
      Thread.interrupted();
    }
    assertEquals(0, requests);
  }

  @Test public void providerFailureStillChecksSeasonsAndSeriesFailureSkipsOnlySeries() throws Exception {
    series(5, "2024-01-01,2024-01-15");
    tmdb.remove("tv/5/watch/providers");
    // Series 6 is unknown, so it gets a series error and no patch. Series 5 lacks providers but is
    // still checked: its second date moves from 01-08 to 01-15. That gives a date patch without
    // watchProviders and a changed-episode report for episode 2, and errors follow row order.
    final var result = Maintenance.run(rows("S01; tmdb=6\nS01; tmdb=5; eps=2; dates=2024-01-01,2024-01-08\n"), source, "DE", true, NOW);
    assertEquals("[{\"tmdbId\":6,\"kind\":\"series\"},{\"tmdbId\":5,\"kind\":\"providers\"}]", result.getJSONArray("errors").toString());
    final var update = find(result.getJSONArray("patches"), "termindaten", "[\"2024-01-01\",\"2024-01-15\"]");
    assertEquals(5, update.getInt("tmdbId"));
    assertTrue(!update.has("watchProviders") && find(result.getJSONArray("patches"), "tmdbId", 6) == null);
    assertEquals("changed-episode", find(result.getJSONArray("report"), "episode", 2).getString("kind"));
  }

  @Test public void newSeasonAfterASeenLastSeasonBecomesAnInsert() throws Exception {
    series(5, "2023-01-01,2023-01-08", "2024-05-01,2024-05-08");
    // S01 is seen and TMDB has S02, so S02 arrives as an insert patch. Its payload carries season
    // number 2, both dates and the English title, and the only report entry is added-season.
    final var result = Maintenance.run(rows("S01; tmdb=5; eps=2; seen=1; dates=2023-01-01,2023-01-08\n"), source, "DE", true, NOW);
    final var payload = find(result.getJSONArray("patches"), "seasonLabel", "S02").getJSONObject("insertPayload");
    assertEquals(2, payload.getInt("staffelNummer"));
    assertEquals("[\"2024-05-01\",\"2024-05-08\"]", payload.getJSONArray("termindaten").toString());
    assertEquals("Show 5", payload.getString("titleEN"));
    assertEquals(1, result.getJSONArray("report").length());
    assertEquals(2, find(result.getJSONArray("report"), "kind", "added-season").getInt("season"));
  }

  @Test public void announcementDateChangeIsReportedAndPatched() throws Exception {
    series(5, "2023-01-01,2023-01-08", "2025-02-01");
    final var announced = new JSONArray().put(new JSONObject().put("season", 2).put("date", "2025-01-01").put("history", new JSONArray()));
    // The stored announcement says 2025-01-01 while TMDB's season 2 starts 2025-02-01. The report
    // gives the new date, and the last patch holds the updated announcement with the old date kept
    // as "from" in its history.
    final var result = Maintenance.run(rows("S01; tmdb=5; eps=2; dates=2023-01-01,2023-01-08; announcements="
      + ArchiveCodec.encode(announced.toString()) + "\n"), source, "DE", false, NOW);
    assertEquals("2025-02-01", find(result.getJSONArray("report"), "kind", "announcement-changed").getString("date"));
    final var patches = result.getJSONArray("patches");
    final var patch = patches.getJSONObject(patches.length() - 1);
    assertEquals("2025-02-01", patch.getJSONArray("announcements").getJSONObject(0).getString("date"));
    assertEquals("2025-01-01", patch.getJSONArray("announcements").getJSONObject(0).getJSONArray("history").getJSONObject(0).getString("from"));
  }
}
