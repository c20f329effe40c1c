package stubs;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;

/**
 * Stand-in for the network: a URLStreamHandlerFactory, set once per JVM, that sends the app's
 * https hosts to the stand-in servers on 127.0.0.1 and every other host nowhere. Where it routes
 * is kept in System properties, because Robolectric loads this class anew in each sandbox while
 * the factory stays for the whole JVM.
 */
public final class Network {
  private Network() {}

  public static synchronized void route(GoogleServer google, TmdbServer tmdb) {
    if (System.getProperty("stubs.network") == null) {
      URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new Handler() : null);
    }
    System.setProperty("stubs.google", String.valueOf(google.port()));
    System.setProperty("stubs.tmdb", String.valueOf(tmdb.port()));
    online(true);
  }

  /** Off, every connection fails as it does without network. */
  public static void online(boolean on) {
    System.setProperty("stubs.network", on ? "on" : "off");
  }

  private static final class Handler extends URLStreamHandler {
    @Override protected URLConnection openConnection(URL url) throws IOException {
      final String host = url.getHost();
      final String port = System.getProperty(host.equals("www.googleapis.com") ? "stubs.google"
        : host.equals("api.themoviedb.org") || host.equals("image.tmdb.org") ? "stubs.tmdb" : "stubs.none");
      if (port == null || !"on".equals(System.getProperty("stubs.network"))) throw new UnknownHostException(host);
      return new URL("http", "127.0.0.1", Integer.parseInt(port), url.getFile()).openConnection();
    }
  }
}
