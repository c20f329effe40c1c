/*
 * Checks that PublicLinks builds TMDB series and Google Calendar links with bounded ids and
 * escaped parameters. It also checks that PosterClient accepts only a single image file segment as
 * a path and caps how many bytes it reads.
 */
package de.brarirel.android.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class LinksAndPosterTest {
  @Test public void seriesLinkLeavesOutSeasonZeroAndChecksBounds() {
    // Season 0 leaves out the season path, and the flag picks en-US when true or de-DE when false.
    assertEquals("https://www.themoviedb.org/tv/1399?language=en-US", PublicLinks.series(1399, 0, true));
    assertEquals("https://www.themoviedb.org/tv/1399/season/999?language=de-DE", PublicLinks.series(1399, 999, false));
    // An id of 0, a negative season and season 1000 are each rejected, so 999 is the highest
    // season allowed.
    for (int[] bad : new int[][] {{0, 1}, {1399, -1}, {1399, 1000}}) {
      try {
        PublicLinks.series(bad[0], bad[1], true);
        fail();
      } catch (IllegalArgumentException expected) {
      }
    }
  }

  @Test public void calendarLinkEscapesItsParameters() {
    // Parameters are form-encoded, so space becomes "+", "@" becomes %40 and "+" becomes %2B. The
    // false flag selects hl=de.
    assertEquals("https://calendar.google.com/calendar/u/0/r?hl=de&cid=a+b%40group&authuser=me%2Bx%40example.com",
      PublicLinks.calendar("a b@group", "me+x@example.com", false));
    // Empty calendar id and account are left out of the link entirely.
    assertEquals("https://calendar.google.com/calendar/u/0/r?hl=en", PublicLinks.calendar("", "", true));
  }

  @Test public void posterPathMustBeOneImageSegmentAndSizeIsBounded() throws Exception {
    assertTrue(PosterClient.validPath("/aB3_-x.webp"));
    // Rejected paths include null, a path without a leading slash, traversal, nested folders, a
    // .gif and a query string.
    for (var path : new String[] {null, "a.jpg", "/../a.jpg", "/a/b.jpg", "/a.gif", "/a.jpg?x=1"}) assertFalse(path, PosterClient.validPath(path));
    try {
      // Loading checks the same path rule and fails with POSTER_PATH_INVALID.
      PosterClient.load("/../secret.png");
      fail();
    } catch (Exception error) {
      assertEquals("POSTER_PATH_INVALID", error.getMessage());
    }
    // Exactly MAX_BYTES is read in full, while one byte more fails with POSTER_TOO_LARGE.
    assertEquals(PosterClient.MAX_BYTES, PosterClient.readBounded(new ByteArrayInputStream(new byte[PosterClient.MAX_BYTES])).length);
    try {
      PosterClient.readBounded(new ByteArrayInputStream(new byte[PosterClient.MAX_BYTES + 1]));
      fail();
    } catch (Exception error) {
      assertEquals("POSTER_TOO_LARGE", error.getMessage());
    }
  }
}
