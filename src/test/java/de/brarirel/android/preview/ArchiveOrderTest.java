/*
 * Checks how ArchiveOrder reduces one archive entry to a status code and an icon, and how it
 * orders a list of entries for display. Each entry is a JSON object with a title, a fixed year, a
 * season label and an array of dates, and each status is judged against a fixed "today" string.
 */
package de.brarirel.android.preview;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ArchiveOrderTest {
  /**
   * The year is always "2024", so every label built from these entries ends in "(2024)".
   */
  private static JSONObject entry(String title, String season, String... dates) throws Exception {
    return new JSONObject().put("title", title).put("year", "2024").put("seasonLabel", season).put("dates", new JSONArray(dates));
  }

  @Test public void statusCodesFollowSeenAnnouncementAndDates() throws Exception {
    final String today = "2024-06-10";
    // A seen mark gives 4 even when dates exist. An announcementOnly flag gives 1 even with a past
    // date.
    assertEquals(4, ArchiveOrder.status(entry("A", "S01", "2024-01-01").put("seen", 1), today));
    assertEquals(1, ArchiveOrder.status(entry("A", "S01", "2024-01-01").put("announcementOnly", true), today));
    // No dates gives 0 and only future dates give 1. A last date equal to today gives 2, and a
    // last date before today gives 3.
    assertEquals(0, ArchiveOrder.status(entry("A", "S01"), today));
    assertEquals(1, ArchiveOrder.status(entry("A", "S01", "2024-06-11"), today));
    assertEquals(2, ArchiveOrder.status(entry("A", "S01", "2024-06-01", "2024-06-10"), today));
    assertEquals(3, ArchiveOrder.status(entry("A", "S01", "2024-06-01", "2024-06-09"), today));
    // Codes 3 and 4 share the check mark, so finished and seen entries look alike in a row.
    assertEquals("○✓◷●✓", ArchiveOrder.icon(0) + ArchiveOrder.icon(3) + ArchiveOrder.icon(1) + ArchiveOrder.icon(2) + ArchiveOrder.icon(4));
  }

  @Test public void newestPutsUndatedFirstThenLaterStartAndSeasonElseLabels() throws Exception {
    final var entries = new JSONArray().put(entry("beta", "S01", "2024-01-01")).put(entry("Alpha", "S01", "2024-03-01"))
      .put(entry("Alpha", "S02", "2024-03-01")).put(entry("Zeta", "S01")).put(entry("Äpfel", "S01", "2023-01-01"));
    final var newest = new ArrayList<String>();
    for (var item : ArchiveOrder.sorted(entries, true, false)) newest.add(ArchiveOrder.label(item, false));
    // With the newest flag, the undated Zeta comes first and later start dates come next. Alpha
    // S02 and S01 share a start, so the higher season goes first, and Äpfel from 2023 goes last.
    assertEquals("[Zeta (2024) [S01], Alpha (2024) [S02], Alpha (2024) [S01], beta (2024) [S01], Äpfel (2024) [S01]]", newest.toString());
    final var titles = new ArrayList<String>();
    for (var item : ArchiveOrder.sorted(entries, false, false)) titles.add(ArchiveOrder.label(item, false));
    // Without the flag, titles sort ignoring case with Ä placed among the A's, so Äpfel sits
    // between Alpha and beta, and seasons ascend within a title.
    assertEquals("[Alpha (2024) [S01], Alpha (2024) [S02], Äpfel (2024) [S01], beta (2024) [S01], Zeta (2024) [S01]]", titles.toString());
  }
}
