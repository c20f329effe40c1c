/*
 * Robolectric tests that launch the app screen through the Screen helper, against stub Google and
 * TMDB servers routed through Network. Setup registers two TMDB series with dates relative to
 * today and stores an archive on the stub Drive. Alpha S01 lies in the past, Alpha S02 in the
 * future, and Beta S01 spans today, then an account is signed in. Tests tap and type by visible
 * label and read back the rows, the status line, started intents or the stub calendar.
 */
package de.brarirel.android.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.GoogleServer;
import stubs.Network;
import stubs.Phone;
import stubs.Screen;
import stubs.TmdbServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String TOKEN = "token-main";
  private GoogleServer google;
  private TmdbServer tmdb;
  private String alpha;
  private String beta;

  /**
   * Dates are offsets from today, so the expected statuses hold whenever the tests run.
   */
  private static String day(int offset) {
    return LocalDate.now().plusDays(offset).toString();
  }

  @Before public void start() throws Exception {
    google = new GoogleServer();
    tmdb = new TmdbServer();
    Network.route(google, tmdb);
    tmdb.add(501, "Alpha", "en", new String[] {day(-30), day(-30), day(-23)}, new String[] {day(10), day(10), day(17)});
    tmdb.add(502, "Beta", "en", new String[] {day(-3), day(-3), day(4)});
    google.user(TOKEN, "owner-main", "me@example.com");
    // Display titles carry the year of each series' first date, matching the archive file names.
    alpha = "Alpha (" + day(-30).substring(0, 4) + ")";
    beta = "Beta (" + day(-3).substring(0, 4) + ")";
    google.put(TOKEN, SessionArchiveClient.NAME, Phone.archive("owner-main",
      alpha + ".txt", "S01; tmdb=501; eps=2; dates=" + day(-30) + "," + day(-23) + "\nS02; tmdb=501; eps=2; dates=" + day(10) + "," + day(17) + "\n",
      beta + ".txt", "S01; tmdb=502; eps=2; dates=" + day(-3) + "," + day(4) + "\n"));
    Screen.account("me@example.com", TOKEN);
  }

  @After public void stop() {
    google.close();
    tmdb.close();
  }

  private static Screen launch() throws Exception {
    // Waits until a season row is on screen, so the archive has loaded before a test acts.
    return Screen.launch().showing("[S01]");
  }

  /**
   * Rows are the clickable text views that are neither buttons nor edit fields.
   */
  private static List<String> rows(Screen screen) {
    final var rows = new ArrayList<String>();
    for (var view : screen.views(TextView.class)) {
      if (view.hasOnClickListeners() && !(view instanceof Button) && !(view instanceof EditText)) rows.add(view.getText().toString());
    }
    return rows;
  }

  /**
   * The status line is the first text view on the screen.
   */
  private static String status(Screen screen) {
    return screen.views(TextView.class).get(0).getText().toString();
  }

  @Test public void startLoadsTheArchiveFromDrive() throws Exception {
    final var screen = launch();
    assertEquals("saved", status(screen));
    // Three seasons in the archive give three rows.
    assertEquals(3, rows(screen).size());
  }

  @Test public void rowsShowStatusAndSortSwitchesOrder() throws Exception {
    final var screen = launch();
    // The default order puts the future Alpha S02 (◷) first, then the running Beta (●), then the
    // finished Alpha S01 (✓). Sort switches to title order.
    assertEquals(List.of("◷ " + alpha + " [S02]", "● " + beta + " [S01]", "✓ " + alpha + " [S01]"), rows(screen));
    screen.tap("Sort");
    assertEquals(List.of("✓ " + alpha + " [S01]", "◷ " + alpha + " [S02]", "● " + beta + " [S01]"), rows(screen));
  }

  @Test public void addTakesTheSeasonFromTmdbAndRefusesNonNumbers() throws Exception {
    tmdb.add(503, "Gamma", "en", new String[] {day(5), day(5), day(12)});
    // Add with only a season filled shows the number hint. With TMDB id 503 it adds Gamma S01, and
    // status turns "pending" because the change is not saved yet.
    final var screen = launch().type("Season", "1").tap("Add");
    assertTrue(screen.text().contains("Enter the TMDB id and the season as numbers."));
    screen.type("TMDB-ID", "503").tap("Add").showing("Gamma");
    assertTrue(rows(screen).contains("◷ Gamma (" + day(5).substring(0, 4) + ") [S01]"));
    assertEquals("pending", status(screen));
  }

  @Test public void seenMarksTheSelectedSeason() throws Exception {
    // Seen toggles, so the row goes from ● to ✓ and a second tap brings back ●.
    final var screen = launch().tap(beta).tap("Seen");
    assertTrue(rows(screen).contains("✓ " + beta + " [S01]"));
    screen.tap("Seen");
    assertTrue(rows(screen).contains("● " + beta + " [S01]"));
  }

  @Test public void noteWithAnOffsetMovesTheGermanDates() throws Exception {
    // The offset +7 moves Alpha S02 from day 10 and 17 to day 17 and 24 in the calendar written on
    // exit.
    final var screen = launch().tap(alpha + " [S02]").type("Note", "Offset DE: +7").tap("Save note");
    screen.tap("Exit").until(screen.activity::isFinishing);
    final String calendar = google.describe(TOKEN);
    assertTrue(calendar, calendar.contains(day(17) + " " + alpha + " S02E01"));
    assertTrue(calendar, calendar.contains(day(24) + " " + alpha + " S02E02"));
  }

  @Test public void deleteRemovesEverySeasonOfTheSeries() throws Exception {
    // Deleting one Alpha season removes both, leaving only Beta.
    final var screen = launch().tap(alpha + " [S01]").tap("Delete");
    assertEquals(List.of("● " + beta + " [S01]"), rows(screen));
  }

  @Test public void checkAppliesTmdbAndShowsTheReport() throws Exception {
    // The updated stubs give Alpha a third season at day 90 and move Beta's second episode from
    // day 4 to day 5. Check reports both, and status becomes "pending".
    tmdb.add(501, "Alpha", "en", new String[] {day(-30), day(-30), day(-23)}, new String[] {day(10), day(10), day(17)},
      new String[] {day(90)});
    tmdb.add(502, "Beta", "en", new String[] {day(-3), day(-3), day(5)});
    final var screen = launch().tap("Check").showing("Errors: ");
    final String text = screen.text();
    assertTrue(text, text.contains("Announced season: Alpha S03 " + day(90)));
    assertTrue(text, text.contains("Changed episode: Beta S01E02 " + day(5)));
    assertTrue(text, text.contains("Errors: 0"));
    assertEquals("pending", status(screen));
  }

  /**
   * Under German resources Check fails with PROVIDER_COUNTRY_INVALID, shows only that error, and
   * leaves the status at "saved".
   */
  @Config(qualifiers = "de")
  @Test public void checkWithoutACountryOnlyShowsTheError() throws Exception {
    final var screen = launch().tap("Prüfen").showing("Fehler: PROVIDER_COUNTRY_INVALID");
    assertEquals("saved", status(screen));
  }

  @Test public void backSavesAndCloses() throws Exception {
    final var screen = launch().tap(beta).tap("Seen");
    screen.activity.onBackPressed();
    screen.until(screen.activity::isFinishing);
    // Loading the session back from the stub Drive shows that back saved the seen mark before
    // closing.
    assertTrue(new SessionArchiveClient(TOKEN).loadSession("owner-main").toString().contains("seen=1"));
  }

  @Test public void exitStaysWithAWarningWhenTheCalendarFails() throws Exception {
    // Every calendar endpoint answers 503, so exit keeps the screen open with a warning and a
    // status starting with GOOGLE_HTTP_503.
    google.fail("/calendar/v3/", 503);
    final var screen = launch().tap(beta).type("Note", "Offset DE: +1").tap("Save note").tap("Exit")
      .showing("Only the Calendar update is incomplete");
    assertTrue(status(screen).startsWith("GOOGLE_HTTP_503"));
    assertFalse(screen.activity.isFinishing());
  }

  @Test public void statusLineShowsProgressWhileSaving() throws Exception {
    final var screen = launch().tap(alpha + " [S02]").type("Note", "Offset DE: +2").tap("Save note").tap("Exit");
    // While exit is saving, the status shows progress. A tap on Seen then gets SESSION_BUSY, and
    // the screen still finishes afterwards.
    screen.until(() -> status(screen).startsWith("syncing · Updating Calendar · "));
    screen.tap("Seen").showing("Error: SESSION_BUSY");
    screen.until(screen.activity::isFinishing);
  }

  @Test public void offlineStartShowsTheLastConfirmedCopyAndEditsIt() throws Exception {
    // The first launch stores a confirmed copy, so the offline launch shows COPY_CONNECT and still
    // lets Beta be marked seen locally.
    launch();
    Network.online(false);
    final var screen = launch();
    assertEquals("COPY_CONNECT\nGoogle unavailable; working locally with the last confirmed archive.", status(screen));
    screen.tap(beta).tap("Seen");
    assertTrue(rows(screen).contains("✓ " + beta + " [S01]"));
  }

  @Test public void logShowsTheSessionLog() throws Exception {
    final var screen = launch().tap("Log");
    assertTrue(screen.text().contains("\"event\":\"SESSION_LOADED\""));
  }

  @Test public void linksOpenTheSeriesAndTheCalendar() throws Exception {
    // TMDB opens a view intent for series 502 season 1. Calendar opens a link carrying the escaped
    // account but no calendar id.
    final var screen = launch().tap(beta).tap("TMDB");
    final var shadow = shadowOf(screen.activity);
    Intent intent = shadow.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("https://www.themoviedb.org/tv/502/season/1?language=en-US", intent.getDataString());
    screen.tap("Calendar");
    assertEquals("https://calendar.google.com/calendar/u/0/r?hl=en&authuser=me%40example.com",
      shadow.getNextStartedActivity().getDataString());
  }

  @Test public void posterShowsTheImageAndRefusesABadPath() throws Exception {
    final var image = new ByteArrayOutputStream();
    // A 20x30 PNG is registered for Beta's poster. Alpha's poster path "/../p501.png" is refused
    // with POSTER_PATH_INVALID and no image appears.
    Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, image);
    tmdb.image("/p502.png", image.toByteArray());
    tmdb.show(new JSONObject().put("id", 501).put("name", "Alpha").put("poster_path", "/../p501.png"));
    final var screen = launch().tap(alpha + " [S01]").tap("Poster").showing("Error: POSTER_PATH_INVALID");
    assertFalse(screen.text().contains("(image"));
    screen.tap(beta).tap("Poster").showing("(image 20x30)");
  }
}
