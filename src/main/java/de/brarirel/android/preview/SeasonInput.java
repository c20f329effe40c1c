/*
 * Builds a season's episode plan. The total is the larger of the listed episodes and the show's
 * season summary count, and the announced start comes from the season, the summary or episode 1,
 * in that order. A full date list is returned only when each episode 1..total appears once with a
 * valid date; otherwise an announcement-only plan carries just the start.
 */
package de.brarirel.android.preview;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class SeasonInput {
  static final String RULES = "season-plan-1";
  static JSONObject schedule(JSONObject show, JSONObject season, int number) throws Exception {
    JSONArray episodes = season.optJSONArray("episodes");
    JSONArray dates = new JSONArray();
    if (episodes == null) episodes = new JSONArray();
    int total = episodes.length(); String first = SeasonAnnouncements.date(season, "air_date");
    JSONArray seasons = show.optJSONArray("seasons");
    for (int i = 0; seasons != null && i < seasons.length(); i += 1) {
      JSONObject item = seasons.getJSONObject(i);
      if (item.optInt("season_number") != number) continue;
      total = Math.max(total, item.optInt("episode_count"));
      if (first.isEmpty()) first = SeasonAnnouncements.date(item, "air_date");
    }
    // For example, three episodes numbered 1 to 3, all dated, give termindaten in episode order; a
    // single-episode season, a gap, a duplicate number or a missing date switches to
    // announcement-only.
    Map<Integer, String> map = new TreeMap<>(); boolean exact = total > 1 && episodes.length() == total;
    for (int i = 0; i < episodes.length(); i += 1) {
      JSONObject episode = episodes.getJSONObject(i); int index = episode.optInt("episode_number");
      String date = SeasonAnnouncements.date(episode, "air_date");
      if (index == 1 && first.isEmpty()) first = date;
      if (index < 1 || map.containsKey(index) || date.isEmpty()) exact = false;
      else { try { ArchiveCodec.dateShift(date, 0); } catch (Exception error) { exact = false; }
        map.put(index, date); }
    }
    for (int i = 1; i <= total; i += 1) {
      if (!map.containsKey(i)) exact = false; else dates.put(map.get(i));
    }
    if (exact) return new JSONObject().put("rules", RULES).put("episoden", total)
      .put("termindaten", dates).put("announcementOnly", false);
    try { if (!first.isEmpty()) ArchiveCodec.dateShift(first, 0); } catch (Exception error) { first = ""; }
    return new JSONObject().put("rules", RULES).put("episoden", total)
      .put("termindaten", new JSONArray()).put("announcementOnly", true).put("announcedStart", first);
  }
}
