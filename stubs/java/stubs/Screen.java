/*
 * Finds views by walking the visible part of the decor view tree, so actions and reads see only
 * what is shown; until idles the main looper and polls, settle and showing build on it, and tap
 * and type act on views matched by text or hint.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import de.brarirel.android.preview.MainActivity;

/**
 * The phone's screen under Robolectric, used as a finger would: starts the app with a signed-in
 * Google account, taps, types, waits for the worker threads and reads what is shown.
 */
public final class Screen {
  public final Activity activity;

  private Screen(Activity activity) {
    this.activity = activity;
  }

  /** Adds the device account; a null token leaves it without one, as when sign-in fails. */
  public static void account(String name, String token) {
    final var manager = AccountManager.get(RuntimeEnvironment.getApplication());
    final var account = new Account(name, "com.google");
    shadowOf(manager).addAccount(account);
    if (token != null) manager.setAuthToken(account, MainActivity.SCOPE, token);
  }

  public static Screen launch() {
    return new Screen(Robolectric.buildActivity(MainActivity.class).setup().get());
  }

  /** Lets the main thread run until condition holds, for 30 seconds at the most. */
  public Screen until(BooleanSupplier condition) throws Exception {
    for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return this;
    }
    throw new AssertionError("Timed out; the screen shows:\n" + text());
  }

  /** Waits until the screen has not changed for a second. */
  public Screen settle() throws Exception {
    final String[] last = {""};
    final int[] same = {0};
    // Polls every 20 ms, so 50 equal reads in a row mean about one second without change.
    return until(() -> {
      final String now = text();
      same[0] = now.equals(last[0]) ? same[0] + 1 : 0;
      last[0] = now;
      return same[0] >= 50;
    });
  }

  public Screen showing(String part) throws Exception {
    return until(() -> text().contains(part));
  }

  public <T extends View> List<T> views(Class<T> type) {
    final var found = new ArrayList<T>();
    collect(activity.getWindow().getDecorView(), type, found);
    return found;
  }

  private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (type.isInstance(view)) found.add(type.cast(view));
    if (view instanceof ViewGroup group) {
      for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), type, found);
    }
  }

  /** Taps the view whose text is the given one, or else the first that contains it. */
  public Screen tap(String text) {
    TextView target = null;
    for (var view : views(TextView.class)) {
      if (view instanceof EditText || !view.hasOnClickListeners()) continue;
      if (view.getText().toString().equals(text)) {
        target = view;
        break;
      }
      if (target == null && view.getText().toString().contains(text)) target = view;
    }
    if (target == null) throw new AssertionError("Nothing to tap: " + text + "\n" + text());
    target.performClick();
    return this;
  }

  public Screen type(String hint, String text) {
    for (var view : views(EditText.class)) {
      if (String.valueOf(view.getHint()).equals(hint)) {
        view.setText(text);
        return this;
      }
    }
    throw new AssertionError("No field " + hint);
  }

  public String text() {
    final var text = new StringBuilder();
    for (var view : views(View.class)) {
      if (view instanceof EditText field) {
        text.append('<').append(field.getHint()).append(": ").append(field.getText()).append(">\n");
      } else if (view instanceof Button button) {
        text.append('[').append(button.getText()).append("]\n");
      } else if (view instanceof TextView label && label.getText().length() > 0) {
        text.append(label.getText()).append('\n');
      } else if (view instanceof ImageView image && image.getDrawable() != null) {
        text.append("(image ").append(image.getDrawable().getIntrinsicWidth()).append('x')
          .append(image.getDrawable().getIntrinsicHeight()).append(")\n");
      }
    }
    return text.toString();
  }

  public void picture(File file) throws Exception {
    final View root = activity.getWindow().getDecorView();
    final var bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (var output = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
    }
  }
}
