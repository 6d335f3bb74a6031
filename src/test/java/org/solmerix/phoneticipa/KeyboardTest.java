/*
 * Drives PhoneticIME with the taps a user would make, bound by Start.launch to an EditText that
 * stands for another app's field, and checks what the field holds and what the keyboard shows. The
 * @Before relaunch gives every test a fresh process. Preferences written earlier in the same test
 * stay, so the tests that relaunch midway check what survives a restart. Labels such as key-h,
 * hanzi-好-hao, ipa-好-hao and reading-hao4 are matched against view text and content descriptions,
 * searching the keyboard first.
 */
package org.solmerix.phoneticipa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.solmerix.phoneticipa.Start.*;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodInfo;
import android.widget.EditText;
import android.widget.PopupMenu;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/** What the keyboard does, each through PhoneticIME bound to a field. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
  @Before public void start() throws Exception {
    launch();
  }

  static String typed() {
    return field.getText().toString();
  }

  /**
   * 好 is ambiguous, so tapping its IPA opens the reading choice instead of committing; the IPA
   * goes in only once hao4 is picked. digit-1 then commits the first candidate, 厌恶, as spaced IPA,
   * and ↵ commits the unconverted letters xq as typed.
   */
  @Test public void pinyinCommitsIpaAfterTheReadingIsPicked() throws Exception {
    tap("key-h", "key-a", "key-o");
    assertEquals("1  好", shown("hanzi-好-hao"));
    assertEquals("选择读音…", shown("ipa-好-hao"));
    tap("ipa-好-hao", "reading-hao4");
    assertEquals("xau˥˩", typed());
    tap("key-y", "key-a", "key-n", "key-w", "key-u", "digit-1");
    assertEquals("xau˥˩jan˥˩ wu˥˩", typed());
    tap("key-x", "key-q", "↵");
    assertEquals("xau˥˩jan˥˩ wu˥˩xq", typed());
  }

  /**
   * Tapping a hanzi candidate commits characters. After output-mode is switched, digit-1 and space
   * also commit characters, giving 的 and then 好. The mode label survives a relaunch.
   */
  @Test public void wordsCommitAsHanziAndTheOutputModeIsKept() throws Exception {
    tap("key-h", "key-a", "key-o", "hanzi-好-hao", "output-mode");
    assertEquals("汉字", shown("output-mode"));
    tap("key-d", "key-e", "digit-1", "key-h", "key-a", "key-o", "空格");
    assertEquals("好的好", typed());
    launch();
    assertEquals("汉字", shown("output-mode"));
  }

  /**
   * A long press reopens the readings even when a default reading already shows. Picking di4
   * changes the shown IPA and shows a status line, but nothing is committed until the IPA is
   * tapped again.
   */
  @Test public void longPressReopensTheReadingsAndKeepsTheChoice() throws Exception {
    tap("key-d", "key-e");
    assertEquals("tɤ", shown("ipa-的-de"));
    tap("long:ipa-的-de");
    assertNotNull(find("reading-di2"));
    tap("reading-di4");
    assertEquals("读音已选择，点击音标上屏", shown("读音已选择，点击音标上屏"));
    assertEquals("ti˥˩", shown("ipa-的-de"));
    tap("ipa-的-de");
    assertEquals("ti˥˩", typed());
  }

  /**
   * With the default six per page, › shows page two, whose first entry is 郝. ‹ returns to page
   * one, where digit-2 picks 号. After choosing 3 per page and saving, page two starts with 毫, the
   * fourth candidate overall.
   */
  @Test public void pagesFollowTheSchemesPageSize() throws Exception {
    tap("output-mode", "key-h", "key-a", "key-o", "›", "digit-1", "key-h", "key-a", "key-o", "›", "‹", "digit-2");
    assertEquals("郝号", typed());
    tap("3 个", "保存方案");
    // Input is started again on the field, as the system would do when it regains focus.
    focus(field);
    tap("key-h", "key-a", "key-o", "›", "digit-1");
    assertEquals("郝号毫", typed());
  }

  @Test public void rulesAreListedPickedAndARefusedRuleBlocksIpa() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // A stored rule id that matches no rule makes the lookup fail: a message shows and no
    // candidates appear. The menu still lists the Beijing rule, checked; picking it stores beijing
    // and brings the readings back.
    context.getSharedPreferences("input-rules", Context.MODE_PRIVATE).edit().putString("rule", "gone").commit();
    launch();
    tap("key-h", "key-a", "key-o");
    assertEquals("查询失败：转写规则读取失败，请重新选择规则", shown("查询失败：转写规则读取失败，请重新选择规则"));
    assertNull(find("hanzi-好-hao"));
    tap("transcription-rules");
    PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
    MenuItem rule = menu.getMenu().getItem(0);
    assertEquals("Standard Chinese Beijing", rule.getTitle().toString());
    assertTrue(rule.isChecked());
    tap("Standard Chinese Beijing");
    assertEquals("beijing", context.getSharedPreferences("input-rules", Context.MODE_PRIVATE).getString("rule", ""));
    assertEquals("选择读音…", shown("ipa-好-hao"));
  }

  /**
   * In IPA mode the keys show IPA letters. The committed text is built up as follows: k; then ɠ
   * from the choices of g; ↓ from the voqs combination; / and ˥ from the symbol layer; and ∅ from
   * digit-0 after ABC. Shift changes key-a to show ɑ, and the keyboard mode survives a relaunch.
   */
  @Test public void ipaKeyboardCommitsSymbolsAndOpensThePicker() throws Exception {
    tap("keyboard-mode");
    assertEquals("ɡ", shown("key-g"));
    tap("key-k", "key-g", "symbol-choice-g-2", "long:key-k");
    assertNotNull(find("symbol-picker"));
    tap("symbol-picker-close");
    assertNull(find("symbol-picker"));
    tap("key-v", "组合输入 · voqs", "symbol-choice-voqs-0", "shift");
    assertEquals("ɑ", shown("key-a"));
    tap("符号", "key-/", "symbol-choice-/-0", "key-\\", "symbol-choice-\\-0", "ABC", "digit-0");
    assertEquals("kɠ↓/˥∅", typed());
    launch();
    assertEquals("IPA", shown("keyboard-mode"));
  }

  /**
   * Swiping up on digits builds a tone code whose candidates include the superscript and
   * plain-digit forms. After digit-5 and space, the field ends with the 214 tone letters followed
   * by ˥. A swipe while letters are composing is refused with a prompt.
   */
  @Test public void tonesSwipeUpAndWaitForAnOpenComposition() throws Exception {
    tap("up:digit-2", "up:digit-1", "up:digit-4");
    assertEquals("tone:214", shown("composition-code"));
    assertNotNull(find("hanzi-²¹⁴-"));
    assertNotNull(find("hanzi-214-"));
    tap("digit-5", "空格");
    assertEquals("˨˩˦˥", typed());
    tap("key-h", "up:digit-3");
    assertEquals("先确认当前候选，再输入声调", shown("先确认当前候选，再输入声调"));
  }

  /**
   * The typed letters and : from the symbol layer enter code input, so none of them reach the
   * field. The voqs code then lists its symbols, and tapping Œ commits it.
   */
  @Test public void codeInputListsTheSymbolsOfACode() throws Exception {
    tap("key-c", "key-o", "key-d", "key-e", "符号", "key-:", "ABC", "key-v", "key-o", "key-q", "key-s");
    assertEquals("code:voqs", shown("composition-code"));
    tap("hanzi-Œ-");
    assertEquals("Œ", typed());
  }

  /**
   * The IPA Plus panel commits each tapped symbol straight away, ʃ twice and then Œ from the VoQS
   * tab, and it stays open until closed. While a composition is open the panel is refused and a
   * prompt shows.
   */
  @Test public void ipaPlusCommitsSymbolsUntilClosedAndRefusesWhileComposing() throws Exception {
    tap("keyboard-plus", "plus-ipa-0283", "plus-ipa-0283", "VoQS", "plus-voqs-0152");
    assertNotNull(find("extIPA"));
    tap("plus-close");
    assertNull(find("plus-close"));
    assertEquals("ʃʃŒ", typed());
    tap("key-h", "keyboard-plus");
    assertNull(find("plus-close"));
    assertEquals("先确认当前候选，再打开音标表", shown("先确认当前候选，再打开音标表"));
  }

  @Test public void editingKeysDeleteSpaceEnterAndPasswordFields() throws Exception {
    tap("key-x", "backspace");
    assertEquals("", typed());
    // Backspace during a composition removes the last composing letter only.
    tap("key-h", "key-a", "backspace");
    assertEquals("h", shown("composition-code"));
    // The arguments are the old selection 1–1, the new selection 0–0 and the composing span 0–1.
    // Moving the cursor drops the composition, and the idle hint shows again.
    ime.onUpdateSelection(1, 1, 0, 0, 0, 1);
    assertEquals("拼音 → 音标", shown("composition-code"));
    field.setText("ab𝕒");
    field.setSelection(field.length());
    // The last character is a surrogate pair, and one backspace removes both halves.
    tap("backspace");
    assertEquals("ab", typed());
    field.setSelection(0, 1);
    // With 0–1 selected, backspace removes only a, then space and ↵ are inserted at the cursor.
    tap("backspace", "空格", "↵");
    assertEquals(" \nb", typed());
    field.setText("abcdefgh");
    field.setSelection(8);
    View delete = find("backspace");
    // Holding backspace past the long-press timeout repeats deletion, so at least three of the
    // eight characters go.
    long now = SystemClock.uptimeMillis();
    delete.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
    delete.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
    assertTrue(typed(), typed().length() <= 5);
    int[] action = {0};
    field.setOnEditorActionListener((view, id, event) -> (action[0] = id) > 0);
    // The keyboard reads the same EditorInfo object, so with a search action ↵ sends
    // IME_ACTION_SEARCH to the field instead of inserting a newline.
    editor.imeOptions = EditorInfo.IME_ACTION_SEARCH;
    tap("↵");
    assertEquals(EditorInfo.IME_ACTION_SEARCH, action[0]);
    EditText password = new EditText(host);
    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    focus(password);
    // In a password field letters and digits go in directly without a composition.
    tap("key-h", "digit-1");
    assertEquals("h1", password.getText().toString());
    // The service metadata declares next-keyboard switching and names SettingsActivity as the
    // settings screen. 🌐 only has to be found and tapped.
    ResolveInfo service = app.getPackageManager().queryIntentServices(new Intent(InputMethod.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
    InputMethodInfo info = new InputMethodInfo(app, service);
    assertTrue(info.supportsSwitchingToNextInputMethod());
    assertEquals(SettingsActivity.class.getName(), info.getSettingsActivity());
    tap("🌐");
  }

  @Test public void guideReplacesTheKeysUntilBack() throws Exception {
    tap("说明");
    assertNotNull(find("usage-guide"));
    assertNull(find("key-h"));
    tap("返回键盘");
    assertNotNull(find("key-h"));
  }

  @Test public void updateBannerOpensTheSettingsApp() throws Exception {
    // The stub feed is stored as the latest known update, so the keyboard shows its banner without
    // a network check.
    String feed = Files.readString(Path.of("stubs/feed/releases/phonetic-ipa-ime/update.json"));
    RuntimeEnvironment.getApplication().getSharedPreferences("updates", Context.MODE_PRIVATE).edit().putString("latest", feed).commit();
    launch();
    // Drains every activity started during launch, so the next one read is the one the banner
    // opens.
    while (shadowOf(app).getNextStartedActivity() != null) { }
    tap("新版本 0.2.0 可用 · 点此下载");
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
  }
}
