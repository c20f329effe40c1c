package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for TMDB's v3 API and its image host: a small server on 127.0.0.1 that serves the
 * shows, seasons, watch providers and poster files a caller puts in, as TMDB shapes them.
 */
public final class TmdbServer implements AutoCloseable {
  private final HttpServer server;
  private final Map<String, JSONObject> documents = new ConcurrentHashMap<>();
  private final Map<String, byte[]> images = new ConcurrentHashMap<>();

  public TmdbServer() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  /** A tv/{id} document, with translations and alternative_titles as append_to_response gives them. */
  public void show(JSONObject tv) throws Exception {
    documents.put("/3/tv/" + tv.getInt("id"), tv);
  }

  /**
   * Puts a show with its seasons, each given as its air date followed by its episodes' dates: a
   * season given only its air date is announced without episodes.
   */
  public void add(int id, String name, String language, String[]... seasons) throws Exception {
    final var summary = new JSONArray();
    for (int number = 1; number <= seasons.length; number++) {
      final var episodes = new JSONArray();
      for (int episode = 1; episode < seasons[number - 1].length; episode++) {
        episodes.put(new JSONObject().put("episode_number", episode).put("air_date", seasons[number - 1][episode]));
      }
      summary.put(new JSONObject().put("season_number", number).put("air_date", seasons[number - 1][0])
        .put("episode_count", episodes.length()));
      season(id, new JSONObject().put("season_number", number).put("air_date", seasons[number - 1][0])
        .put("episodes", episodes));
    }
    show(new JSONObject().put("id", id).put("name", name).put("original_name", name).put("original_language", language)
      .put("first_air_date", seasons[0][0]).put("number_of_seasons", seasons.length).put("seasons", summary)
      .put("poster_path", "/p" + id + ".png"));
  }

  public void season(int show, JSONObject season) throws Exception {
    documents.put("/3/tv/" + show + "/season/" + season.getInt("season_number"), season);
  }

  public void providers(int show, JSONObject providers) {
    documents.put("/3/tv/" + show + "/watch/providers", providers);
  }

  /** An image under t/p/w342/, such as "/poster.jpg". */
  public void image(String path, byte[] content) {
    images.put("/t/p/w342" + path, content);
  }

  @Override public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) {
    try (exchange) {
      final String path = exchange.getRequestURI().getPath();
      final String query = String.valueOf(exchange.getRequestURI().getQuery());
      byte[] body = images.get(path);
      String type = "image/jpeg";
      if (body == null && documents.containsKey(path)) {
        final var document = new JSONObject(documents.get(path).toString());
        // Translations and alternative titles come only when append_to_response asks for them.
        for (var part : new String[] {"translations", "alternative_titles"}) {
          if (!query.matches(".*append_to_response=[^&]*" + part + ".*")) document.remove(part);
        }
        body = document.toString().getBytes(StandardCharsets.UTF_8);
        type = "application/json;charset=utf-8";
      }
      // A known show without offers has an empty provider list.
      if (body == null && path.endsWith("/watch/providers") && documents.containsKey(path.replace("/watch/providers", ""))) {
        body = "{\"results\":{}}".getBytes(StandardCharsets.UTF_8);
        type = "application/json;charset=utf-8";
      }
      final int status = body == null ? 404 : 200;
      if (body == null) {
        body = "{\"success\":false,\"status_code\":34,\"status_message\":\"The resource you requested could not be found.\"}"
          .getBytes(StandardCharsets.UTF_8);
        type = "application/json;charset=utf-8";
      }
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(status, body.length);
      exchange.getResponseBody().write(body);
    } catch (Exception ignored) {
    }
  }
}
