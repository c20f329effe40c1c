/*
 * Drives one scripted session: the shows and the stored session archive are dated relative to
 * today, so past and upcoming episodes exist whenever it runs, then each step from the steps
 * property is applied and the screen settled and printed before the next.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.LocalDate;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: mvn -q test -Dtest=Phone [-Dsteps="tap:TEXT;type:HINT=TEXT;network:off;network:on"].
 * Starts the Google and TMDB stand-ins with a few sample shows dated around today, signs the
 * device in, launches the app under Robolectric and prints the screen after each step; at the end
 * the Drive files and calendar events, and a picture of the screen in target/phone.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
  private static final String TOKEN = "phone-token";
  private static final String OWNER = "100000000000000000001";

  private static String day(int offset) {
    return LocalDate.now().plusDays(offset).toString();
  }

  @Test public void run() throws Exception {
    try (var google = new GoogleServer(); var tmdb = new TmdbServer()) {
      Network.route(google, tmdb);
      tmdb.add(9001, "Nordlicht", "de", new String[] {day(-400), day(-400), day(-393), day(-386)},
        new String[] {day(-20), day(-20), day(-13), day(-6), day(1), day(8)});
      tmdb.add(9002, "Harbor Lights", "en", new String[] {day(-200), day(-200), day(-193)}, new String[] {day(60)});
      tmdb.add(9003, "Sternfahrt", "de", new String[] {day(7), day(7), day(14), day(21)});
      for (int id = 9001; id <= 9003; id++) {
        final var poster = Bitmap.createBitmap(92, 138, Bitmap.Config.ARGB_8888);
        poster.eraseColor(Color.rgb(40 * (id - 9000), 90, 160));
        final var bytes = new ByteArrayOutputStream();
        poster.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        tmdb.image("/p" + id + ".png", bytes.toByteArray());
      }
      google.user(TOKEN, OWNER, "phone@example.com");
      google.put(TOKEN, "brarirel-session-v1.json", archive(OWNER,
        "Nordlicht (" + day(-400).substring(0, 4) + ").txt",
        "S01; tmdb=9001; eps=3; startOriginal=" + day(-400) + "; dates=" + day(-400) + "," + day(-393) + "," + day(-386) + "; seen=1\n",
        "Harbor Lights (" + day(-200).substring(0, 4) + ").txt",
        "S01; tmdb=9002; eps=2; startOriginal=" + day(-200) + "; dates=" + day(-200) + "," + day(-193) + "\n"));
      Screen.account("phone@example.com", TOKEN);
      final var screen = Screen.launch().settle();
      System.out.println(screen.text());
      for (var step : System.getProperty("steps", "").split(";")) {
        if (step.isBlank()) continue;
        final String[] parts = step.trim().split(":", 2);
        if (parts[0].equals("tap")) screen.tap(parts[1]);
        else if (parts[0].equals("type")) screen.type(parts[1].split("=", 2)[0], parts[1].split("=", 2)[1]);
        else if (parts[0].equals("network")) Network.online(parts[1].equals("on"));
        else throw new IllegalArgumentException("Unknown step " + step);
        System.out.println("== " + step.trim() + "\n" + screen.settle().text());
      }
      System.out.println("== Google\n" + google.describe(TOKEN));
      screen.picture(new File("target/phone.png"));
    }
  }

  /** An archive record as the app stores it, with its files given as name and content pairs. */
  public static String archive(String owner, String... files) throws Exception {
    final var list = new JSONArray();
    for (int index = 0; index < files.length; index += 2) {
      list.put(new JSONObject().put("name", files[index]).put("content", files[index + 1])
        .put("sha256", GoogleServer.digest("SHA-256", files[index + 1])));
    }
    return new JSONObject().put("schema", 2).put("releaseNumber", 38).put("owner", owner)
      .put("revision", UUID.randomUUID().toString()).put("parent", "").put("generatedAt", day(-1) + "T12:00:00.000Z")
      .put("files", list).put("calendar", new JSONObject().put("mode", "google").put("id", "")).toString();
  }
}
