/*
 * Extends the archive client with a session deadline, per-request tracing and a wait policy for
 * Google Calendar calls, and stores the session as one JSON file in the Drive app data folder.
 * loadSession and saveSession both use latest, so reads and writes target the newest matching
 * file. prepareCalendar finds or creates the BrariRel calendar and writes its id into the session
 * object. updateCalendar passes this client to CalendarCopy.synchronize, so its calendar requests
 * go through the same policy and deadline.
 */
package de.brarirel.android.preview;

import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

class SessionArchiveClient extends ArchiveCopyClient {
  static final String NAME = "brarirel-session-v1.json";
  interface Trace { void done(String kind, long started, boolean success, Exception error); }
  interface Progress { void update(String stage, int done, int total); }
  interface Remaining { void update(Set<String> scope) throws Exception; }
  Trace trace;
  Progress progress;
  Remaining remainingScopes;
  Set<String> calendarScopes;
  /**
   * Absolute cut-off in epoch milliseconds; 0 means no deadline.
   */
  long deadline;
  Consumer<JSONObject> calendarPlan;
  boolean imported;
  private final CalendarRequestPolicy calendarRequests = new CalendarRequestPolicy(
    () -> deadline, (attempt, delay) -> {
      if (progress != null) progress.update("calendar-wait", 0, 0);
    });

  /**
   * Each request gets the time left, capped at 15 seconds and at least 1 ms; for example, 4,000 ms
   * before the deadline gives 4000, and no deadline gives 15000.
   */
  @Override protected int timeoutMillis() throws Exception {
    checkDeadline();
    return (int) Math.max(1, Math.min(15_000, deadline == 0 ? 15_000 : deadline - System.currentTimeMillis()));
  }

  @Override protected void checkDeadline() throws Exception {
    if (deadline > 0 && System.currentTimeMillis() >= deadline) {
      throw new SocketTimeoutException("SESSION_CLOSE_TIMEOUT: Google completion exceeded 45 seconds");
    }
  }

  /**
   * Calendar URLs run through the policy, whose wait callback reports calendar-wait with zero
   * counts to progress; requestOnce traces each call it makes.
   */
  @Override JSONObject request(String url, String method, String payload, String type) throws Exception {
    return url.contains("/calendar/v3/")
      ? calendarRequests.run(() -> requestOnce(url, method, payload, type))
      : requestOnce(url, method, payload, type);
  }

  protected JSONObject requestOnce(String url, String method, String payload, String type) throws Exception {
    long started = System.nanoTime(); boolean success = false; Exception error = null;
    try {
      JSONObject response = super.request(url, method, payload, type);
      success = true; return response;
    } catch (Exception exception) {
      error = exception; throw exception;
    } finally {
      // The finally block reports every call, successful or failed, with a kind chosen from the
      // URL.
      if (trace != null) trace.done(url.contains("calendar/v3") ? "calendar-http"
        : url.contains("userinfo") ? "identity-http" : "archive-http", started, success, error);
    }
  }

  SessionArchiveClient(String token) {
    super(token);
  }

  private JSONObject latest() throws Exception {
    JSONObject result = null; String pageToken = "";
    do {
      JSONObject page = get("https://www.googleapis.com/drive/v3/files?spaces=appDataFolder&pageSize=1000&fields="
        + esc("nextPageToken,files(id,modifiedTime)")
        + "&q=" + esc("name = '" + NAME + "' and trashed = false") + "&pageToken=" + esc(pageToken));
      JSONArray files = page.getJSONArray("files");
      for (int i = 0; i < files.length(); i += 1) {
        JSONObject item = files.getJSONObject(i);
        // Keeps the greatest modifiedTime, compared as strings, with ties going to the greater id,
        // so the choice is stable among several files; null when none exist.
        if (null == result || item.optString("modifiedTime").compareTo(result.optString("modifiedTime")) > 0
          || item.optString("modifiedTime").equals(result.optString("modifiedTime"))
          && item.getString("id").compareTo(result.getString("id")) > 0) result = item;
      }
      pageToken = page.optString("nextPageToken");
    } while (!pageToken.isEmpty());
    return result;
  }

  JSONObject loadSession(String owner) throws Exception {
    JSONObject file = latest();
    if (null != file) return ArchiveCodec.validate(get("https://www.googleapis.com/drive/v3/files/" + esc(file.getString("id"))
      + "?alt=media"), owner);
    // With no session file, this falls back to the newest "brarirel-copy-v2-" file. imported is set
    // only on this path.
    List<JSONObject> files = list(ArchiveCodec.PREFIX);
    // Uses the same newest-first order as latest: modifiedTime descending, then id descending.
    files.sort((left, right) -> {
      int order = right.optString("modifiedTime").compareTo(left.optString("modifiedTime"));
      return 0 == order ? right.optString("id").compareTo(left.optString("id")) : order;
    });
    JSONObject result = files.isEmpty() ? null : ArchiveCodec.validate(get("https://www.googleapis.com/drive/v3/files/"
      + esc(files.get(0).getString("id")) + "?alt=media"), owner);
    imported = null != result;
    return result;
  }

  void saveSession(JSONObject session) throws Exception {
    // Validation runs before any Drive call, so a session that fails it is never uploaded.
    ArchiveCodec.validate(session, session.getString("owner"));
    JSONObject file = latest();
    // An existing file is overwritten in place; otherwise a multipart upload creates it in
    // appDataFolder, with metadata as the first part and the session as the second.
    if (null != file) request("https://www.googleapis.com/upload/drive/v3/files/" + esc(file.getString("id"))
      + "?uploadType=media&fields=id", "PATCH", session.toString(), "application/json");
    else request("https://www.googleapis.com/upload/drive/v3/files?uploadType=multipart&fields=id", "POST",
      "--brarirel-session-v1\r\nContent-Type: application/json\r\n\r\n"
      + new JSONObject().put("name", NAME).put("mimeType", "application/json")
      .put("parents", new JSONArray().put("appDataFolder"))
      + "\r\n--brarirel-session-v1\r\nContent-Type: application/json\r\n\r\n"
      + session + "\r\n--brarirel-session-v1--\r\n", "multipart/related; boundary=brarirel-session-v1");
  }

  void prepareCalendar(JSONObject session) throws Exception {
    JSONObject calendar = session.getJSONObject("calendar");
    if (!calendar.optString("mode").equals("google") || !calendar.optString("id").isEmpty()) return;
    // No calendar is looked up or created when CalendarCopy.desired and the announcement events
    // are both empty.
    if (CalendarCopy.desired(session).isEmpty() && SeasonAnnouncements.desired(ArchiveCodec.entries(session)).isEmpty()) return;
    String id = ""; String pageToken = "";
    do {
      JSONObject page = get("https://www.googleapis.com/calendar/v3/users/me/calendarList?maxResults=250"
        + "&showHidden=true&pageToken=" + esc(pageToken));
      JSONArray items = page.optJSONArray("items");
      for (int i = 0; null != items && i < items.length(); i += 1) {
        JSONObject item = items.getJSONObject(i);
        // Reuses a calendar named BrariRel only if the user owns it. Paging stops once one is found.
        if ("BrariRel".equals(item.optString("summary")) && "owner".equals(item.optString("accessRole"))) {
          id = item.getString("id"); break;
        }
      }
      pageToken = page.optString("nextPageToken");
    } while (id.isEmpty() && !pageToken.isEmpty());
    // Without an owned match, a new calendar is created; either way the id is only stored in the
    // session object, not saved here.
    calendar.put("id", id.isEmpty() ? request("https://www.googleapis.com/calendar/v3/calendars", "POST",
      new JSONObject().put("summary", "BrariRel").put("description", "BrariRel session archive").toString(),
      "application/json").getString("id") : id);
  }

  void updateCalendar(JSONObject session) throws Exception {
    CalendarCopy.synchronize(this, session, true, progress, calendarScopes, remainingScopes);
  }
}
