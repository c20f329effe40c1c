/*
 * Robolectric tests for AndroidArchiveCopy against stub Google and TMDB servers that Network
 * routes requests to. Before each test the stub knows token-1 as owner-1, and a local copy file is
 * written that is clean and at the revision of a one-season archive, so only the remote side
 * differs between tests. sync schedules the copy and polls its status until it leaves loading and
 * syncing. The tests check that a remote without history leaves the local entries in place, and
 * that maintenance based on an epoch read before a remote install is refused.
 */
package de.brarirel.android.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.GoogleServer;
import stubs.Network;
import stubs.Phone;
import stubs.TmdbServer;

@RunWith(RobolectricTestRunner.class)
public class AndroidArchiveCopyTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private JSONObject synced;
  private GoogleServer google;
  private TmdbServer tmdb;

  @Before public void start() throws Exception {
    // A record for owner-1 with one file holding one season of tmdb 7.
    synced = new JSONObject(Phone.archive("owner-1", "Show (2024).txt", "S01; tmdb=7\n"));
    google = new GoogleServer();
    tmdb = new TmdbServer();
    Network.route(google, tmdb);
    google.user("token-1", "owner-1", "one@example.com");
    // The local copy is clean and at the synced revision.
    java.nio.file.Files.writeString(new File(context.getFilesDir(), "archive-copy-" + ArchiveCodec.hash("owner-1") + ".json").toPath(),
      new JSONObject().put("owner", "owner-1").put("base", synced.getString("revision")).put("dirty", false).put("epoch", 1)
        .put("record", synced).toString());
  }

  @After public void stop() {
    google.close();
    tmdb.close();
  }

  private static AndroidArchiveCopy sync(AndroidArchiveCopy copy) throws Exception {
    copy.schedule(0);
    // Polls every 20 ms, at most 500 times (about 10 s), while the status is loading or syncing.
    for (int wait = 0; copy.status().matches("loading|syncing") && wait < 500; wait++) Thread.sleep(20);
    return copy;
  }

  @Test public void missingRemoteHistoryKeepsTheLocalEntries() throws Exception {
    final var copy = sync(new AndroidArchiveCopy(context, "owner-1", "token-1", null));
    // Nothing was uploaded to the stub, so the sync reports missing history and the one local
    // entry remains.
    assertEquals("COPY_HISTORY_MISSING", copy.status());
    assertEquals(1, copy.snapshot().getJSONArray("entries").length());
  }

  @Test public void maintenanceOnASnapshotFromBeforeARemoteInstallIsRefused() throws Exception {
    final var client = new ArchiveCopyClient("token-1");
    // Two uploads make a remote chain: the second names the synced revision as its parent and adds
    // S02.
    client.upload(synced);
    client.upload(new JSONObject(Phone.archive("owner-1", "Show (2024).txt", "S01; tmdb=7\nS02; tmdb=7\n"))
      .put("parent", synced.getString("revision")));
    final var copy = new AndroidArchiveCopy(context, "owner-1", "token-1", null);
    // The epoch is read before the sync installs the remote two-season record.
    final long epoch = copy.snapshot().getLong("epoch");
    assertEquals("saved", sync(copy).status());
    assertEquals(2, copy.snapshot().getJSONArray("entries").length());
    try {
      // An empty patch list is enough: the refusal comes from the stale epoch, not from the
      // patches.
      copy.maintenance(epoch, new JSONArray());
      fail();
    } catch (Exception error) {
      assertEquals("COPY_LOCAL_CHANGED", error.getMessage());
    }
  }
}
