/*
 * Drives the settings app, SettingsActivity as opened from the launcher, together with the
 * keyboard bound in the same launch, so edits made in the app are checked by typing. Steps go
 * through Start.tap, which looks in the keyboard before the app; tapApp is for labels that both
 * show. The update test runs a local server process on copied feed files. It polls with await,
 * because checks finish off the main thread.
 */
package org.solmerix.phoneticipa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.solmerix.phoneticipa.Start.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the settings app does, each through SettingsActivity as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  @Before public void start() throws Exception {
    launch();
  }

  /** Taps a view of the app itself, where the keyboard shows the same label. */
  static void tapApp(String label) throws Exception {
    find(app.getWindow().getDecorView(), label).performClick();
    settle(300);
  }

  /**
   * The next activity the app started, or null. Each call consumes one.
   */
  static Intent opened() {
    return shadowOf(app).getNextStartedActivity();
  }

  @Test public void keyMappingIsEditedSavedAndTypedByTheKeyboard() throws Exception {
    // A second output, kʼ, is added to k and saved. IPA Plus then fills output 0 with ʃʰ by
    // appending ʰ to ʃ, and undo brings back k. A code containing a space is refused on save, and
    // after a relaunch the saved kʼ is choice 1 of key k.
    tap("edit-key-k", "＋ 候选", "output-1=kʼ", "保存方案");
    assertEquals("方案已保存", shown("方案已保存"));
    tapApp("IPA Plus");
    tap("plus-ipa-0283", "追加到当前候选", "plus-ipa-02b0", "plus-close");
    assertEquals("ʃʰ", shown("output-0"));
    tap("撤销编辑");
    assertEquals("k", shown("output-0"));
    tap("mapping-code=k k", "保存方案");
    assertEquals("编码不能包含空白或控制字符", shown("编码不能包含空白或控制字符"));
    launch();
    tap("keyboard-mode", "key-k", "symbol-choice-k-1");
    assertEquals("kʼ", field.getText().toString());
  }

  @Test public void longPressListsCombinations() throws Exception {
    // A long press on v lists two entries, the second being the voqs combination with its outputs.
    // Choosing it loads voqs and its first output into the editor.
    tap("long:edit-key-v");
    List<String> items = Stream.of(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).map(String::valueOf).collect(Collectors.toList());
    assertEquals(2, items.size());
    assertTrue(items.get(1), items.get(1).startsWith("voqs · 组合输入　↓  Œ"));
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    settle(100);
    assertEquals("voqs", shown("mapping-code"));
    assertEquals("↓", shown("output-0"));
  }

  /**
   * Exporting writes cin through the output stream registered for the document Uri. The changed
   * text, with k mapped to kʰ, is imported back through the same Uri, and a JSON export then
   * carries kʰ and the default page size of 6.
   */
  @Test public void schemesExportAndImportThroughDocuments() throws Exception {
    Uri document = Uri.parse("content://documents/scheme");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    shadowOf(app.getContentResolver()).registerOutputStream(document, written);
    tap("导出 IPA");
    Intent request = shadowOf(app).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
    shadowOf(app).receiveResult(request, Activity.RESULT_OK, new Intent().setData(document));
    String cin = written.toString(StandardCharsets.UTF_8);
    assertTrue(cin.contains("%chardef begin\n") && cin.contains("\nk\tk\n"));
    byte[] changed = cin.replace("\nk\tk\n", "\nk\tkʰ\n").getBytes(StandardCharsets.UTF_8);
    shadowOf(app.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(changed));
    tap("导入");
    shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(document));
    assertEquals("方案已导入", shown("方案已导入"));
    tap("edit-key-k");
    assertEquals("kʰ", shown("output-0"));
    // The same output stream is reused, so it is emptied before the second export.
    written.reset();
    tap("导出 JSON");
    shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(document));
    JSONObject json = new JSONObject(written.toString(StandardCharsets.UTF_8));
    assertEquals("kʰ", json.getJSONObject("sequences").getJSONArray("k").getString(0));
    assertEquals(6, json.getInt("pageSize"));
  }

  @Test public void typingTrialOpensTheSystemsSettingsAndTakesTyping() throws Exception {
    // The enable button opens the system input-method settings. After switching, the typing area
    // takes focus, and the keyboard commits into it.
    tap("试打", "启用键盘");
    assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, opened().getAction());
    tap("切换键盘");
    focus((EditText) find("typing-area"));
    tap("key-h", "key-a", "key-o", "hanzi-好-hao");
    assertEquals("好", ((EditText) find(app.getWindow().getDecorView(), "typing-area")).getText().toString());
  }

  @Test public void guideTabLinksTheTutorialAndReplaysTheTour() throws Exception {
    // Finishes the four-step tour first, so it no longer covers the guide tab; replaying it starts
    // again at step 1.
    tap("下一步", "下一步", "下一步", "开始使用");
    tapApp("说明");
    assertNotNull(find(app.getWindow().getDecorView(), "usage-guide"));
    tap("打开完整图文教程（网页） ↗");
    assertEquals("https://www.glyphworks.example/ipa-ime-guide/?platform=android", opened().getDataString());
    tap("重新查看上手教学");
    assertEquals("1 / 4", shown("1 / 4"));
  }

  @Test public void onboardingShowsOnceUntilFinished() throws Exception {
    assertEquals("1 / 4", shown("1 / 4"));
    // Going forward and back still counts steps correctly. Leaving at step 4 without finishing
    // shows the tour again from step 1 after a relaunch, but once it is finished no dialog
    // appears, even after another launch.
    tap("下一步", "下一步", "上一步", "下一步", "下一步");
    assertEquals("4 / 4", shown("4 / 4"));
    launch();
    assertEquals("1 / 4", shown("1 / 4"));
    tap("下一步", "下一步", "下一步", "开始使用");
    assertNull(dialog());
    launch();
    assertNull(dialog());
  }

  /** Settles until the label shows, for work on the update threads. */
  static void await(String label) throws Exception {
    // Polls up to 100 times at 100 ms or more each, about ten seconds, then fails if the label
    // never showed.
    for (int i = 0; i < 100 && find(label) == null; i++) settle(100);
    assertNotNull(label, find(label));
  }

  @Test public void updatesAskBothFeedsAndReportWhatTheyFound() throws Exception {
    // With no server running, the check made at launch reports that the service cannot be reached.
    assertEquals("暂时无法连接更新服务，请稍后重试", shown("update-status"));
    // The feeds are copied to a temporary directory so the test can rewrite and delete them
    // without touching the stubs; the server serves that copy.
    Path feeds = Files.createTempDirectory("feed");
    try (Stream<Path> files = Files.walk(Path.of("stubs/feed"))) {
      for (Path file : (Iterable<Path>) files::iterator) {
        Files.copy(file, feeds.resolve(Path.of("stubs/feed").relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
      }
    }
    Path update = feeds.resolve("releases/phonetic-ipa-ime/update.json");
    Path latest = feeds.resolve("example-author/phonetic-ipa-ime/ipa-prototype/updates/latest.json");
    String newer = Files.readString(update);
    Process server = new ProcessBuilder("java", "stubs/UpdateServer.java", feeds.toString()).redirectErrorStream(true).start();
    try {
      // Blocks until the server prints its first line, so the checks below start only after it has
      // begun.
      new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
      // Both feeds older gives up to date. With one feed deleted, the check reports one source
      // unreachable. With one feed newer, the new version is reported.
      Files.writeString(update, newer.replace("0.2.0", "0.1.9"));
      Files.writeString(latest, newer.replace("0.2.0", "0.1.9"));
      tap("检查更新");
      await("已是最新版本");
      Files.delete(latest);
      tap("检查更新");
      await("已检查一个来源，另一来源暂时无法连接");
      Files.writeString(update, newer);
      tap("检查更新");
      await("发现新版本 0.2.0");
      tap("GitHub 下载");
      assertEquals("https://github.com/example-author/phonetic-ipa-ime/releases/download/v0.2.0/phonetic-ipa-0.2.0.apk", opened().getDataString());
      // Once a newer version is known, the keyboard shows the download banner.
      focus(field);
      assertNotNull(find("新版本 0.2.0 可用 · 点此下载"));
      // Resuming shows the update dialog. After 稍后 it stays away on the next resume.
      launched.pause().resume();
      settle(300);
      assertNotNull(find(dialog().getWindow().getDecorView(), "稍后"));
      tap("稍后");
      launched.pause().resume();
      settle(300);
      assertNull(dialog());
    } finally {
      // Destroyed in finally so a failing step does not leave the process running.
      server.destroy();
      server.waitFor();
    }
  }

  @Test public void licencesAndTheWebsiteOpen() throws Exception {
    tap("来源与许可");
    // The licence dialog shows the text whose heading is "# Sources and licences"; the site link
    // opens in the browser.
    assertTrue(labels(dialog().getWindow().getDecorView()).contains("# Sources and licences"));
    tap("关闭", "Glyphworks 官网 ↗");
    assertEquals("https://www.glyphworks.example/", opened().getDataString());
  }
}
