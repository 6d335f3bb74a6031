/*
 * Exercises the update logic in Updates and the size-capped reader in SettingsActivity under
 * Robolectric, so Context and SharedPreferences are working Android objects. The feed tests start
 * from one feed file on disk and make each refused case with a single text edit, so every case
 * breaks exactly one rule. The scheduling test shares the "updates" preferences with
 * Updates.check. Before each call it writes the timestamps and counters that check reads, so its
 * four check calls depend on running in this order.
 */
package org.solmerix.phoneticipa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the update check rests on: the feed's checks, versions, back-off and read limits. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
  /**
   * Reads the file relative to the working directory, so these tests must run from the project
   * folder.
   */
  static String feed() throws Exception {
    return Files.readString(Path.of("stubs/feed/releases/phonetic-ipa-ime/update.json"));
  }

  @Test public void parseTakesOnlyWellFormedTrustedFeeds() throws Exception {
    String feed = feed();
    assertEquals("0.2.0", Updates.parse(feed).version);
    // Each entry breaks one rule: the schema typed as a string, another identifier, a two-part
    // version, zero bytes, bytes above Integer.MAX_VALUE, a digest starting with a non-hex
    // character, a link outside the release path, notes of 4001 characters, 65536 trailing spaces,
    // and text that is not JSON.
    String[] refused = {
        feed.replace("\"schema\": 1", "\"schema\": \"1\""), feed.replace("phonetic-ipa-ime\",", "other\","),
        feed.replace("\"0.2.0\"", "\"0.2\""), feed.replace("\"bytes\": 4194304", "\"bytes\": 0"),
        feed.replace("\"bytes\": 4194304", "\"bytes\": 2147483649"), feed.replace("\"sha256\": \"0", "\"sha256\": \"X"),
        feed.replace("https://www.vendor.example/releases", "https://www.vendor.example/other"),
        feed.replace("Stand-in feed", "x".repeat(4001)), feed + " ".repeat(65536), "not json"};
    // Only the failure message is cut to 200 characters; parse still receives the whole value.
    for (String value : refused) assertNull(value.length() > 200 ? value.substring(0, 200) : value, Updates.parse(value));
  }

  @Test public void trustedAcceptsOnlyTheReleasePaths() {
    assertTrue(Updates.trusted("https://www.vendor.example/releases/phonetic-ipa-ime/a.apk"));
    assertTrue(Updates.trusted("https://github.com/example-author/phonetic-ipa-ime/releases/download/v1/a.apk"));
    // Refused in turn: plain http, user info, an explicit port, a query, a fragment, a dot
    // segment, another host, another GitHub owner, a non-web scheme and text that does not parse
    // as a URI.
    String[] refused = {
        "http://www.vendor.example/releases/phonetic-ipa-ime/a.apk", "https://user@www.vendor.example/releases/phonetic-ipa-ime/a.apk",
        "https://www.vendor.example:8443/releases/phonetic-ipa-ime/a.apk", "https://www.vendor.example/releases/phonetic-ipa-ime/a.apk?x=1",
        "https://www.vendor.example/releases/phonetic-ipa-ime/a.apk#x", "https://www.vendor.example/releases/phonetic-ipa-ime/../a.apk",
        "https://evil.example/releases/phonetic-ipa-ime/a.apk", "https://github.com/other/phonetic-ipa-ime/releases/download/a.apk",
        "mailto:someone@example.com", "%%"};
    for (String value : refused) assertFalse(value, Updates.trusted(value));
  }

  @Test public void versionsCompareByNumberAndNewestWins() throws Exception {
    // Parts compare as numbers, so 10 beats 9, where text order would rank "0.9.9" higher.
    assertTrue(Updates.compare("0.10.0", "0.9.9") > 0);
    assertEquals(0, Updates.compare("1.2.3", "1.2.3"));
    assertNull(Updates.version("01.2.3"));
    assertNull(Updates.version("123456.0.0"));
    // A malformed version given to compare throws instead of returning an order.
    try {
      Updates.compare("1.2", "1.2.3");
      throw new AssertionError("compared");
    } catch (IllegalArgumentException expected) {
      assertEquals("Invalid version", expected.getMessage());
    }
    // newest must skip the null entry and pick 0.2.0 over 0.1.9.
    List<Updates.Feed> feeds = new ArrayList<>();
    feeds.add(null);
    feeds.add(Updates.parse(feed()));
    feeds.add(Updates.parse(feed().replace("0.2.0", "0.1.9")));
    assertEquals("0.2.0", Updates.newest(feeds).version);
  }

  @Test public void automaticChecksRunDailyBackOffAndCanBeTurnedOff() throws Exception {
    // The delay starts at 600,000 and doubles per failure (600,000 × 2^(n−1)), so 8 failures give
    // 76,800,000; 9 would give 153,600,000, which is capped at 86,400,000.
    assertEquals(0, Updates.retryDelay(0));
    assertEquals(600_000, Updates.retryDelay(1));
    assertEquals(1_200_000, Updates.retryDelay(2));
    assertEquals(76_800_000, Updates.retryDelay(8));
    assertEquals(86_400_000, Updates.retryDelay(9));
    assertEquals(86_400_000, Updates.retryDelay(16));
    Context context = RuntimeEnvironment.getApplication();
    SharedPreferences preferences = context.getSharedPreferences("updates", Context.MODE_PRIVATE);
    Start.fresh();
    long now = System.currentTimeMillis();
    List<String> said = new ArrayList<>();
    preferences.edit().putLong("success", now - 3_600_000).commit();
    Updates.check(context, false, said::add);
    // Three failures give a 2,400,000 back-off, which is longer than the 1,800,000 since the last
    // attempt.
    preferences.edit().putLong("success", 0).putInt("failures", 3).putLong("attempt", now - 1_800_000).commit();
    Updates.check(context, false, said::add);
    preferences.edit().putLong("attempt", now - 3_000_000).putBoolean("automatic", false).commit();
    Updates.check(context, false, said::add);
    // With automatic checks off, the attempt stays untouched even though the 3,000,000 since it is
    // now past the 2,400,000 back-off.
    assertEquals(now - 3_000_000, preferences.getLong("attempt", 0));
    Updates.automatic(context, true);
    Updates.check(context, false, said::add);
    // Once checks are turned back on, the same state leads check to record a new attempt at or
    // after now.
    assertTrue(preferences.getLong("attempt", 0) >= now);
    assertEquals("正在检查官网与 GitHub…", said.get(3));
    assertEquals("自动检查官网与 GitHub 的新版本", said.get(0));
    // A feed stored under "latest" makes status report its version.
    preferences.edit().putString("latest", feed()).commit();
    assertEquals("发现新版本 0.2.0", Updates.status(context));
    // The notice is given once: asking again for the same available feed returns false.
    assertTrue(Updates.takeNotice(context, Updates.available(context)));
    assertFalse(Updates.takeNotice(context, Updates.available(context)));
  }

  @Test public void readLimitedTakesUpToItsLimit() throws Exception {
    // A stream of exactly the limit is read in full; one byte more throws.
    assertEquals(4, SettingsActivity.readLimited(new ByteArrayInputStream(new byte[4]), 4).length);
    try {
      SettingsActivity.readLimited(new ByteArrayInputStream(new byte[5]), 4);
      throw new AssertionError("read past the limit");
    } catch (java.io.IOException expected) {
      assertEquals("文件过大", expected.getMessage());
    }
    try {
      // A null stream is reported as a failure to open, with its own message.
      SettingsActivity.readLimited(null, 4);
      throw new AssertionError("read nothing");
    } catch (java.io.IOException expected) {
      assertEquals("无法打开文件", expected.getMessage());
    }
    // An empty stream at limit zero still yields an array, not null.
    assertNotNull(SettingsActivity.readLimited(new ByteArrayInputStream(new byte[0]), 0));
  }
}
