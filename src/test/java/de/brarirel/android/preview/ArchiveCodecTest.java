/*
 * Unit tests for ArchiveCodec on records built by the Phone stub for owner-1. They cover how short
 * dates are completed to full dates, validation of owner, content hash, file names and calendar
 * mode, and each edit command (insert, delete, seen, notes). They also cover maintenance updates:
 * inserted dates are kept, an announcement-only season is filled, a bad date is rolled back and
 * stored as an error on its update, and inserts are applied only after the updates of existing
 * lines. refused requires the exact error code as the exception message, and entry looks up a
 * season by its label.
 */
package de.brarirel.android.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stubs.Phone;

public class ArchiveCodecTest {
  private static JSONObject record(String... files) throws Exception {
    return new JSONObject(Phone.archive("owner-1", files));
  }

  /**
   * Returns null when no entry has that season label.
   */
  private static JSONObject entry(JSONObject record, String season) throws Exception {
    final var entries = ArchiveCodec.entries(record);
    for (int index = 0; index < entries.length(); index++) {
      if (entries.getJSONObject(index).getString("seasonLabel").equals(season)) return entries.getJSONObject(index);
    }
    return null;
  }

  private static void refused(String code, ThrowingRunnable action) {
    try {
      action.run();
      // fail throws an AssertionError, which is not an Exception, so a missing refusal is not
      // caught below.
      fail("expected " + code);
    } catch (Exception error) {
      assertEquals(code, error.getMessage());
    }
  }

  interface ThrowingRunnable { void run() throws Exception; }

  private static JSONObject insert(int season, String... dates) throws Exception {
    // The episode count always equals the number of dates given, so insert(3) with no dates has
    // zero episodes.
    return new JSONObject().put("tmdbId", 5).put("titel", "Show").put("jahr", "2024").put("staffelNummer", season)
      .put("episoden", dates.length).put("termindaten", new JSONArray(dates)).put("announcementOnly", false);
  }

  @Test public void datesRollShortDatesIntoTheNextYearAndRefuseInvalidOnes() throws Exception {
    // Each short date takes the year that keeps the dates in order after the reference: 20.12.
    // after 2024-11-01 is 2024-12-20, and 3.1. then rolls into 2025.
    assertEquals("[\"2024-12-20\",\"2025-01-03\"]", ArchiveCodec.dates("20.12., 3.1.", "2024-11-01").toString());
    assertEquals("[\"2023-12-30\",\"2024-01-05\",\"2024-01-12\"]",
      ArchiveCodec.dates("30.12.2023, 5.1., 12.1.", "2020-01-01").toString());
    // 1.2. would come before 2024-03-01, so it moves to 2025-02-01.
    assertEquals("[\"2024-03-01\",\"2025-02-01\"]", ArchiveCodec.dates("2024-03-01, 1.2.", "2024-01-01").toString());
    refused("COPY_INVALID_DATE", () -> ArchiveCodec.dates("next week", "2024-01-01"));
    try {
      // An impossible day such as 31 February fails with a ParseException, not with the
      // COPY_INVALID_DATE message.
      ArchiveCodec.dates("31.2.", "2024-01-01");
      fail();
    } catch (ParseException expected) {
    }
  }

  @Test public void validateChecksHashNameOwnerAndCalendar() throws Exception {
    final var good = record("Show (2024).txt", "S01; tmdb=5\n");
    assertEquals(good, ArchiveCodec.validate(good, "owner-1"));
    // The same record is refused for another owner.
    refused("COPY_INVALID", () -> ArchiveCodec.validate(good, "owner-2"));
    final var hash = new JSONObject(good.toString());
    // Changing a file's content without updating its hash makes the record invalid.
    hash.getJSONArray("files").getJSONObject(0).put("content", "S01; tmdb=6\n");
    refused("COPY_INVALID", () -> ArchiveCodec.validate(hash, "owner-1"));
    // Each of these names is refused: a path, a log-style name, a reserved device name, a hidden
    // file and a non-.txt extension.
    for (var name : new String[] {"a/b.txt", "!!brarirel_log_1.txt", "con.txt", ".hidden.txt", "notes.md"}) {
      refused("COPY_INVALID", () -> ArchiveCodec.validate(record(name, "S01\n"), "owner-1"));
    }
    final var calendar = new JSONObject(good.toString());
    calendar.getJSONObject("calendar").put("mode", "outlook");
    refused("COPY_INVALID", () -> ArchiveCodec.validate(calendar, "owner-1"));
  }

  @Test public void insertKeepsManualAndDatedEntriesAndFillsTheSeriesFile() throws Exception {
    // With manual flag 8, 16 or 32 on the existing season, inserting the same season leaves the
    // record unchanged.
    for (var flags : new String[] {"8", "16", "32"}) {
      final var manual = record("Show (2024).txt", "S01; tmdb=5; eps=1; manualFlags=" + flags + "; dates=2024-01-01\n");
      assertEquals(manual.toString(), ArchiveCodec.edit(manual, "insert", insert(1, "2024-02-01")).toString());
    }
    final var dated = record("Show (2024).txt", "S01; tmdb=5; eps=2; dates=2024-01-01,2024-01-08\n");
    // A season that already has dates is kept as well, both against new dates and against an
    // announcement-only insert.
    assertEquals(dated.toString(), ArchiveCodec.edit(dated, "insert", insert(1, "2024-02-01")).toString());
    assertEquals(dated.toString(), ArchiveCodec.edit(dated, "insert", insert(1).put("announcementOnly", true)
      .put("announcedStart", "2024-06-01")).toString());
    final var next = ArchiveCodec.edit(dated, "insert", insert(2, "2025-01-01", "2025-01-08"));
    // A new season of the same series goes into the existing file, so there is still only one
    // file.
    assertEquals(1, next.getJSONArray("files").length());
    assertEquals("[\"2025-01-01\",\"2025-01-08\"]", entry(next, "S02").getJSONArray("dates").toString());
  }

  @Test public void deleteRemovesTheWholeSeriesAndAnUnknownSeasonFails() throws Exception {
    final var archive = record("Show (2024).txt", "S01; tmdb=5\nS02; tmdb=5\n", "Other (2024).txt", "S01; tmdb=6\n");
    final var deleted = ArchiveCodec.edit(archive, "delete", new JSONObject().put("tmdbId", 5).put("seasonLabel", "S01"));
    // Deleting one season removes the whole series file, and only the other series (tmdb 6)
    // remains.
    assertEquals(1, deleted.getJSONArray("files").length());
    assertEquals(6, ArchiveCodec.entries(deleted).getJSONObject(0).getInt("tmdbId"));
    refused("COPY_ENTRY_MISSING", () -> ArchiveCodec.edit(archive, "seen",
      new JSONObject().put("tmdbId", 5).put("seasonLabel", "S09").put("seen", true)));
  }

  @Test public void noteSetsGermanDatesFromTheLastOffsetOrTermineAndClearsThem() throws Exception {
    final var archive = record("Show (2024).txt", "S01; tmdb=5; eps=2; startOriginal=2024-03-01; dates=2024-03-01,2024-03-08\n");
    final var note = new JSONObject().put("tmdbId", 5).put("seasonLabel", "S01");
    // Of two offset lines the last one counts: +7 moves 2024-03-01 to 2024-03-08 and 2024-03-08 to
    // 2024-03-15.
    var edited = ArchiveCodec.edit(archive, "notes", note.put("note", "Offset DE: +1\nOffset DE: +7"));
    assertEquals("[\"2024-03-08\",\"2024-03-15\"]", entry(edited, "S01").getJSONArray("dates").toString());
    // The note sets flags 128, 16 and 8, which together are 152.
    assertEquals(128 | 16 | 8, entry(edited, "S01").getInt("manualFlags"));
    // An explicit Termine line sets datesDE directly from the short dates, here April 2 and 9 of
    // 2024.
    edited = ArchiveCodec.edit(archive, "notes", note.put("note", "Offset DE: +7\nTermine: 2.4., 9.4."));
    assertEquals("[\"2024-04-02\",\"2024-04-09\"]", entry(edited, "S01").getJSONArray("datesDE").toString());
    // A later note without an offset or Termine empties datesDE and keeps the note text.
    edited = ArchiveCodec.edit(ArchiveCodec.edit(archive, "notes", note.put("note", "Offset DE: +7")), "notes", note.put("note", "seen it"));
    assertEquals(0, entry(edited, "S01").getJSONArray("datesDE").length());
    assertEquals("seen it", entry(edited, "S01").getString("note"));
  }

  @Test public void maintenanceKeepsInsertedDatesButFillsAnInsertedAnnouncement() throws Exception {
    var archive = ArchiveCodec.edit(record("Show (2024).txt", "S01; tmdb=5; eps=1; dates=2024-03-01\n"), "insert", insert(2, "2025-01-01"));
    archive = ArchiveCodec.edit(archive, "insert", insert(3).put("announcementOnly", true).put("announcedStart", "2025-06-01"));
    final var dates = new JSONArray().put("2025-07-01");
    final var result = ArchiveCodec.maintenance(archive, new JSONArray()
      .put(new JSONObject().put("tmdbId", 5).put("seasonLabel", "S02").put("termindaten", dates).put("episoden", 1))
      .put(new JSONObject().put("tmdbId", 5).put("seasonLabel", "S03").put("termindaten", dates).put("episoden", 1)));
    // S02 was inserted with a date, so maintenance keeps 2025-01-01; the announcement-only S03
    // takes the new date.
    assertEquals("[\"2025-01-01\"]", entry(result, "S02").getJSONArray("dates").toString());
    assertEquals("[\"2025-07-01\"]", entry(result, "S03").getJSONArray("dates").toString());
  }

  @Test public void maintenanceRollsBackBadDatesAndInsertsAfterTheLineUpdates() throws Exception {
    final var archive = record("Show (2024).txt", "S01; tmdb=5; eps=1; dates=2024-03-01\n");
    final var bad = new JSONObject().put("tmdbId", 5).put("seasonLabel", "S01").put("titleEN", "Shown")
      .put("termindaten", new JSONArray().put("2024-02-30")).put("episoden", 1);
    final var early = new JSONObject().put("tmdbId", 5).put("seasonLabel", "S02").put("titleEN", "Too early");
    final var updates = new JSONArray().put(new JSONObject().put("tmdbId", 5).put("seasonLabel", "S02")
      .put("insertPayload", insert(2, "2025-01-01"))).put(bad).put(early);
    final var result = ArchiveCodec.maintenance(archive, updates);
    // The update with the impossible date 2024-02-30 gets applyError and the file name of the
    // entry written into the update object itself.
    assertEquals("COPY_INVALID_DATE", bad.getString("applyError"));
    assertEquals("Show (2024).txt", bad.getString("fileName"));
    // The title from the same update is still applied, while the dates stay as they were.
    assertEquals("Shown", entry(result, "S01").getString("titleEN"));
    assertEquals("[\"2024-03-01\"]", entry(result, "S01").getJSONArray("dates").toString());
    // The S02 update that comes after the insert in the list does not set its title, because line
    // updates are applied before inserts and S02 does not exist yet at that point.
    assertFalse(entry(result, "S02").getString("titleEN").equals("Too early"));
    assertTrue(entry(result, "S02").getJSONArray("dates").length() == 1);
  }
}
