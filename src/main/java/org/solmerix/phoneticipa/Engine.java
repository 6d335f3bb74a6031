/*
 * Loads a native phonetic engine over resource files copied from the app's assets, plus a
 * read-only SQLite lookup database, and serves candidates, symbol lists and readings from them.
 * get starts one shared background construction; the constructor verifies and unpacks the assets,
 * opens the native handle, then restores the saved rule and the saved profile. A profile passes
 * through normalize, is rendered to CIN text by cin and checked by the native reader. It is then
 * optionally saved atomically and finally loaded into the handle. State is guarded by
 * synchronizing on the engine, and close zeroes the handle so methods that call ensureOpen fail
 * afterwards.
 */
package org.solmerix.phoneticipa;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Engine implements AutoCloseable {
  static {
    System.loadLibrary("phoneticipa");
  }

  final File directory;
  final File profileFile;
  /**
   * One future is shared by all callers, so the engine is built at most once while construction
   * succeeds.
   */
  private static CompletableFuture<Engine> shared;
  private static native long nativeOpen(String path);
  private static native void nativeClose(long handle);
  private static native String nativeReadCIN(String path);
  private static native void nativeLoadCIN(long handle, String path);
  private static native String nativeRules(long handle);
  private static native void nativeSetRule(long handle, String identifier);
  private static native String nativeProfile(long handle);
  private static native String nativeSymbols(long handle, String code);
  private static native String nativeReading(long handle, String term, String canonical, String[] candidates);
  private final SharedPreferences preferences;
  private long handle;
  private final SQLiteDatabase db;
  private String ruleId = "beijing", ruleError = "";
  String profileError = "";
  private JSONObject profile;
  private TreeSet<String> codes;

  static synchronized CompletableFuture<Engine> get(Context context) {
    // A failed construction is dropped here so the next call retries instead of handing back the
    // same exception forever.
    if (shared != null && shared.isCompletedExceptionally()) shared = null;
    if (shared == null) {
      // Only the application context is captured by the background task, not the caller's context.
      Context application = context.getApplicationContext();
      shared = CompletableFuture.supplyAsync(() -> {
        try {
          return new Engine(application);
        } catch (Exception error) {
          // A Supplier cannot throw checked exceptions, so the error is wrapped and the future
          // completes exceptionally.
          throw new CompletionException(error);
        }
      });
    }
    return shared;
  }

  Engine(Context context) throws Exception {
    preferences = context.getSharedPreferences("input-rules", Context.MODE_PRIVATE);
    directory = prepareResources(context);
    profileFile = new File(context.getFilesDir(), "profile.json");
    handle = nativeOpen(directory.getPath());
    try {
      // If the native side rejects the saved rule, ruleId keeps its default and ruleError is set;
      // candidates then fails in IPA mode until selectRule succeeds.
      String saved = preferences.getString("rule", "beijing");
      nativeSetRule(handle, saved);
      ruleId = saved;
    } catch (RuntimeException ignored) {
      ruleError = "转写规则读取失败，请重新选择规则";
    }
    try {
      // The native handle is closed before rethrowing, because no Engine is returned whose close
      // could release it.
      db = SQLiteDatabase.openDatabase(new File(directory, "lookup.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
    } catch (RuntimeException error) {
      nativeClose(handle); handle = 0; throw error;
    }
    // The built-in profile from the native side is the fallback; a saved profile replaces it only
    // if it loads, and a load failure is kept in profileError instead of aborting construction.
    profile = normalize(new JSONObject(nativeProfile(handle)));
    if (profileFile.exists()) {
      try (InputStream in = new FileInputStream(profileFile)) {
        // save is false because this profile is already the one on disk.
        loadProfile(new JSONObject(new String(SettingsActivity.readLimited(in, 8_388_608), StandardCharsets.UTF_8)), false);
      } catch (Exception error) {
        profileError = "方案读取失败：" + error.getMessage();
      }
    }
  }

  /**
   * The directory name is the first 16 hex characters of the manifest's SHA-256, so a changed
   * manifest yields a fresh directory. The "ready" marker is written only after all files are
   * copied and verified, so an existing marker skips copying.
   */
  private static File prepareResources(Context context) throws Exception {
    byte[] bytes;
    try (InputStream in = context.getAssets().open("IPA/apple-resource-manifest.json")) {
      bytes = SettingsActivity.readLimited(in, 1_048_576);
    }
    JSONObject files = new JSONObject(new String(bytes, StandardCharsets.UTF_8)).getJSONObject("files");
    String version = hex(MessageDigest.getInstance("SHA-256").digest(bytes)).substring(0, 16);
    File root = new File(context.getFilesDir(), "ipa-" + version);
    if (!root.isDirectory() && !root.mkdirs()) throw new IOException("无法创建音标资料目录");
    File marker = new File(root, "ready");
    if (marker.exists()) {
      removeStaleResources(context.getFilesDir(), root);
      return root;
    }
    for (Iterator<String> it = files.keys(); it.hasNext();) {
      String name = it.next();
      // Rejecting separators and a leading dot keeps every target directly inside root.
      if (name.contains("/") || name.contains("\\") || name.startsWith(".")) throw new IOException("无效资料名称");
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      File target = new File(root, name), temporary = new File(root, name + ".part");
      try {
        try (InputStream input = context.getAssets().open("IPA/" + name);
            OutputStream output = new FileOutputStream(temporary)) {
          byte[] buffer = new byte[65_536];
          for (int count; (count = input.read(buffer)) != -1;) {
            digest.update(buffer, 0, count);
            output.write(buffer, 0, count);
          }
        }
        String actual = hex(digest.digest());
        // A digest mismatch aborts preparation before the marker exists, so the next start copies
        // everything again.
        if (!actual.equals(files.getString(name))) throw new IOException("音标资料校验失败：" + name);
        // The old target is deleted first because File.renameTo over an existing file is platform
        // dependent.
        if (target.exists()) target.delete();
        if (!temporary.renameTo(target)) throw new IOException("无法保存音标资料：" + name);
      } finally {
        // Never leave a partial copy behind.
        if (temporary.exists()) temporary.delete();
      }
    }
    // Written last, the marker's presence means every listed file passed its check.
    Files.write(marker.toPath(), bytes);
    removeStaleResources(context.getFilesDir(), root);
    return root;
  }

  /**
   * Only directories named "ipa-" plus 16 lowercase hex characters are removed, and only those
   * other than keep.
   */
  private static void removeStaleResources(File filesDirectory, File keep) {
    File[] children = filesDirectory.listFiles();
    if (children == null) return;
    for (File child : children) {
      if (child.isDirectory() && child.getName().matches("ipa-[0-9a-f]{16}") && !child.equals(keep)) deleteTree(child);
    }
  }

  /**
   * Children are deleted depth-first because deleting a directory fails while it is non-empty;
   * individual failures are ignored.
   */
  private static void deleteTree(File path) {
    File[] children = path.listFiles();
    if (children != null) for (File child : children) deleteTree(child);
    path.delete();
  }

  private static String hex(byte[] data) {
    StringBuilder result = new StringBuilder();
    // Masking with 255 makes negative bytes print as two digits, e.g. -1 becomes "ff".
    for (byte value : data) result.append(String.format(Locale.ROOT, "%02x", value & 255));
    return result.toString();
  }

  private void ensureOpen() { if (handle == 0) throw new IllegalStateException("引擎已关闭"); }
  synchronized JSONArray rules() throws JSONException { ensureOpen(); return new JSONArray(nativeRules(handle)); }
  synchronized String ruleId() { return ruleId; }
  /**
   * The native rule is set first; if saving the preference fails it is rolled back to the previous
   * ruleId, so memory, native state and preferences stay in agreement.
   */
  synchronized void selectRule(String identifier) throws Exception {
    ensureOpen(); nativeSetRule(handle, identifier);
    if (!preferences.edit().putString("rule", identifier).commit()) {
      nativeSetRule(handle, ruleId); throw new IOException("无法保存转写规则");
    }
    ruleId = identifier; ruleError = "";
  }
  /**
   * The string round-trip gives a deep copy, so callers cannot alter the cached profile.
   */
  synchronized JSONObject profile() throws JSONException { return new JSONObject(profile.toString()); }
  /**
   * Returns the profile's own table object, not a copy.
   */
  synchronized JSONObject sequences() { JSONObject value = profile.optJSONObject("sequences"); return value == null ? new JSONObject() : value; }
  /**
   * Returns text to commit at once when the input cannot grow into a longer code, else null. With
   * codes {"a","ab"}, input "a" gives null because "ab" follows it; "ab" gives its single value; a
   * code absent from the table gives the input itself.
   */
  synchronized String directOutput(String input) {
    JSONObject table = sequences(); JSONArray values = table.optJSONArray(input);
    if (values != null && values.length() != 1) return null;
    // The sorted code set is built lazily and reset by loadProfile whenever the table changes.
    if (codes == null) { codes = new TreeSet<String>(); table.keys().forEachRemaining(codes::add); }
    // Any string sorting between input and a longer code that starts with input also starts with
    // input, so checking only the next higher code finds every extension.
    String next = codes.higher(input); if (next != null && next.startsWith(input)) return null;
    return values == null ? input : values.optString(0, input);
  }
  synchronized JSONArray symbols(String input) throws JSONException { ensureOpen(); return new JSONArray(nativeSymbols(handle, input)); }
  synchronized JSONObject reading(String term, String canonical) throws JSONException {
    ensureOpen(); List<String> readings = new ArrayList<String>();
    // Stored readings for the term are passed to the native side along with the canonical form.
    try (Cursor cursor = db.rawQuery("SELECT reading FROM readings WHERE word=?", new String[]{term})) {
      while (cursor.moveToNext()) readings.add(cursor.getString(0));
    }
    return new JSONObject(nativeReading(handle, term, canonical, readings.toArray(new String[0])));
  }

  /**
   * Plain input in IPA mode is looked up in the database; "tone:" or "code:" inputs, and any input
   * outside IPA mode, go through the native symbol list and are flagged true.
   */
  synchronized List<Session.Candidate> candidates(String input, boolean ipaMode) throws JSONException {
    if (ipaMode && !ruleError.isEmpty()) throw new JSONException(ruleError);
    List<Session.Candidate> result = new ArrayList<Session.Candidate>();
    if (ipaMode && !input.startsWith("tone:") && !input.startsWith("code:")) {
      if (!input.isEmpty()) {
        // Normalizes the typed code, e.g. "Lü3" becomes "lv3", "Nu:" becomes "nv" and "xi'an"
        // becomes "xian".
        String code = input.toLowerCase(Locale.ROOT).replace("'", "").replace("ü", "v").replace("u:", "v");
        // Rows are ranked by weight, ties broken by word and then canonical, and capped at 180.
        try (Cursor cursor = db.rawQuery("SELECT word,canonical FROM candidates WHERE code=? ORDER BY weight DESC,word,canonical LIMIT 180", new String[]{code})) {
          while (cursor.moveToNext()) result.add(new Session.Candidate(cursor.getString(0), cursor.getString(1), false));
        }
      }
    } else {
      JSONArray readings = symbols(input);
      for (int i = 0; i < readings.length(); i++) result.add(new Session.Candidate(readings.getString(i), "", true));
    }
    return result;
  }

  /**
   * Works on a copy, so the source is never altered. Page size defaults to 6 and is written back;
   * the table must hold 1 to 10,000 codes.
   */
  static JSONObject normalize(JSONObject source) throws JSONException {
    JSONObject result = new JSONObject(source.toString());
    if (!result.getString("format").equals("phonetic-ipa-keymap") || result.getInt("version") != 1) throw new JSONException("不支持的方案版本");
    if (!Arrays.asList("104", "87", "75", "65", "60").contains(result.optString("layout", "104"))) throw new JSONException("键盘规模无效");
    int page = result.optInt("pageSize", 6);
    if (page < 3 || page > 9) throw new JSONException("每页候选应为 3–9");
    result.put("pageSize", page);
    JSONObject table = result.getJSONObject("sequences");
    if (table.length() == 0 || table.length() > 10_000) throw new JSONException("码表为空或过大");
    for (Iterator<String> it = table.keys(); it.hasNext();) {
      // A code must be non-empty, at most 128 UTF-8 bytes, and free of spaces, control characters
      // and DEL.
      String code = it.next(); if (code.isEmpty() || code.getBytes(StandardCharsets.UTF_8).length > 128 || code.codePoints().anyMatch(c -> c <= 32 || c == 127)) throw new JSONException("编码不能包含空白或控制字符");
      JSONArray values = table.getJSONArray(code); if (values.length() == 0 || values.length() > 200) throw new JSONException("候选数量无效");
      for (int i = 0; i < values.length(); i++) validateOutput(values.getString(i));
    }
    // Single-digit codes 1–9 are folded into the backslash code, because cin declares 1–9 as
    // selection keys; e.g. {"1":["a"],"\\":["b"]} becomes {"\\":["b","a"]}.
    for (int digit = 1; digit <= 9; digit++) {
      String key = String.valueOf(digit); JSONArray v = table.optJSONArray(key);
      if (v != null) { JSONArray target = table.optJSONArray("\\"); if (target == null) target = new JSONArray(); for (int i = 0; i < v.length(); i++) target.put(v.getString(i)); table.put("\\", target); table.remove(key); }
    }
    // Merging can push the backslash entry past the 200-candidate limit, so it is checked again.
    if (table.optJSONArray("\\") != null && table.getJSONArray("\\").length() > 200) throw new JSONException("整理数字键后候选超过 200 项，请先拆分编码");
    JSONArray hotkeys = result.optJSONArray("hotkeys"); if (hotkeys == null) hotkeys = new JSONArray();
    if (hotkeys.length() > 1000) throw new JSONException("组合键过多");
    Set<String> chords = new HashSet<String>();
    for (int i = 0; i < hotkeys.length(); i++) {
      JSONObject item = hotkeys.getJSONObject(i);
      int modifiers = item.getInt("modifiers"), key = item.getInt("virtualKey");
      // Each chord "modifiers:key" must be unique; a second entry with modifiers 2 and key 65
      // repeats "2:65" and is rejected.
      if (modifiers < 1 || modifiers > 7 || key < 1 || key > 255 || !chords.add(modifiers + ":" + key)) throw new JSONException("组合键无效或重复");
      validateOutput(item.getString("output"));
    }
    result.put("hotkeys", hotkeys);
    return result;
  }

  private static void validateOutput(String output) throws JSONException {
    // Outputs are non-empty, at most 1024 UTF-8 bytes, and free of newline, carriage return, tab
    // and NUL, since cin uses tab and newline as separators.
    if (output.isEmpty() || output.getBytes(StandardCharsets.UTF_8).length > 1024 || output.indexOf('\n') >= 0 || output.indexOf('\r') >= 0 || output.indexOf('\t') >= 0 || output.indexOf('\0') >= 0) throw new JSONException("候选不能为空或包含换行");
  }

  static String cin(JSONObject profile) throws JSONException {
    StringBuilder out = new StringBuilder();
    out.append("%gen_inp\n%ename PhoneticIPA\n%selkey 123456789\n%ipa_layout ").append(profile.optString("layout", "104")).append('\n');
    JSONArray hotkeys = profile.optJSONArray("hotkeys");
    if (hotkeys != null) for (int i = 0; i < hotkeys.length(); i++) { JSONObject item = hotkeys.getJSONObject(i); out.append("%ipa_hotkey ").append(item.getInt("modifiers")).append(' ').append(item.getInt("virtualKey")).append('\t').append(item.getString("output")).append('\n'); }
    out.append("%chardef begin\n");
    JSONObject table = profile.getJSONObject("sequences");
    // Sorting makes the output independent of JSONObject key order; each candidate becomes one
    // "code TAB value" line in array order.
    List<String> keys = new ArrayList<String>(); table.keys().forEachRemaining(keys::add); Collections.sort(keys);
    for (String key : keys) { JSONArray values = table.getJSONArray(key); for (int i = 0; i < values.length(); i++) out.append(key).append('\t').append(values.getString(i)).append('\n'); }
    out.append("%chardef end\n");
    return out.toString();
  }

  /**
   * Each step can throw before the next: normalize, size check, native parse of a temporary CIN,
   * optional atomic save, then load into the handle. The profile and the code cache change only
   * once all of these succeed, and the temporary file is deleted in every case.
   */
  synchronized void loadProfile(JSONObject source, boolean save) throws Exception {
    ensureOpen(); JSONObject normalized = normalize(source);
    // The limit is checked on the indented form because that is the form written to disk.
    byte[] canonical = normalized.toString(2).getBytes(StandardCharsets.UTF_8); if (canonical.length > 8_388_608) throw new IOException("方案不能超过 8 MB");
    File temporary = new File(profileFile.getParentFile(), "validated.cin");
    try {
      Files.write(temporary.toPath(), cin(normalized).getBytes(StandardCharsets.UTF_8));
      nativeReadCIN(temporary.getPath());
      // failWrite discards the partial write, so profile.json keeps its previous contents.
      if (save) { AtomicFile file = new AtomicFile(profileFile); FileOutputStream out = null; try { out = file.startWrite(); out.write(canonical); file.finishWrite(out); } catch (IOException error) { file.failWrite(out); throw error; } }
      nativeLoadCIN(handle, temporary.getPath()); profile = normalized; codes = null; profileError = "";
    } finally { temporary.delete(); }
  }

  synchronized void importBytes(byte[] data, boolean json) throws Exception {
    if (data.length > 8_388_608) throw new IOException("方案不能超过 8 MB");
    JSONObject value;
    if (json) value = new JSONObject(new String(data, StandardCharsets.UTF_8));
    else {
      File input = new File(profileFile.getParentFile(), "import.cin"); Files.write(input.toPath(), data);
      // cin writes no page size, so the current one is carried over before the profile is
      // validated and saved.
      try { value = new JSONObject(nativeReadCIN(input.getPath())); value.put("pageSize", profile.getInt("pageSize")); }
      finally { input.delete(); }
    }
    loadProfile(value, true);
  }

  /**
   * Repeated calls do nothing; the database is closed together with the native handle on the first
   * call.
   */
  @Override public synchronized void close() { if (handle != 0) { nativeClose(handle); handle = 0; db.close(); } }
}
