/*
 * Builds public links to TMDB series or season pages and to Google Calendar in German or English.
 */
package de.brarirel.android.preview;

import java.net.URLEncoder;

final class PublicLinks {
  /**
   * Uses form encoding, where a space becomes "+". The checked encoding exception is rethrown
   * unchecked.
   */
  static String esc(String value) {
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (Exception error) {
      throw new IllegalArgumentException(error);
    }
  }

  /**
   * Season 0 links the series page, while (1399, 2, true) gives
   * ".../tv/1399/season/2?language=en-US".
   */
  static String series(int tmdbId, int season, boolean english) {
    if (tmdbId <= 0 || season < 0 || season > 999) {
      throw new IllegalArgumentException("Invalid series or season");
    }
    return new StringBuilder("https://www.themoviedb.org/tv/").append(tmdbId)
      .append(season > 0 ? "/season/" + season : "")
      .append("?language=").append(english ? "en-US" : "de-DE").toString();
  }

  /**
   * An empty calendar or account leaves its parameter out.
   */
  static String calendar(String calendar, String account, boolean english) {
    return new StringBuilder("https://calendar.google.com/calendar/u/0/r?hl=")
      .append(english ? "en" : "de")
      .append(calendar.isEmpty() ? "" : "&cid=" + esc(calendar))
      .append(account.isEmpty() ? "" : "&authuser=" + esc(account)).toString();
  }
}
