/*
 * Checks locally stored season rows against a remote series source and returns patches, a change
 * report, provider info and error entries. run groups rows by tmdbId and fetches each series with
 * translations and alternative titles. It then fetches that series' watch providers, and then each
 * season from the lowest local positive season up to the series' confirmed season count. All
 * remote data comes through Source. Interruption is checked between series and between seasons and
 * is rethrown through every catch. Any other failure is added to errors, and the loop moves on to
 * the next series or season.
 */
package de.brarirel.android.preview;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class Maintenance {
  /**
   * country must be two uppercase letters, or nothing runs. checkedAt's first ten characters serve
   * as today's yyyy-MM-dd date; a shorter value makes every series fail into a series error. Rows
   * with a missing or non-positive tmdbId are ignored.
   */
  static JSONObject run(JSONArray localRows, Source source, String country, boolean english, String checkedAt) throws Exception {
    if (!country.matches("[A-Z]{2}")) {
      throw new Exception("PROVIDER_COUNTRY_INVALID");
    }
    final var patches = new JSONArray();
    final var report = new JSONArray();
    final var providers = new JSONArray();
    final var errors = new JSONArray();
    // LinkedHashMap keeps series in the order they first appear, so the output arrays follow the
    // input order.
    final var grouped = new LinkedHashMap<Integer, List<JSONObject>>();
    for (int i = 0; i < localRows.length(); i++) {
      final var row = localRows.getJSONObject(i);
      final int tmdbId = row.optInt("tmdbId");
      if (tmdbId > 0) {
        grouped.computeIfAbsent(tmdbId, ignored -> new ArrayList<>()).add(row);
      }
    }
    final var langQuery = "language=".concat(english ? "en-US" : "de-DE");
    for (final var entry : grouped.entrySet()) {
      if (Thread.currentThread().isInterrupted()) {
        throw new InterruptedException();
      }
      final int tmdbId = entry.getKey();
      final JSONObject series;
      final String title;
      try {
        // A failure fetching the series or resolving its title skips the whole series, so it gets
        // no provider entry and no patches.
        series = source.get("tv/" + tmdbId, langQuery + "&append_to_response=translations,alternative_titles");
        title = TmdbTitle.resolve(series, english);
      } catch (InterruptedException e) {
        throw e;
      } catch (Exception e) {
        errors.put(new JSONObject().put("tmdbId", tmdbId).put("kind", "series"));
        continue;
      }
      /* any failure while checking this series is reported as a series error and skips its remaining seasons */
      try {
        JSONObject providerInfo;
        try {
          // A provider failure is not fatal to the series. A null providerInfo leaves
          // watchProviders out of patches and is listed as JSON null.
          providerInfo = WatchProviders.normalize(source.get("tv/" + tmdbId + "/watch/providers", ""), country, checkedAt);
        } catch (InterruptedException e) {
          throw e;
        } catch (Exception e) {
          errors.put(new JSONObject().put("tmdbId", tmdbId).put("kind", "providers"));
          providerInfo = null;
        }
        providers.put(new JSONObject().put("tmdbId", tmdbId).put("title", title)
          .put("info", providerInfo == null ? JSONObject.NULL : providerInfo));
        final var rowsBySeason = new LinkedHashMap<Integer, JSONObject>();
        for (final var row : entry.getValue()) {
          // The season number comes from the label's digits, so "S03" gives 3. If two labels give
          // the same number, the later row wins in rowsBySeason, though each row still gets its
          // own patch.
          final int seasonNumber = ArchiveCodec.number(row.getString("seasonLabel").replaceAll("\\D", ""));
          rowsBySeason.put(seasonNumber, row);
          final var seasonUpdate = new JSONObject().put("tmdbId", tmdbId).put("seasonLabel", row.getString("seasonLabel"));
          if (providerInfo != null) {
            seasonUpdate.put("watchProviders", providerInfo);
          }
          seasonUpdate.put("calendarLanguage", english ? "en" : "de");
          // Bit 1 of manualFlags keeps a manually set title, and an empty title never overwrites
          // one.
          if (!title.isEmpty() && (row.optInt("manualFlags") & 1) == 0) {
            seasonUpdate.put(english ? "titleEN" : "titleDE", title);
          }
          patches.put(seasonUpdate);
        }
        final int confirmedSeasons = series.optInt("number_of_seasons");
        if (confirmedSeasons < 0 || confirmedSeasons > 999) {
          throw new Exception("MAINT_INVALID_SEASONS");
        }
        // Only positive season numbers count, so season 0 is skipped. With none, first stays
        // MAX_VALUE and the season loop does not run.
        int first = Integer.MAX_VALUE;
        int last = 0;
        for (final int seasonNumber : rowsBySeason.keySet()) {
          if (seasonNumber > 0) {
            first = Math.min(first, seasonNumber);
            last = Math.max(last, seasonNumber);
          }
        }
        // When the highest local season is marked seen, seasons beyond it are inserted as new rows
        // instead of being reported missing or announced.
        final boolean wasSeen = rowsBySeason.containsKey(last) && rowsBySeason.get(last).optInt("seen") == 1;
        var announcements = new JSONArray();
        for (final var rawRow : entry.getValue()) {
          // The longest announcements array across the series' rows becomes the shared list. It is
          // rebuilt from its string so that updates do not alter the row's own array.
          if (rawRow.optJSONArray("announcements") != null && rawRow.getJSONArray("announcements").length() > announcements.length()) {
            announcements = new JSONArray(rawRow.getJSONArray("announcements").toString());
          }
        }
        final var today = checkedAt.substring(0, 10);
        // Local S02 and S03 with five confirmed seasons checks seasons 2 through 5. Seasons below
        // first are never fetched.
        for (int number = first; number <= confirmedSeasons; number++) {
          if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
          }
          final var local = rowsBySeason.get(number);
          JSONObject remote;
          try {
            remote = source.get("tv/" + tmdbId + "/season/" + number, langQuery);
          } catch (InterruptedException e) {
            throw e;
          } catch (Exception e) {
            errors.put(new JSONObject().put("tmdbId", tmdbId).put("season", number));
            // A failed season fetch is recorded with its number, and an empty remote object means
            // the season has no episodes.
            remote = new JSONObject();
          }
          final var episodes = remote.optJSONArray("episodes") == null ? new JSONArray() : remote.optJSONArray("episodes");
          var termindaten = new JSONArray();
          final var inserted = SeasonInput.schedule(series, remote, number);
          final boolean announcementOnly = inserted.optBoolean("announcementOnly");
          boolean statusNew = !announcementOnly;
          // expectedStart prefers the first scheduled date, then the announced start, then the
          // local startOriginal.
          String expectedStart = inserted.optString("announcedStart");
          if (!announcementOnly && inserted.getJSONArray("termindaten").length() > 0) {
            expectedStart = inserted.getJSONArray("termindaten").optString(0);
          }
          if (expectedStart.isEmpty() && local != null) {
            expectedStart = local.optString("startOriginal");
          }
          // Dates are compared as strings, which orders yyyy-MM-dd correctly. This check and the
          // next are complementary, so an absent season that is not auto-inserted is reported
          // exactly once.
          if (local == null && !expectedStart.isEmpty() && expectedStart.compareTo(today) <= 0
            && !(number > last && wasSeen)) {
            report.put(new JSONObject().put("kind", "missing-season").put("title", title).put("season", number).put("date", expectedStart));
          }
          if (local == null && (expectedStart.isEmpty() || expectedStart.compareTo(today) > 0)
            && !(number > last && wasSeen)) {
            report.put(new JSONObject().put("kind", "announced-season").put("title", title).put("season", number).put("date", expectedStart));
          }
          if (local != null || !(number > last && wasSeen)) {
            /* only seasons that already carry an announcement are updated here */
            for (int i = 0; i < announcements.length(); i++) {
              if (announcements.getJSONObject(i).optInt("season") == number) {
                final var announcementChange = SeasonAnnouncements.update(announcements, number, expectedStart, title, english, today);
                if (announcementChange != null) {
                  report.put(announcementChange);
                }
                break;
              }
            }
          } else {
            // For a season about to be inserted, the announcement is updated but the result is
            // dropped, because the insertion report below covers it.
            SeasonAnnouncements.update(announcements, number, expectedStart, title, english, today);
          }
          for (int i = 0; i < episodes.length(); i++) {
            final var episode = episodes.getJSONObject(i);
            final var date = SeasonAnnouncements.date(episode, "air_date");
            final int episodeNumber = episode.optInt("episode_number", i + 1);
            // Any episode without a full date clears statusNew, so the local schedule is not
            // replaced.
            if (!date.matches("\\d{4}-\\d{2}-\\d{2}")) {
              statusNew = false;
              continue;
            }
            ArchiveCodec.dateShift(date, 0);
            termindaten.put(date);
            final JSONArray originalDates = local == null ? null : local.optJSONArray("datesOriginal");
            // The old date is looked up at index episodeNumber - 1. An empty result reports
            // new-episode and a different one reports changed-episode.
            final String oldDate = originalDates == null ? "" : originalDates.optString(episodeNumber - 1);
            if (local != null && !oldDate.equals(date)) {
              report.put(new JSONObject().put("kind", oldDate.isEmpty() ? "new-episode" : "changed-episode")
                .put("title", title).put("season", number).put("episode", episodeNumber).put("date", date));
            }
          }
          // When every episode is dated and the season is not announcement-only, the schedule's
          // termindaten replace the raw air dates.
          if (statusNew) {
            termindaten = inserted.getJSONArray("termindaten");
          }
          // Fewer remote episodes than the local eps count blocks the date and episode update.
          if (local != null && episodes.length() < local.optInt("eps")) {
            statusNew = false;
          }
          if (local == null && number > last && wasSeen) {
            // Built from a copy of the schedule plus identity fields. The year comes from the
            // group's first row, and season 4 gets label "S04".
            final var payload = new JSONObject(inserted.toString())
              .put("tmdbId", tmdbId).put("titel", title)
              .put("jahr", entry.getValue().get(0).getString("year"))
              .put("staffelNummer", number).put(english ? "titleEN" : "titleDE", title)
              .put("calendarLanguage", english ? "en" : "de");
            patches.put(new JSONObject().put("tmdbId", tmdbId)
              .put("seasonLabel", String.format(Locale.ROOT, "S%02d", number)).put("insertPayload", payload));
            report.put(new JSONObject().put("kind", statusNew ? "added-season" : "announced-season")
              .put("title", title).put("season", number).put("date", expectedStart));
          }
          if (local != null) {
            final var update = new JSONObject().put("tmdbId", tmdbId).put("seasonLabel", local.getString("seasonLabel"));
            if (providerInfo != null) {
              update.put("watchProviders", providerInfo);
            }
            final int manualFlags = local.optInt("manualFlags");
            // Any of manualFlags bits 8, 16 or 32 blocks the date and episode update, but
            // providers are still patched.
            if (statusNew && (manualFlags & (8 | 16 | 32)) == 0) {
              update.put("termindaten", termindaten).put("episoden", episodes.length());
            }
            patches.put(update);
          }
        }
        // Every row whose stored announcements differ as a string gets the shared list. A row
        // without announcements compares as "[]".
        for (final var rawRow : entry.getValue()) {
          if (!announcements.toString().equals(rawRow.optJSONArray("announcements") == null
            ? "[]" : rawRow.getJSONArray("announcements").toString())) {
            patches.put(new JSONObject().put("tmdbId", tmdbId)
              .put("seasonLabel", rawRow.getString("seasonLabel")).put("announcements", announcements));
          }
        }
        if (providerInfo != null) {
          for (final var rawRow : entry.getValue()) {
            // Rows numbered above the confirmed count also get a provider-only patch here.
            if (ArchiveCodec.number(rawRow.getString("seasonLabel").replaceAll("\\D", "")) > confirmedSeasons) {
              patches.put(new JSONObject().put("tmdbId", tmdbId)
                .put("seasonLabel", rawRow.getString("seasonLabel")).put("watchProviders", providerInfo));
            }
          }
        }
      } catch (InterruptedException e) {
        throw e;
      } catch (Exception e) {
        // Patches already added for this series stay in patches, even though the series is also
        // listed as failed.
        errors.put(new JSONObject().put("tmdbId", tmdbId).put("kind", "series"));
      }
    }
    return new JSONObject().put("country", country).put("checkedAt", checkedAt)
      .put("patches", patches).put("report", report).put("providers", providers).put("errors", errors);
  }

  /**
   * Takes an endpoint path and a query string and returns parsed JSON or throws.
   * InterruptedException is passed up by run.
   */
  interface Source {
    JSONObject get(String endpoint, String query) throws Exception;
  }
}
