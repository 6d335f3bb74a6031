/*
 * Exercises Engine on its own: copying checked resources into a directory named from the manifest
 * hash, refusing a resource whose hash does not match, the text shown when start fails,
 * pinyin-to-IPA readings, symbol lookups, and saving, importing and normalizing a keymap scheme.
 * Most tests get their Engine from engine(), which relaunches through Start.launch. Each call
 * therefore sees a freshly started shared engine, rebuilt from what is on disk. message() turns an
 * expected exception into its text, so a refusal can be compared word for word.
 */
package org.solmerix.phoneticipa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.solmerix.phoneticipa.Start.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine start and the engine's rules, through Engine as Engine.get builds it. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
  /**
   * The relaunch comes first because launch drops the shared engine future. The Engine returned is
   * then rebuilt from the files and preferences left by earlier steps, which is how the scheme
   * test checks that a save persisted.
   */
  static Engine engine() throws Exception {
    launch();
    return Engine.get(app).get();
  }

  /**
   * Returns the message of the exception the action throws. An action that completes throws
   * AssertionError instead, so a test expecting a refusal fails when nothing is refused. Only
   * Exception is caught, so an Error raised inside the action passes through unchanged.
   */
  static String message(ThrowingRunnable action) {
    try {
      action.run();
    } catch (Exception error) {
      return error.getMessage();
    }
    throw new AssertionError("no error");
  }

  /**
   * Lets the test lambdas throw checked exceptions, which Runnable cannot.
   */
  interface ThrowingRunnable {
    void run() throws Exception;
  }

  /**
   * A directory with the ipa- prefix and a different 16-hex suffix stands for a copy made under
   * another manifest. After start it must be gone, and the new directory must hold every copied
   * file plus the ready marker.
   */
  @Test public void startCopiesTheCheckedResourcesAndDropsOlderCopies() throws Exception {
    File files = RuntimeEnvironment.getApplication().getFilesDir();
    File older = new File(files, "ipa-0123456789abcdef");
    assertTrue(older.mkdirs());
    Engine engine = engine();
    assertFalse(older.exists());
    assertTrue(engine.directory.getName().matches("ipa-[0-9a-f]{16}"));
    for (String name : new String[] {"lookup.sqlite", "keymap.cin", "plus-catalog.json", "THIRD_PARTY.md", "ready"}) {
      assertTrue(name, new File(engine.directory, name).isFile());
    }
    assertNotNull(find("键位设置"));
  }

  /**
   * Packs an asset zip whose manifest lists a hash that cannot match the keymap bytes beside it.
   * Engine is then built directly on a context that serves only those assets, and it must refuse,
   * naming the file.
   */
  @Test public void aMismatchingResourceIsRefused() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    File apk = new File(context.getCacheDir(), "assets.apk");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
      zip.putNextEntry(new ZipEntry("assets/IPA/apple-resource-manifest.json"));
      zip.write("{\"files\":{\"keymap.cin\":\"0000\"}}".getBytes(StandardCharsets.UTF_8));
      zip.putNextEntry(new ZipEntry("assets/IPA/keymap.cin"));
      zip.write("%chardef begin\na\ta\n%chardef end\n".getBytes(StandardCharsets.UTF_8));
    }
    // Reflection creates an AssetManager and adds the zip as its only asset path, so getAssets in
    // the wrapper below serves just these two entries.
    AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
    AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
    Context other = new ContextWrapper(context) {
      @Override public AssetManager getAssets() {
        return assets;
      }
    };
    assertEquals("音标资料校验失败：keymap.cin", message(() -> new Engine(other)));
  }

  /**
   * Computes the directory name start would use, ipa- plus the first 16 hex digits of the SHA-256
   * of the manifest, and puts a plain file there so that creating the directory fails. The same
   * failure text must then appear both in the keyboard view and in the app window.
   */
  @Test public void aFailedStartShowsInTheAppAndTheKeyboard() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    byte[] manifest = context.getAssets().open("IPA/apple-resource-manifest.json").readAllBytes();
    StringBuilder version = new StringBuilder();
    // value & 255 lifts the signed byte into 0–255, so %02x gives exactly two digits: byte -1
    // becomes ff rather than ffffffff.
    for (byte value : MessageDigest.getInstance("SHA-256").digest(manifest)) version.append(String.format("%02x", value & 255));
    assertTrue(new File(context.getFilesDir(), "ipa-" + version.substring(0, 16)).createNewFile());
    launch();
    String failure = "资料载入失败：java.io.IOException: 无法创建音标资料目录";
    assertEquals(failure, ((android.widget.TextView) find(keyboard, failure)).getText().toString());
    assertEquals(failure, ((android.widget.TextView) find(app.getWindow().getDecorView(), failure)).getText().toString());
  }

  /**
   * 好 has two options and no default, so text is empty, ambiguous is true and selected is -1. 的
   * has three options yet still yields text, so ambiguity does not follow from the option count
   * alone. Syllables of a word are joined with a space, and a word with no data gives an empty,
   * unambiguous result with no parts.
   */
  @Test public void readingsAreSettledAmbiguousOrJoined() throws Exception {
    Engine engine = engine();
    JSONObject good = engine.reading("好", "hao");
    assertTrue(good.getBoolean("ambiguous"));
    assertEquals("", good.getString("text"));
    JSONObject part = good.getJSONArray("parts").getJSONObject(0);
    assertEquals(-1, part.getInt("selected"));
    assertEquals("[{\"pinyin\":\"hao3\",\"ipa\":\"xau˨˩˦\"},{\"pinyin\":\"hao4\",\"ipa\":\"xau˥˩\"}]", part.getJSONArray("options").toString());
    JSONObject of = engine.reading("的", "de");
    assertFalse(of.getBoolean("ambiguous"));
    assertEquals("tɤ", of.getString("text"));
    assertEquals(3, of.getJSONArray("parts").getJSONObject(0).getJSONArray("options").length());
    assertEquals("jan˥˩ wu˥˩", engine.reading("厌恶", "yan wu").getString("text"));
    assertEquals("{\"text\":\"\",\"ambiguous\":false,\"parts\":[]}", engine.reading("无词", "wu ci").toString());
  }

  /**
   * Each row is a word, its space-separated pinyin and the expected Beijing IPA. The word doubles
   * as the assertion message, so a failing row names itself. Some syllables, such as sheng in 学生
   * and you in 朋友, carry no tone letters.
   */
  @Test public void beijingTranscribesEachKindOfSyllable() throws Exception {
    Engine engine = engine();
    String[][] cases = {
        {"学生", "xue sheng", "ɕɥɛ˧˥ ʂəŋ"}, {"知道", "zhi dao", "ʈʂɻ̩˥ tau˥˩"}, {"四", "si", "sɹ̩˥˩"},
        {"一", "yi", "ji˥"}, {"五", "wu", "wu˨˩˦"}, {"去", "qu", "tɕʰy˥˩"}, {"月", "yue", "ɥɛ˥˩"},
        {"略", "lüe", "lɥɛ˥˩"}, {"女儿", "nü er", "ny˨˩˦ aɚ˧˥"}, {"用", "yong", "jʊŋ˥˩"}, {"对", "dui", "twei˥˩"},
        {"春天", "chun tian", "ʈʂʰwən˥ tʰjan˥"}, {"六", "liu", "ljou˥˩"}, {"军", "jun", "tɕyn˥"}, {"朋友", "peng you", "pʰəŋ˧˥ jou"}};
    for (String[] item : cases) assertEquals(item[0], item[2], engine.reading(item[0], item[1]).getString("text"));
  }

  /**
   * tone:214 gives the same contour in three forms: tone letters, superscript digits and plain
   * digits. An empty tone code and an unknown code: both give an empty array, while a plain key
   * returns its own sequence.
   */
  @Test public void symbolsGiveToneFormsAndCodeOutputs() throws Exception {
    Engine engine = engine();
    assertEquals("[\"˨˩˦\",\"²¹⁴\",\"214\"]", engine.symbols("tone:214").toString());
    assertEquals("[]", engine.symbols("tone:").toString());
    assertEquals("↓", engine.symbols("code:voqs").getString(0));
    assertEquals("[\"k\"]", engine.symbols("k").toString());
    assertEquals("[]", engine.symbols("code:none").toString());
  }

  /**
   * The scheme is changed, saved with loadProfile, then read back from a freshly started engine.
   * The ¹ put under "1" reappears at index 7 of the backslash sequence, so digit codes are merged
   * into it on save. A cin export is then imported and must export identically, keeping the
   * hotkeys.
   */
  @Test public void aSchemeIsSavedReloadedExportedAndReadBack() throws Exception {
    Engine engine = engine();
    JSONObject scheme = engine.profile();
    scheme.put("pageSize", 4).getJSONObject("sequences").put("k", new JSONArray().put("k").put(" ").put("#"))
        .put("#", new JSONArray().put("%")).put("1", new JSONArray().put("¹"));
    scheme.put("hotkeys", new JSONArray().put(new JSONObject().put("modifiers", 2).put("virtualKey", 65).put("output", "ɑ")));
    engine.loadProfile(scheme, true);
    Engine reloaded = engine();
    JSONObject saved = reloaded.profile();
    assertEquals(4, saved.getInt("pageSize"));
    assertEquals("[\"k\",\" \",\"#\"]", saved.getJSONObject("sequences").getJSONArray("k").toString());
    assertEquals("¹", saved.getJSONObject("sequences").getJSONArray("\\").getString(7));
    reloaded.importBytes(Engine.cin(saved).getBytes(StandardCharsets.UTF_8), false);
    assertEquals(Engine.cin(saved), Engine.cin(reloaded.profile()));
    assertEquals(2, reloaded.profile().getJSONArray("hotkeys").getJSONObject(0).getInt("modifiers"));
    assertEquals("[\"k\",\" \",\"#\"]", reloaded.symbols("k").toString());
    // Outside chardef a # line is a comment, but inside it "#\t♯" is an ordinary code. k is
    // separated from its output by several spaces rather than a tab, and both entries must still
    // import.
    String ordinary = "%gen_inp\n%keyname begin\na ㄅ\n%keyname end\n# a comment\n%chardef begin\nk    kʰ\n#\t♯\n%chardef end\n";
    reloaded.importBytes(ordinary.getBytes(StandardCharsets.UTF_8), false);
    assertEquals("{\"k\":[\"kʰ\"],\"#\":[\"♯\"]}", reloaded.profile().getJSONObject("sequences").toString());
    // The imported cin sets no page size, and the earlier 4 stays.
    assertEquals(4, reloaded.profile().getInt("pageSize"));
  }

  /**
   * Each broken input is refused with a message naming the problem, and the line where there is
   * one. After all four refusals the engine still maps k to k, so a failed import leaves the
   * loaded scheme untouched.
   */
  @Test public void aBrokenCinIsRefusedAndTheOldTableKept() throws Exception {
    Engine engine = engine();
    assertEquals("第 3 行缺少候选", message(() -> engine.importBytes("%gen_inp\n%chardef begin\nk\n%chardef end\n".getBytes(StandardCharsets.UTF_8), false)));
    assertEquals("缺少 %chardef end", message(() -> engine.importBytes("%chardef begin\nk\tq\n".getBytes(StandardCharsets.UTF_8), false)));
    assertEquals("缺少 %chardef begin", message(() -> engine.importBytes("k\tq\n".getBytes(StandardCharsets.UTF_8), false)));
    assertEquals("第 1 行组合键缺少候选", message(() -> engine.importBytes("%ipa_hotkey 2 65\n%chardef begin\nk\tq\n%chardef end\n".getBytes(StandardCharsets.UTF_8), false)));
    assertEquals("[\"k\"]", engine.symbols("k").toString());
    assertEquals("[\"k\"]", engine.profile().getJSONObject("sequences").getJSONArray("k").toString());
  }

  /**
   * normalize is static and is checked here without any engine. Each refused scheme is paired with
   * its expected message, and the JSON doubles as the assertion message.
   */
  @Test public void normalizeRefusesBadSchemesAndMergesDigitCodes() throws Exception {
    String[][] refused = {
        {"{\"format\":\"other\",\"version\":1,\"sequences\":{\"a\":[\"a\"]}}", "不支持的方案版本"},
        {"{\"format\":\"phonetic-ipa-keymap\",\"version\":1,\"layout\":\"99\",\"sequences\":{\"a\":[\"a\"]}}", "键盘规模无效"},
        {"{\"format\":\"phonetic-ipa-keymap\",\"version\":1,\"pageSize\":10,\"sequences\":{\"a\":[\"a\"]}}", "每页候选应为 3–9"},
        {"{\"format\":\"phonetic-ipa-keymap\",\"version\":1,\"sequences\":{}}", "码表为空或过大"},
        {"{\"format\":\"phonetic-ipa-keymap\",\"version\":1,\"sequences\":{\"a b\":[\"a\"]}}", "编码不能包含空白或控制字符"},
        {"{\"format\":\"phonetic-ipa-keymap\",\"version\":1,\"sequences\":{\"a\":[]}}", "候选数量无效"},
        {"{\"format\":\"phonetic-ipa-keymap\",\"version\":1,\"sequences\":{\"a\":[\"a\\tb\"]}}", "候选不能为空或包含换行"},
        {"{\"format\":\"phonetic-ipa-keymap\",\"version\":1,\"sequences\":{\"a\":[\"a\"]},\"hotkeys\":["
            + "{\"modifiers\":1,\"virtualKey\":65,\"output\":\"a\"},{\"modifiers\":1,\"virtualKey\":65,\"output\":\"b\"}]}", "组合键无效或重复"}};
    for (String[] item : refused) assertEquals(item[0], item[1], message(() -> Engine.normalize(new JSONObject(item[0]))));
    JSONArray many = new JSONArray();
    for (int i = 0; i < 150; i++) many.put("x");
    // Digit codes are merged into the backslash code in ascending digit order after its own
    // entries: ˥, then a from 1, then b from 2, although 2 is listed first. With no pageSize
    // given, the result has 6.
    JSONObject digits = new JSONObject("{\"format\":\"phonetic-ipa-keymap\",\"version\":1,\"sequences\":{\"\\\\\":[\"˥\"],\"2\":[\"b\"],\"1\":[\"a\"]}}");
    JSONObject merged = Engine.normalize(digits);
    assertEquals("{\"\\\\\":[\"˥\",\"a\",\"b\"]}", merged.getJSONObject("sequences").toString());
    assertEquals(6, merged.getInt("pageSize"));
    // The same 150-item array goes under both 3 and 4, so merging would give 3 + 150 + 150 = 303
    // candidates, above the 200 the message names.
    digits.getJSONObject("sequences").put("3", many).put("4", many);
    assertEquals("整理数字键后候选超过 200 项，请先拆分编码", message(() -> Engine.normalize(digits)));
  }
}
