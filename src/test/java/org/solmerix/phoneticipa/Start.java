/*
 * Holds the harness all tests share. launch builds the app and keyboard as a fresh process would,
 * and focus binds the keyboard to a field the way the system does. step and tap turn text labels
 * into taps, long presses, swipes, holds, text entry and system events, each followed by settle.
 * find locates a view by content description, text or list item across the keyboard, open dialogs,
 * the app and the host. The static fields describe the current launch and are replaced by every
 * launch; the run test replays -Dtaps and prints the resulting state.
 */
package org.solmerix.phoneticipa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputMethod;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The start: Robolectric plays Android. The launcher opens SettingsActivity, and PhoneticIME is
 * bound to a plain EditText that stands for another app's field; then the steps of -Dtaps run
 * (parted by |), and what the field holds and the screens show is printed, with screenshots under
 * target/. Left out of the normal test run: mvn -q test -Dtest=Start -Dtaps="…".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  static SettingsActivity app;
  /**
   * Controller of the launcher activity, kept so steps can pause and resume it.
   */
  static ActivityController<? extends Activity> launched;
  /**
   * Plain activity whose window holds the field, a password field and the keyboard view.
   */
  static Activity host;
  static EditText field;
  static PhoneticIME ime;
  /**
   * EditorInfo from the last focus. The keyboard reads this same object, so a test can change its
   * options after focus.
   */
  static EditorInfo editor;
  static View keyboard;
  /**
   * Interface the service hands out; focus binds and starts input through it.
   */
  static InputMethod method;
  /** Dialogs shown before the latest launch, which belong to an earlier process. */
  static int earlierDialogs;

  /**
   * Empty steps are skipped, so a trailing | or no -Dtaps at all does nothing. A step that finds
   * no view is printed instead of failing. After each step every started activity is drained and
   * printed, and the final settle lets background work finish before the state is printed.
   */
  @Test public void run() throws Exception {
    launch();
    String taps = System.getProperty("taps", "");
    for (String step : taps.split("\\|")) {
      if (!step.isEmpty() && !step(step)) System.out.println("no view: " + step);
      for (Intent opened; (opened = shadowOf(app).getNextStartedActivity()) != null;) System.out.println("opened: " + opened);
    }
    settle(1500);
    System.out.println("field: " + field.getText().toString().replace("\n", "⏎"));
    System.out.println("keyboard: " + labels(keyboard));
    for (Dialog dialog : dialogs()) System.out.println("dialog: " + labels(dialog.getWindow().getDecorView()));
    System.out.println("app: " + labels(app.getWindow().getDecorView()));
    screenshot(keyboard, "start-keyboard.png");
    screenshot(app.getWindow().getDecorView(), "start-app.png");
  }

  /** Starts both as Android does, in a fresh process. */
  static void launch() throws Exception {
    // fresh must come first, or the engine future and update flag of the previous launch would
    // carry into this one.
    fresh();
    PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
    Intent launcher = packages.getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
    launched = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
    launched.windowFocusChanged(true);
    app = (SettingsActivity) launched.get();
    // Takes the first input-method service the package declares and builds it from that class
    // name, as the system would.
    ResolveInfo service = packages.queryIntentServices(new Intent("android.view.InputMethod"), PackageManager.GET_META_DATA).get(0);
    ime = (PhoneticIME) Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(PhoneticIME.class)).create().get();
    host = Robolectric.buildActivity(Activity.class).setup().get();
    LinearLayout screen = new LinearLayout(host);
    screen.setOrientation(LinearLayout.VERTICAL);
    EditText password = new EditText(host);
    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    password.setContentDescription("password");
    field = new EditText(host);
    field.setContentDescription("field");
    screen.addView(field);
    screen.addView(password);
    host.setContentView(screen);
    // The interface must exist before focus, which binds through it.
    method = (InputMethod) ime.onCreateInputMethodInterface();
    keyboard = ime.onCreateInputView();
    // The keyboard view goes into the host window; a detached view reports isShown false, and find
    // would skip it.
    screen.addView(keyboard);
    focus(field);
    try {
      // Waits up to 30 seconds for the engine. A failed start is swallowed here because the
      // failure test expects it to be shown in the UI instead.
      Engine.get(ime).get(30, TimeUnit.SECONDS);
    } catch (ExecutionException failure) {
      // The app and the keyboard show it.
    }
    settle(200);
  }

  /** A fresh process: the engine and the update check of an earlier run are dropped. */
  static void fresh() throws Exception {
    // Clears the shared engine future by reflection. The old engine is closed only if its future
    // succeeded, since join on a failed future would throw.
    Field shared = Engine.class.getDeclaredField("shared");
    shared.setAccessible(true);
    CompletableFuture<?> old = (CompletableFuture<?>) shared.get(null);
    if (old != null && old.isDone() && !old.isCompletedExceptionally()) ((Engine) old.join()).close();
    shared.set(null, null);
    // Resets Updates.checking, so the new launch may start its own update check.
    Field checking = Updates.class.getDeclaredField("checking");
    checking.setAccessible(true);
    checking.set(null, false);
    // Dialogs shown so far belong to earlier launches, and dialogs() skips them by this count.
    earlierDialogs = ShadowDialog.getShownDialogs().size();
  }

  /** A field takes focus, and the system's part: the keyboard is bound to it and input starts. */
  static void focus(EditText target) {
    target.requestFocus();
    field = target;
    editor = new EditorInfo();
    // onCreateInputConnection fills editor from the field's input type and options; binding and
    // then starting input follows the system's order.
    InputConnection connection = target.onCreateInputConnection(editor);
    method.bindInput(new InputBinding(connection, null, 0, 0));
    method.startInput(connection, editor);
  }

  /** Runs the main looper and the background work it waits for, for at least millis. */
  static void settle(long millis) throws InterruptedException {
    // Each round waits up to 5 seconds for common-pool tasks, advances the main looper 20 ms, then
    // sleeps 20 ms of real time so other threads can progress. The loop runs at least once and
    // repeats until millis of real time have passed; the final idle runs whatever is already due.
    long end = System.currentTimeMillis() + millis;
    do {
      ForkJoinPool.commonPool().awaitQuiescence(5, TimeUnit.SECONDS);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      Thread.sleep(20);
    } while (System.currentTimeMillis() < end);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The steps in order; one that finds no view fails. */
  static void tap(String... steps) throws Exception {
    for (String step : steps) if (!step(step)) throw new AssertionError("no view: " + step);
  }

  /** The text of the shown view labelled so, or null. */
  static String shown(String label) {
    View view = find(label);
    // A view found that is not a TextView gives "", so the caller can tell found from absent.
    return view instanceof TextView ? ((TextView) view).getText().toString() : view == null ? null : "";
  }

  static Dialog dialog() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // The latest dialog, or null once it is dismissed.
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  /** The dialogs of this launch still showing, newest first. */
  static List<Dialog> dialogs() {
    List<Dialog> shown = ShadowDialog.getShownDialogs(), out = new ArrayList<>();
    // Walks from newest down to the count recorded by fresh, skipping dialogs that are hidden or
    // already listed.
    for (int i = shown.size() - 1; i >= earlierDialogs; i--) {
      if (shown.get(i).isShowing() && !out.contains(shown.get(i))) out.add(shown.get(i));
    }
    return out;
  }

  /**
   * One step: X taps (an editable field takes focus and the keyboard), long:X long-presses, up:X
   * swipes up, hold:X holds X for a second, X=text sets the text of the field X; the system's
   * parts: cursor:N, document:PATH, resume and restart.
   */
  static boolean step(String step) throws Exception {
    if (system(step)) return true;
    // The prefix picks the gesture, and the rest is the label, so long:key-k looks up key-k.
    String kind = step.startsWith("long:") ? "long" : step.startsWith("up:") ? "up" : step.startsWith("hold:") ? "hold" : "tap";
    String label = kind.equals("tap") ? step : step.substring(kind.length() + 1);
    PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
    View view = find(label);
    // Popup menu items are matched by title and their listener is called directly, after the menu
    // is dismissed.
    if (view == null && kind.equals("tap") && menu != null && shadowOf(menu).isShowing()) {
      for (int i = 0; i < menu.getMenu().size(); i++) {
        MenuItem item = menu.getMenu().getItem(i);
        if (label.equals(String.valueOf(item.getTitle()))) {
          menu.dismiss();
          shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
          settle(300);
          return true;
        }
      }
    }
    // Only when no view carries the whole step as its label: output-1=kʼ sets kʼ as the text of
    // output-1. An = at index 0 never counts as this form, and the step fails unless the target is
    // an EditText.
    if (view == null && kind.equals("tap") && step.indexOf('=') > 0) {
      view = find(step.substring(0, step.indexOf('=')));
      if (view instanceof EditText) ((EditText) view).setText(step.substring(step.indexOf('=') + 1));
      settle(300);
      return view instanceof EditText;
    }
    if (view == null) return false;
    // A list found through one of its items gets that item selected (Spinner) or clicked, not the
    // whole view tapped.
    if (view instanceof AdapterView) pick((AdapterView<?>) view, label);
    else if (kind.equals("long")) view.performLongClick();
    else if (kind.equals("up")) swipeUp(view);
    else if (kind.equals("hold")) hold(view);
    else if (view instanceof EditText) focus((EditText) view);
    else view.performClick();
    settle(300);
    return true;
  }

  /** The system's own steps: restart, resume, cursor:N and document:PATH; false for any other. */
  private static boolean system(String step) throws Exception {
    // resume pauses and resumes the launcher activity and gives it window focus again. document:
    // returns its own result, so with no pending request the step fails without a settle.
    if (step.equals("restart")) launch();
    else if (step.equals("resume")) launched.pause().resume().windowFocusChanged(true);
    else if (step.startsWith("cursor:")) cursor(Integer.parseInt(step.substring(7)));
    else if (step.startsWith("document:")) return document(step.substring(9));
    else return false;
    settle(300);
    return true;
  }

  /** The system's part when the cursor moves: the keyboard learns the old and new selection. */
  private static void cursor(int at) {
    // Passes the old selection, the new one and the current composing span, as the system reports
    // a cursor move to an input method.
    int oldStart = field.getSelectionStart(), oldEnd = field.getSelectionEnd();
    field.setSelection(at);
    ime.onUpdateSelection(oldStart, oldEnd, at, at,
        BaseInputConnection.getComposingSpanStart(field.getText()), BaseInputConnection.getComposingSpanEnd(field.getText()));
  }

  /** The document picker's part: the latest request gets a document that reads or writes path. */
  private static boolean document(String path) throws Exception {
    ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
    if (request == null) return false;
    // The path is encoded into the Uri, and the file is read for an open request or written to for
    // any other request.
    Uri document = Uri.parse("content://documents/" + Uri.encode(path));
    if (Intent.ACTION_OPEN_DOCUMENT.equals(request.intent.getAction())) {
      shadowOf(app.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(Files.readAllBytes(Path.of(path))));
    } else {
      shadowOf(app.getContentResolver()).registerOutputStream(document, new FileOutputStream(path));
    }
    shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(document));
    settle(300);
    return true;
  }

  private static void pick(AdapterView<?> list, String label) {
    // Every item whose string equals the label is selected or clicked, not just the first.
    for (int i = 0; i < list.getCount(); i++) {
      if (!label.equals(String.valueOf(list.getItemAtPosition(i)))) continue;
      if (list instanceof Spinner) list.setSelection(i);
      else list.performItemClick(null, i, i);
    }
  }

  private static MotionEvent touch(int action, float y) {
    long now = SystemClock.uptimeMillis();
    // The touch lies at 10 pixels plus y inside the view, so swipeUp moves 100 and then 200 pixels
    // upward.
    return MotionEvent.obtain(now, now, action, 10, 10 + y, 0);
  }

  private static void hold(View view) {
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0));
    // The main looper's clock advances a full second between down and up, so pending long-press
    // and repeat callbacks run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0));
  }

  private static void swipeUp(View view) {
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0));
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -100));
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, -200));
  }

  /**
   * The first shown view labelled so: the keyboard, then the open dialogs (newest first), then the
   * activity, then the host's fields.
   */
  static View find(String label) {
    View found = find(keyboard, label);
    for (Dialog dialog : dialogs()) if (found == null) found = find(dialog.getWindow().getDecorView(), label);
    if (found == null) found = find(app.getWindow().getDecorView(), label);
    return found != null ? found : find(host.getWindow().getDecorView(), label);
  }

  static View find(View view, String label) {
    // A hidden view and everything under it is skipped. A match is an exact content description or
    // exact text, and a list matches when one of its items does, returning the list itself.
    if (!view.isShown()) return null;
    if (label.equals(String.valueOf(view.getContentDescription()))
        || (view instanceof TextView && label.contentEquals(((TextView) view).getText()))) return view;
    if (view instanceof AdapterView) {
      AdapterView<?> list = (AdapterView<?>) view;
      for (int i = 0; i < list.getCount(); i++) if (label.equals(String.valueOf(list.getItemAtPosition(i)))) return view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), label);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** The labels a view shows: each shown text, with its content description in brackets. */
  static String labels(View view) {
    List<String> out = new ArrayList<>();
    collect(view, out);
    return String.join(" · ", out);
  }

  private static void collect(View view, List<String> out) {
    if (!view.isShown()) return;
    CharSequence description = view.getContentDescription();
    String text = view instanceof TextView ? ((TextView) view).getText().toString().replace('\n', ' ') : "";
    // Views with neither text nor description are left out. A button showing OK with description
    // ok is listed as "OK [ok]".
    if (!text.isEmpty() || description != null) out.add(text + (description == null ? "" : " [" + description + "]"));
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
  }

  private static void screenshot(View view, String name) throws Exception {
    // A view not laid out has zero size; it is skipped because a bitmap needs positive dimensions.
    // The file goes under target, which must already exist.
    if (view.getWidth() == 0 || view.getHeight() == 0) return;
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screenshot: target/" + name);
  }
}
