/*
 * Runs SessionArchiveClient against the in-memory Google server: setup routes https to the local
 * servers and registers token-1 for owner-1, and teardown stops both, so each test starts with an
 * empty app folder.
 */
package de.brarirel.android.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.GoogleServer;
import stubs.Network;
import stubs.Phone;
import stubs.TmdbServer;

public class SessionArchiveClientTest {
  private GoogleServer google;
  private TmdbServer tmdb;

  @Before public void start() throws Exception {
    google = new GoogleServer();
    tmdb = new TmdbServer();
    Network.route(google, tmdb);
    google.user("token-1", "owner-1", "one@example.com");
  }

  @After public void stop() {
    google.close();
    tmdb.close();
  }

  /**
   * The first file's name in an archive record tells which stored copy was loaded.
   */
  private static String name(JSONObject archive) throws Exception {
    return archive.getJSONArray("files").getJSONObject(0).getString("name");
  }

  @Test public void loadTakesTheNewestSessionElseImportsTheNewestCopy() throws Exception {
    var client = new SessionArchiveClient("token-1");
    // With nothing in the app folder there is no session and nothing counts as imported.
    assertNull(client.loadSession("owner-1"));
    assertFalse(client.imported);
    google.put("token-1", "brarirel-copy-v2-old.json", Phone.archive("owner-1", "Old (2020).txt", "S01; tmdb=1\n"));
    google.put("token-1", "brarirel-copy-v2-new.json", Phone.archive("owner-1", "New (2021).txt", "S01; tmdb=2\n"));
    // Without a session file, the later of the two copy files is loaded and imported is set.
    assertEquals("New (2021).txt", name(client.loadSession("owner-1")));
    assertTrue(client.imported);
    // put always adds a new file, so two files share NAME and the later must win; the fresh client
    // shows imported stays false when a session file exists.
    google.put("token-1", SessionArchiveClient.NAME, Phone.archive("owner-1", "First (2022).txt", "S01; tmdb=3\n"));
    google.put("token-1", SessionArchiveClient.NAME, Phone.archive("owner-1", "Second (2023).txt", "S01; tmdb=4\n"));
    client = new SessionArchiveClient("token-1");
    assertEquals("Second (2023).txt", name(client.loadSession("owner-1")));
    assertFalse(client.imported);
  }

  @Test public void saveCreatesTheSessionFileOnceThenUpdatesItInPlace() throws Exception {
    final var client = new SessionArchiveClient("token-1");
    client.saveSession(new JSONObject(Phone.archive("owner-1", "A (2020).txt", "S01; tmdb=1\n")));
    final var second = new JSONObject(Phone.archive("owner-1", "B (2020).txt", "S01; tmdb=2\n"));
    client.saveSession(second);
    // The second save overwrites the first file instead of adding one, and loading returns exactly
    // what was saved.
    assertEquals(1, client.list(SessionArchiveClient.NAME).size());
    assertEquals(second.toString(), client.loadSession("owner-1").toString());
  }
}
