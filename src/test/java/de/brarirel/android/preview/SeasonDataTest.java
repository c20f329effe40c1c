/*
 * Checks how TMDB answers become archive data: SeasonInput.schedule builds a season plan from a
 * show and one of its seasons, TmdbTitle.resolve picks a display title, and
 * WatchProviders.normalize and text turn a provider answer into one country's offer line. The two
 * helpers build the small show and season objects that the schedule test varies.
 */
package de.brarirel.android.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** SeasonInput, TmdbTitle and WatchProviders: what a TMDB answer becomes in the archive. */
public class SeasonDataTest {
  /**
   * Episodes come as pairs of episode number and air date, so an odd number of them ends in an
   * out-of-bounds error; season("2024-01-01", 2, "2024-01-08", 1, "2024-01-01") lists episode 2
   * before episode 1.
   */
  private static JSONObject season(String air, Object... episodes) throws Exception {
    final var list = new JSONArray();
    for (int index = 0; index < episodes.length; index += 2) {
      list.put(new JSONObject().put("episode_number", episodes[index]).put("air_date", episodes[index + 1]));
    }
    return new JSONObject().put("air_date", air).put("episodes", list);
  }

  /**
   * The show's only season entry, season 1, claims count episodes; the first vague case below
   * shows that a count above the listed episodes makes the plan vague.
   */
  private static JSONObject show(int count) throws Exception {
    return new JSONObject().put("seasons", new JSONArray().put(new JSONObject().put("season_number", 1)
      .put("episode_count", count).put("air_date", "2024-01-01")));
  }

  @Test public void seasonPlanIsExactOnlyWithEveryEpisodeDated() throws Exception {
    // Two dated episodes listed out of order still give an exact plan, with the dates in ascending
    // order.
    final var exact = SeasonInput.schedule(show(2), season("2024-01-01", 2, "2024-01-08", 1, "2024-01-01"), 1);
    assertFalse(exact.getBoolean("announcementOnly"));
    assertEquals("[\"2024-01-01\",\"2024-01-08\"]", exact.getJSONArray("termindaten").toString());
    // In order: three episodes claimed but two listed, episode 1 listed twice, episode 2 with an
    // empty date, and a one-episode season whose only episode is dated, which is still
    // announcement only.
    final JSONObject[] vague = {
      SeasonInput.schedule(show(3), season("2024-01-01", 1, "2024-01-01", 2, "2024-01-08"), 1),
      SeasonInput.schedule(show(2), season("2024-01-01", 1, "2024-01-01", 1, "2024-01-08"), 1),
      SeasonInput.schedule(show(2), season("2024-01-01", 1, "2024-01-01", 2, ""), 1),
      SeasonInput.schedule(show(1), season("2024-01-01", 1, "2024-01-01"), 1)};
    for (var plan : vague) {
      assertTrue(plan.getBoolean("announcementOnly"));
      // A vague plan keeps only the season's air date as its start and lists no dates.
      assertEquals("2024-01-01", plan.getString("announcedStart"));
      assertEquals(0, plan.getJSONArray("termindaten").length());
    }
    // The count comes from the show's entry (3), not from the two episodes listed.
    assertEquals(3, vague[0].getInt("episoden"));
    // With no show data and no season date, the start falls back to the episode's date.
    assertEquals("2024-05-01", SeasonInput.schedule(new JSONObject(), season("", 1, "2024-05-01"), 1).getString("announcedStart"));
  }

  @Test public void titlePrefersTranslationThenNameThenAlternativeThenOriginal() throws Exception {
    final var tv = new JSONObject().put("original_name", "Casa").put("original_language", "es").put("name", "Casa")
      .put("translations", new JSONObject().put("translations", new JSONArray()
        .put(new JSONObject().put("iso_639_1", "de").put("iso_3166_1", "AT").put("data", new JSONObject().put("name", "Haus AT")))
        .put(new JSONObject().put("iso_639_1", "de").put("iso_3166_1", "DE").put("data", new JSONObject().put("name", "Haus")))))
      .put("alternative_titles", new JSONObject().put("results", new JSONArray()
        .put(new JSONObject().put("iso_3166_1", "GB").put("title", "House GB"))
        .put(new JSONObject().put("iso_3166_1", "US").put("title", "House US"))));
    // Flag false takes the DE translation, not the de-AT one listed before it.
    assertEquals("Haus", TmdbTitle.resolve(tv, false));
    // With the flag set, translations are skipped and, as name equals the original name, the US
    // alternative title beats the GB one.
    assertEquals("House US", TmdbTitle.resolve(tv, true));
    // A name that differs from the original beats the alternatives; the copy leaves tv unchanged
    // for the next steps.
    assertEquals("Home", TmdbTitle.resolve(new JSONObject(tv.toString()).put("name", "Home"), true));
    tv.remove("alternative_titles");
    assertEquals("Casa", TmdbTitle.resolve(tv, true));
    // An English original name is kept over a different name.
    assertEquals("Lost", TmdbTitle.resolve(new JSONObject().put("original_name", "Lost").put("original_language", "en")
      .put("name", "Verschollen"), true));
    assertEquals("—", TmdbTitle.resolve(new JSONObject(), true));
  }

  @Test public void providersKeepOneCountryInGroupOrder() throws Exception {
    // A lowercase country code is rejected, while "DE" and "US" below are accepted.
    try {
      WatchProviders.normalize(new JSONObject(), "de", "2024-05-01");
      fail();
    } catch (Exception error) {
      assertEquals("PROVIDER_COUNTRY_INVALID", error.getMessage());
    }
    final var region = new JSONObject().put("link", "https://evil.example/x")
      .put("buy", new JSONArray().put(new JSONObject().put("provider_id", 2).put("provider_name", "Shop")))
      .put("flatrate", new JSONArray().put(new JSONObject().put("provider_id", 1).put("provider_name", "Stream"))
        .put(new JSONObject().put("provider_id", 0).put("provider_name", "Nobody"))
        .put(new JSONObject().put("provider_id", 3).put("provider_name", " ")));
    final var info = WatchProviders.normalize(new JSONObject().put("results", new JSONObject().put("DE", region)), "DE", "2024-05-01T10:00:00Z");
    // A link outside themoviedb.org is emptied, while the TMDB watch link below is kept.
    assertEquals("", info.getString("link"));
    // Subscriptions precede purchases, provider id 0 and blank names are dropped, the time is cut
    // to its day, and false gives the German labels.
    assertEquals("Anbieter [DE]: Stream (Abo), Shop (Kauf) · 2024-05-01 · JustWatch via TMDB", WatchProviders.text(info, "", false));
    // A Provider line in the given text replaces the TMDB offers and is marked manual.
    assertEquals("Provider (manual): Own disc", WatchProviders.text(info, "x\nProvider: Own disc", true));
    region.put("link", "https://www.themoviedb.org/tv/1/watch");
    assertTrue(WatchProviders.text(WatchProviders.normalize(new JSONObject().put("results", new JSONObject().put("DE", region)), "DE", "2024"),
      "", true).endsWith("2024 · JustWatch via TMDB\nhttps://www.themoviedb.org/tv/1/watch"));
    // An answer without results still gives a line, saying no offers were reported.
    assertEquals("Providers [US]: No offers reported · 2024-05-01 · JustWatch via TMDB",
      WatchProviders.text(WatchProviders.normalize(new JSONObject(), "US", "2024-05-01"), "", true));
  }
}
