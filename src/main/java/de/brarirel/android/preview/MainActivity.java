/*
 * Builds one scrolling screen in code and then, on a single worker thread, signs in with the first
 * Google account on the device, opens an AndroidArchiveSession and lists the session snapshot's
 * entries as clickable rows. TMDB lookups, maintenance checks and poster downloads run on the
 * worker; their results go back through runOnUiThread, where session edits and view updates
 * happen. The session calls render on the UI thread whenever its state changes. selected holds the
 * clicked entry and is matched again by tmdbId and seasonLabel on every render. Exit and Back wait
 * for session.finish before closing the activity.
 */
package de.brarirel.android.preview;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The start: signs in with the device's Google account, opens the archive session and shows its
 * entries on one screen built in code. Network work runs on one worker thread.
 */
public class MainActivity extends Activity {
  /**
   * The "oauth2:" prefix marks an AccountManager token type that lists space-separated scopes: the
   * Drive app-data folder, Calendar, openid and email.
   */
  public static final String SCOPE = "oauth2:https://www.googleapis.com/auth/drive.appdata"
    + " https://www.googleapis.com/auth/calendar openid email";
  /**
   * One thread, so sign-in, TMDB reads, checks and poster loads run one at a time, in the order
   * they were submitted.
   */
  private final ExecutorService work = Executors.newSingleThreadExecutor();
  private final Maintenance.Source source = new TmdbSource();
  /**
   * Any device language other than German gets the English texts and TMDB's en-US data.
   */
  private final boolean english = !Locale.getDefault().getLanguage().equals("de");
  private final String language = "language=" + (english ? "en-US" : "de-DE");
  /**
   * Volatile because start and open write these fields on the worker while the UI thread reads
   * them.
   */
  private volatile AndroidArchiveSession session;
  private volatile String account = "";
  /**
   * Only read and written on the UI thread.
   */
  private JSONObject selected;
  private boolean newest = true;
  private TextView status, output, detail;
  private EditText tmdbId, season, note;
  private ImageView poster;
  private LinearLayout rows;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    final var screen = new LinearLayout(this);
    screen.setOrientation(LinearLayout.VERTICAL);
    status = text(screen);
    tmdbId = field(screen, "TMDB-ID", InputType.TYPE_CLASS_NUMBER);
    season = field(screen, english ? "Season" : "Staffel", InputType.TYPE_CLASS_NUMBER);
    button(line(screen), english ? "Add" : "Hinzufügen", view -> add());
    final var actions = line(screen);
    button(actions, english ? "Check" : "Prüfen", view -> check());
    button(actions, english ? "Sort" : "Sortierung", view -> { newest = !newest; render(); });
    button(actions, english ? "Calendar" : "Kalender",
      view -> open(PublicLinks.calendar(session == null ? "" : session.calendarId(), account, english)));
    button(actions, english ? "Log" : "Protokoll", view -> log());
    button(actions, english ? "Exit" : "Beenden", view -> exit());
    detail = text(screen);
    note = field(screen, english ? "Note" : "Notiz", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    final var edits = line(screen);
    button(edits, english ? "Seen" : "Gesehen", view -> seen());
    button(edits, english ? "Save note" : "Notiz speichern", view -> change("notes", "note", note.getText().toString()));
    button(edits, english ? "Delete" : "Löschen", view -> change("delete", null, null));
    final var links = line(screen);
    button(links, "TMDB", view -> tmdb());
    button(links, "Poster", view -> poster());
    poster = new ImageView(this);
    screen.addView(poster);
    output = text(screen);
    rows = new LinearLayout(this);
    rows.setOrientation(LinearLayout.VERTICAL);
    screen.addView(rows);
    final var scroll = new ScrollView(this);
    scroll.addView(screen);
    setContentView(scroll);
    // No session exists yet, so the status line shows the connecting text.
    render();
    // Sign-in runs on the worker because blockingGetAuthToken blocks.
    work.execute(this::start);
  }

  private TextView text(LinearLayout parent) {
    final var view = new TextView(this);
    parent.addView(view);
    return view;
  }

  private EditText field(LinearLayout parent, String hint, int type) {
    final var view = new EditText(this);
    view.setHint(hint);
    view.setInputType(type);
    parent.addView(view);
    return view;
  }

  private LinearLayout line(LinearLayout parent) {
    final var line = new LinearLayout(this);
    parent.addView(line);
    return line;
  }

  private void button(LinearLayout line, String label, View.OnClickListener listener) {
    final var button = new Button(this);
    button.setText(label);
    button.setAllCaps(false);
    button.setOnClickListener(listener);
    // A width of 0 with weight 1 makes the buttons of one line share its width equally.
    line.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
  }

  /**
   * Runs on the worker. Without a token or an owner the owner kept from the last successful start
   * opens the last confirmed copy offline.
   */
  private void start() {
    final long started = System.nanoTime();
    final Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
    final SharedPreferences owners = getSharedPreferences("owners", MODE_PRIVATE);
    String token = null;
    try {
      if (accounts.length == 0) throw new Exception("COPY_CONNECT");
      // Only the first Google account is used, and its name is stored before the token is
      // requested, so the fallback below can look up that account's owner.
      account = accounts[0].name;
      token = AccountManager.get(this).blockingGetAuthToken(accounts[0], SCOPE, true);
      // A null or empty token is treated the same as having no account.
      if (token == null || token.isEmpty()) throw new Exception("COPY_CONNECT");
      final String owner = new ArchiveCopyClient(token).owner();
      // The owner is kept per account name so that a later start without a connection can open the
      // same owner's copy.
      owners.edit().putString("owner:" + account, owner).apply();
      open(owner, token).authorizationTime(started, true);
      session.schedule(0);
    } catch (Exception failure) {
      // With no account, account is still "", and the key "owner:" is never written, so this
      // branch shows the error and stops.
      final String owner = owners.getString("owner:" + account, "");
      if (owner.isEmpty()) {
        show((english ? "No Google connection: " : "Keine Google-Verbindung: ") + failure.getMessage());
        return;
      }
      try {
        // token may be null here if the failure happened before a token was obtained.
        open(owner, token).authorizationTime(started, false);
        session.recordFailure(failure);
        session.useOfflineCache();
      } catch (Exception error) {
        show(error.getMessage());
      }
    }
    runOnUiThread(this::render);
  }

  private AndroidArchiveSession open(String owner, String token) throws Exception {
    // Each call replaces the session; the callback re-renders on the UI thread so the session can
    // trigger updates from any thread.
    session = new AndroidArchiveSession(this, owner, token, () -> runOnUiThread(this::render));
    return session;
  }

  private void show(String text) {
    runOnUiThread(() -> output.setText(text));
  }

  private void fail(Exception error) {
    show((english ? "Error: " : "Fehler: ") + error.getMessage());
  }

  private void render() {
    if (session == null) {
      status.setText(english ? "Connecting to Google" : "Google-Verbindung herstellen");
      return;
    }
    // The status line is the session status, then " · " and the progress text if there is any,
    // then the session message on a new line.
    final var line = new StringBuilder(session.status());
    final String progress = session.progress(english);
    if (!progress.isEmpty()) line.append(" · ").append(progress);
    if (!session.message().isEmpty()) line.append('\n').append(session.message());
    status.setText(line);
    rows.removeAllViews();
    // Locale.ROOT keeps ASCII digits, so the date compares with the archive's yyyy-MM-dd strings.
    final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
    JSONObject current = null;
    try {
      for (final var entry : ArchiveOrder.sorted(session.snapshot().getJSONArray("entries"), newest, english)) {
        final var row = new TextView(this);
        row.setText(ArchiveOrder.icon(ArchiveOrder.status(entry, today)) + " " + ArchiveOrder.label(entry, english));
        row.setPadding(0, 16, 0, 16);
        row.setOnClickListener(view -> select(entry));
        rows.addView(row);
        // The match uses tmdbId and seasonLabel rather than the object itself, because each render
        // reads the entries from a fresh snapshot.
        if (selected != null && entry.optInt("tmdbId") == selected.optInt("tmdbId")
          && entry.optString("seasonLabel").equals(selected.optString("seasonLabel"))) current = entry;
      }
    } catch (Exception error) {
      // An error ends the loop with only the rows added so far, and the selection is dropped
      // unless it was already matched.
      output.setText(error.getMessage());
    }
    // The selection follows its entry through edits and is dropped once the entry is gone.
    selected = current;
    detail.setText(selected == null ? "" : ArchiveOrder.label(selected, english));
  }

  private void select(JSONObject entry) {
    selected = entry;
    // The note field is filled from the entry; "Save note" later sends whatever text the field
    // holds.
    note.setText(entry.optString("note"));
    render();
  }

  private void add() {
    final String id = tmdbId.getText().toString().trim();
    final String number = season.getText().toString().trim();
    // At most nine digits keeps Integer.parseInt below its limit (999999999 is less than
    // 2147483647); the season takes one to three digits, for example "2" or "012".
    if (!id.matches("\\d{1,9}") || !number.matches("\\d{1,3}")) {
      output.setText(english ? "Enter the TMDB id and the season as numbers." : "TMDB-ID und Staffel als Zahlen eingeben.");
      return;
    }
    work.execute(() -> {
      try {
        // Two TMDB reads: the series, with its translations and alternative titles, and then the
        // season's own data.
        final var show = source.get("tv/" + id, language + "&append_to_response=translations,alternative_titles");
        final var remote = source.get("tv/" + id + "/season/" + number, language);
        final var payload = SeasonInput.schedule(show, remote, Integer.parseInt(number));
        final String title = TmdbTitle.resolve(show, english);
        final String first = SeasonAnnouncements.date(show, "first_air_date");
        payload.put("tmdbId", Integer.parseInt(id)).put("titel", title)
          .put("jahr", first.isEmpty() ? String.valueOf(Calendar.getInstance().get(Calendar.YEAR)) : first.substring(0, 4))
          .put("staffelNummer", Integer.parseInt(number)).put(english ? "titleEN" : "titleDE", title)
          .put("calendarLanguage", english ? "en" : "de");
        // The edit is applied on the UI thread, the same thread as the other session edits.
        runOnUiThread(() -> {
          try {
            session.edit("insert", payload);
            // Shows the title and the season with two digits, for example season 3 as "Title S03".
            output.setText(title + String.format(Locale.ROOT, " S%02d", Integer.parseInt(number)));
          } catch (Exception error) {
            fail(error);
          }
        });
      } catch (Exception error) {
        fail(error);
      }
    });
  }

  private JSONObject chosen() throws Exception {
    if (selected == null) throw new Exception(english ? "No season selected" : "Keine Staffel gewählt");
    return selected;
  }

  private void seen() {
    // Toggles the flag: an entry with seen 1 is sent false, any other value is sent true.
    change("seen", "seen", selected == null || selected.optInt("seen") != 1);
  }

  /**
   * Edits the selected season; a missing selection or a refused edit only shows a message.
   */
  private void change(String command, String key, Object value) {
    try {
      // chosen() throws "No season selected" before selected is used, so an empty selection ends
      // up in fail.
      final var attributes = new JSONObject().put("tmdbId", chosen().getInt("tmdbId"))
        .put("seasonLabel", selected.getString("seasonLabel"));
      if (key != null) attributes.put(key, value);
      session.edit(command, attributes);
    } catch (Exception error) {
      fail(error);
    }
  }

  private void check() {
    if (session == null) return;
    work.execute(() -> {
      try {
        // The snapshot is taken once; its epoch goes with the patches, so maintenance computed
        // from it is refused if the archive changed in the meantime (COPY_LOCAL_CHANGED in the
        // tests).
        final var snapshot = session.snapshot();
        final var result = Maintenance.run(snapshot.getJSONArray("entries"), source,
          Locale.getDefault().getCountry(), english, AndroidArchiveSession.now());
        runOnUiThread(() -> {
          try {
            session.maintenance(snapshot.getLong("epoch"), result.getJSONArray("patches"));
            output.setText(report(result));
          } catch (Exception error) {
            fail(error);
          }
        });
      } catch (Exception error) {
        fail(error);
      }
    });
  }

  private String report(JSONObject result) throws Exception {
    final var text = new StringBuilder();
    final JSONArray items = result.getJSONArray("report");
    for (int index = 0; index < items.length(); index++) {
      final var item = items.getJSONObject(index);
      final String kind = item.getString("kind");
      // Known kinds get a translated label; any other kind is printed as it is.
      text.append(kind.equals("new-episode") ? (english ? "New episode" : "Neue Folge")
        : kind.equals("changed-episode") ? (english ? "Changed episode" : "Geänderte Folge")
        : kind.equals("added-season") ? (english ? "Added season" : "Neue Staffel")
        : kind.equals("announced-season") ? (english ? "Announced season" : "Angekündigte Staffel")
        : kind.equals("announcement-changed") ? (english ? "Announcement changed" : "Ankündigung geändert")
        : kind.equals("missing-season") ? (english ? "Missing season" : "Fehlende Staffel") : kind)
        .append(": ").append(item.optString("title"))
        .append(String.format(Locale.ROOT, " S%02d", item.optInt("season")))
        .append(item.has("episode") ? String.format(Locale.ROOT, "E%02d", item.optInt("episode")) : "")
        .append(item.optString("date").isEmpty() ? "" : " " + item.optString("date")).append('\n');
    }
    // An empty report still says that there were no changes, and the error count is always
    // appended.
    if (items.length() == 0) text.append(english ? "No changes\n" : "Keine Änderungen\n");
    return text.append(english ? "Errors: " : "Fehler: ").append(result.getJSONArray("errors").length()).toString();
  }

  private void log() {
    try {
      output.setText(session == null ? "" : session.readLog());
    } catch (Exception error) {
      fail(error);
    }
  }

  private void open(String address) {
    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
  }

  private void tmdb() {
    try {
      open(PublicLinks.series(chosen().getInt("tmdbId"), ArchiveOrder.season(selected), english));
    } catch (Exception error) {
      fail(error);
    }
  }

  private void poster() {
    final int id;
    try {
      id = chosen().getInt("tmdbId");
    } catch (Exception error) {
      fail(error);
      return;
    }
    work.execute(() -> {
      try {
        // A series without a poster_path passes null to PosterClient.load.
        final byte[] image = PosterClient.load(source.get("tv/" + id, language).optString("poster_path", null));
        runOnUiThread(() -> poster.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length)));
      } catch (Exception error) {
        fail(error);
      }
    });
  }

  /**
   * Saves, then closes unless the session still needs the user's attention.
   */
  private void exit() {
    if (session == null) {
      finish();
      return;
    }
    // After saving, the activity closes unless the session asks for an exit warning; in that case
    // render shows the session's status and message.
    session.finish(() -> runOnUiThread(() -> {
      if (!session.needsExitWarning()) finish();
      else render();
    }));
  }

  /**
   * Back goes through exit so it saves the same way as the Exit button.
   */
  @Override public void onBackPressed() {
    exit();
  }

  @Override protected void onDestroy() {
    // The session is closed before shutdownNow interrupts any task still running on the worker.
    if (session != null) session.close();
    work.shutdownNow();
    super.onDestroy();
  }
}
