package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Google's APIs as the app calls them: OAuth userinfo, the Drive v3 app folder and
 * Calendar v3. A small server on 127.0.0.1 keeping each user's files, calendars and events in
 * memory; errors come as Google's JSON error body.
 */
public final class GoogleServer implements AutoCloseable {
  private final HttpServer server;
  private final Map<String, User> users = new HashMap<>();
  private final Map<String, Integer> failures = new HashMap<>();
  private long clock;
  private int ids;

  private static final class User {
    final String sub;
    final String email;
    final Map<String, JSONObject> files = new LinkedHashMap<>();
    final Map<String, JSONObject> calendars = new LinkedHashMap<>();
    final Map<String, Map<String, JSONObject>> events = new HashMap<>();

    User(String sub, String email) {
      this.sub = sub;
      this.email = email;
    }
  }

  private static final class Failure extends Exception {
    final int status;
    final String reason;

    Failure(int status, String reason, String message) {
      super(message);
      this.status = status;
      this.reason = reason;
    }
  }

  public GoogleServer() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  /** A signed-in user: the token the account manager hands out, and the account's subject. */
  public synchronized void user(String token, String sub, String email) {
    users.put(token, new User(sub, email));
  }

  /** Every request whose path contains part answers status until it is set to 0. */
  public synchronized void fail(String part, int status) {
    if (status == 0) failures.remove(part);
    else failures.put(part, status);
  }

  /** Puts a file into the user's app folder, as an earlier install would have left it. */
  public synchronized void put(String token, String name, String content) throws Exception {
    store(users.get(token), new JSONObject().put("name", name), content);
  }

  /** The user's Drive file names and calendar events, one a line. */
  public synchronized String describe(String token) throws Exception {
    final var user = users.get(token);
    final var text = new StringBuilder();
    for (var file : user.files.values()) text.append("drive: ").append(file.optString("name")).append('\n');
    for (var calendar : user.calendars.values()) {
      text.append("calendar: ").append(calendar.optString("summary")).append('\n');
      for (var event : user.events.get(calendar.optString("id")).values()) {
        text.append("  ").append(event.getJSONObject("start").optString("date")).append(' ')
          .append(event.optString("summary")).append(event.optString("status").equals("cancelled") ? " (deleted)" : "").append('\n');
      }
    }
    return text.toString();
  }

  @Override public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) {
    int status = 200;
    String answer;
    try {
      final var headers = exchange.getRequestHeaders();
      final String override = headers.getFirst("X-HTTP-Method-Override");
      final String method = override == null ? exchange.getRequestMethod() : override;
      final byte[] body = exchange.getRequestBody().readAllBytes();
      final String authorization = String.valueOf(headers.getFirst("Authorization"));
      synchronized (this) {
        for (var failure : failures.entrySet()) {
          if (exchange.getRequestURI().getPath().contains(failure.getKey())) {
            throw new Failure(failure.getValue(), "backendError", "Backend Error");
          }
        }
        final User user = users.get(authorization.replaceFirst("^Bearer ", ""));
        if (user == null) throw new Failure(401, "authError", "Invalid Credentials");
        final Object result = route(user, method, exchange.getRequestURI().getRawPath(),
          query(exchange.getRequestURI().getRawQuery()), new String(body, StandardCharsets.UTF_8),
          String.valueOf(headers.getFirst("Content-Type")));
        if (result == null) status = 204;
        answer = result == null ? "" : result.toString();
      }
    } catch (Failure failure) {
      status = failure.status;
      answer = error(failure.status, failure.reason, failure.getMessage());
    } catch (Exception failure) {
      status = 400;
      answer = error(400, "badRequest", String.valueOf(failure));
    }
    try {
      final byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
      exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
      if (status != 204) exchange.getResponseBody().write(bytes);
    } catch (Exception ignored) {
    } finally {
      exchange.close();
    }
  }

  private static String error(int status, String reason, String message) {
    return "{\"error\":" + new JSONObject(Map.of("code", status, "message", message,
      "errors", new JSONArray().put(new JSONObject(Map.of("domain", "global", "reason", reason, "message", message))))) + "}";
  }

  private static Map<String, String> query(String raw) {
    final var values = new HashMap<String, String>();
    if (raw != null) {
      for (var pair : raw.split("&")) {
        final int split = pair.indexOf('=');
        if (split > 0) values.put(decode(pair.substring(0, split)), decode(pair.substring(split + 1)));
      }
    }
    return values;
  }

  private static String decode(String value) {
    return URLDecoder.decode(value, StandardCharsets.UTF_8);
  }

  private Object route(User user, String method, String path, Map<String, String> query, String body, String type)
      throws Exception {
    final String[] parts = path.substring(1).split("/");
    final String call = method + " " + path;
    if (call.equals("GET /oauth2/v3/userinfo")) {
      return new JSONObject().put("sub", user.sub).put("email", user.email).put("email_verified", true);
    }
    // Only the first name clause of q is applied, with trashed and any other clause ignored, and
    // every match comes in one response with all its stored fields; Drive pages longer lists with
    // nextPageToken.
    if (call.equals("GET /drive/v3/files")) return list(user, query.getOrDefault("q", ""));
    if (method.equals("GET") && parts.length == 4 && path.startsWith("/drive/v3/files/")) {
      final var file = user.files.get(decode(parts[3]));
      if (file == null) throw new Failure(404, "notFound", "File not found: " + decode(parts[3]));
      if (!"media".equals(query.get("alt"))) return metadata(file);
      return file.getString("content");
    }
    if (call.equals("POST /upload/drive/v3/files")) return upload(user, body, type);
    // The whole request body becomes the new content whatever uploadType the query names, whereas
    // Drive reads a multipart body as metadata plus media.
    if (method.equals("PATCH") && parts.length == 5 && path.startsWith("/upload/drive/v3/files/")) {
      final var file = user.files.get(decode(parts[4]));
      if (file == null) throw new Failure(404, "notFound", "File not found: " + decode(parts[4]));
      file.put("content", body).put("md5Checksum", digest("MD5", body)).put("modifiedTime", tick());
      return new JSONObject().put("id", file.getString("id"));
    }
    if (call.equals("GET /calendar/v3/users/me/calendarList")) {
      final var items = new JSONArray();
      for (var calendar : user.calendars.values()) items.put(calendar);
      return new JSONObject().put("items", items);
    }
    if (call.equals("POST /calendar/v3/calendars")) {
      final String id = "brarirel" + (++ids) + "@group.calendar.google.com";
      final var calendar = new JSONObject(body).put("id", id).put("accessRole", "owner");
      user.calendars.put(id, calendar);
      user.events.put(id, new LinkedHashMap<>());
      return calendar;
    }
    if (parts.length >= 5 && path.startsWith("/calendar/v3/calendars/") && parts[4].equals("events")) {
      final var events = user.events.get(decode(parts[3]));
      if (events == null) throw new Failure(404, "notFound", "Not Found");
      return parts.length == 5 ? events(events, method, query, body) : event(events, method, decode(parts[5]), body);
    }
    throw new Failure(404, "notFound", "Not Found: " + call);
  }

  private String tick() {
    clock = Math.max(System.currentTimeMillis(), clock + 1);
    final var format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(clock));
  }

  /** A digest in lowercase hex, as Drive gives md5Checksum and the archive its sha256. */
  public static String digest(String algorithm, String content) throws Exception {
    final var text = new StringBuilder();
    for (byte value : MessageDigest.getInstance(algorithm).digest(content.getBytes(StandardCharsets.UTF_8))) {
      text.append(String.format(Locale.ROOT, "%02x", value & 255));
    }
    return text.toString();
  }

  private static JSONObject metadata(JSONObject file) throws Exception {
    final var copy = new JSONObject(file.toString());
    copy.remove("content");
    return copy;
  }

  /** Drive's q as the app writes it: name = '…' or name contains '…', and trashed = false. */
  private static JSONObject list(User user, String q) throws Exception {
    final Matcher matcher = Pattern.compile("name (=|contains) '([^']*)'").matcher(q);
    if (!matcher.find()) throw new Failure(400, "invalid", "Invalid Value");
    final var files = new JSONArray();
    for (var file : user.files.values()) {
      final String name = file.getString("name");
      if (matcher.group(1).equals("=") ? name.equals(matcher.group(2)) : name.contains(matcher.group(2))) {
        files.put(metadata(file));
      }
    }
    return new JSONObject().put("files", files);
  }

  /** A multipart/related create: the metadata part first, the content part second. */
  private JSONObject upload(User user, String body, String type) throws Exception {
    final Matcher boundary = Pattern.compile("boundary=([^;]+)").matcher(type);
    if (!boundary.find()) throw new Failure(400, "badContent", "Missing boundary");
    final String[] sections = body.split("--" + Pattern.quote(boundary.group(1)));
    if (sections.length < 3) throw new Failure(400, "badContent", "Expected metadata and media parts");
    final String metadata = sections[1].substring(sections[1].indexOf("\r\n\r\n") + 4).trim();
    String content = sections[2].substring(sections[2].indexOf("\r\n\r\n") + 4);
    content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
    return new JSONObject().put("id", store(user, new JSONObject(metadata), content).getString("id"));
  }

  private JSONObject store(User user, JSONObject metadata, String content) throws Exception {
    final String id = "file" + (++ids);
    final var file = metadata.put("id", id).put("content", content).put("md5Checksum", digest("MD5", content))
      .put("modifiedTime", tick());
    user.files.put(id, file);
    return file;
  }

  /**
   * Every matching event comes in one response with no nextPageToken, while Calendar pages longer
   * lists.
   */
  private JSONObject events(Map<String, JSONObject> events, String method, Map<String, String> query, String body)
      throws Exception {
    if (method.equals("POST")) {
      final var event = new JSONObject(body);
      if (!event.has("id")) event.put("id", "event" + (++ids));
      // An id stays taken after its event is deleted, as Google keeps cancelled events.
      if (events.containsKey(event.getString("id"))) throw new Failure(409, "duplicate", "The requested identifier already exists.");
      events.put(event.getString("id"), event.put("status", "confirmed").put("updated", tick()));
      return event;
    }
    final String[] property = query.getOrDefault("privateExtendedProperty", "=").split("=", 2);
    final boolean deleted = "true".equals(query.get("showDeleted"));
    final var items = new JSONArray();
    for (var event : events.values()) {
      final var extended = event.optJSONObject("extendedProperties");
      final var marker = extended == null ? null : extended.optJSONObject("private");
      if (!property[0].isEmpty() && (marker == null || !property[1].equals(marker.optString(property[0])))) continue;
      if (!deleted && event.optString("status").equals("cancelled")) continue;
      items.put(event);
    }
    return new JSONObject().put("items", items);
  }

  private JSONObject event(Map<String, JSONObject> events, String method, String id, String body) throws Exception {
    final var event = events.get(id);
    if (event == null) throw new Failure(404, "notFound", "Not Found");
    if (method.equals("GET")) return event;
    if (method.equals("PUT")) {
      final var replacement = new JSONObject(body).put("id", id).put("status", "confirmed").put("updated", tick());
      events.put(id, replacement);
      return replacement;
    }
    if (method.equals("DELETE")) {
      if (event.optString("status").equals("cancelled")) throw new Failure(410, "deleted", "Resource has been deleted");
      event.put("status", "cancelled").put("updated", tick());
      return null;
    }
    throw new Failure(405, "methodNotAllowed", "Method not allowed");
  }
}
