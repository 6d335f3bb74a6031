/*
 * Checks two JSON update feeds over HTTPS for a newer release than VERSION and keeps the outcome
 * in the "updates" shared preferences. check decides whether a check is due, fetches every source
 * in parallel on a small thread pool, then posts back to the main thread, where the newest valid
 * feed is stored and a status string goes to the callback. Every feed, whether fetched or read
 * back from storage, passes through parse, which accepts only schema 1 documents whose version,
 * hash, size and links pass strict checks. available, status and takeNotice read the stored feed
 * later, and the static checking flag stops checks from overlapping.
 */
package org.solmerix.phoneticipa;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class Updates {
    static final String VERSION = "0.1.9";
    /**
     * The order matters: when two feeds carry the same version, newest keeps the one from the
     * earlier source.
     */
    static final String[] SOURCES = {
            "https://www.vendor.example/releases/phonetic-ipa-ime/update.json",
            "https://raw.githubusercontent.com/example-author/phonetic-ipa-ime/ipa-prototype/updates/latest.json",
    };
    /**
     * One thread runs the outer check task while it waits, which leaves two threads for the two
     * source fetches.
     */
    private static final ExecutorService workers = Executors.newFixedThreadPool(3);
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Guarded by the class lock: check is synchronized, and the reset on the main thread locks
     * Updates.class.
     */
    private static boolean checking;

    static final class Feed {
        final String version;
        final String notes;
        final String url;
        final String githubUrl;
        /**
         * The whole object is serialized again here so that check can store it under "latest" and
         * parse it again later.
         */
        final String json;

        Feed(JSONObject object) throws JSONException {
            version = object.getString("version");
            notes = object.getString("notes");
            JSONObject android = object.getJSONObject("platforms").getJSONObject("android");
            url = android.getString("url");
            githubUrl = android.getString("githubUrl");
            json = object.toString();
        }
    }

    /**
     * Accepts exactly three dot-separated numbers with no leading zeros and at most five digits
     * each. For example, "1.02.3" and "100000.0.0" return null, while "0.1.9" gives {0, 1, 9}.
     */
    static int[] version(String value) {
        if (value == null || !value.matches(
                "(0|[1-9][0-9]{0,4})\\.(0|[1-9][0-9]{0,4})\\.(0|[1-9][0-9]{0,4})"
        )) return null;
        return Arrays.stream(value.split("\\.")).mapToInt(Integer::parseInt).toArray();
    }

    /**
     * Compares the parts one at a time. For example, "0.1.9" against "0.1.10" differs first at
     * index 2, so the result is negative. Throws if either side fails version.
     */
    static int compare(String left, String right) {
        int[] a = version(left), b = version(right);
        if (a == null || b == null) throw new IllegalArgumentException("Invalid version");
        for (int i = 0; i < 3; i++) if (a[i] != b[i]) return Integer.compare(a[i], b[i]);
        return 0;
    }

    /**
     * A link passes only with https, no user info, the default port, no query or fragment, and no
     * ".." or backslash in the path. Its host and path prefix must also match one of the two
     * pairs. A parse error, or a null path from an opaque URI, falls into the catch and returns
     * false.
     */
    static boolean trusted(String value) {
        try {
            URI uri = new URI(value);
            String path = uri.getPath();
            return "https".equals(uri.getScheme()) && uri.getUserInfo() == null
                    && uri.getPort() == -1 && uri.getQuery() == null
                    && uri.getFragment() == null && !path.contains("..") && !path.contains("\\")
                    && (("www.vendor.example".equals(uri.getHost())
                    && path.startsWith("/releases/phonetic-ipa-ime/"))
                    || ("github.com".equals(uri.getHost())
                    && path.startsWith("/example-author/phonetic-ipa-ime/releases/download/")));
        } catch (Exception e) { return false; }
    }


    static Feed parse(String json) {
        try {
            // The limit is counted in UTF-8 bytes, which matches the byte cap that fetch applies.
            if (json.getBytes(StandardCharsets.UTF_8).length > 65536) return null;
            JSONObject object = new JSONObject(json);
            Feed feed = new Feed(object);
            JSONObject android = object.getJSONObject("platforms").getJSONObject("android");
            // The instanceof checks reject values that do not arrive as integers, such as a schema
            // of 1.0. bytes must lie between 1 and 2^31 inclusive.
            boolean valid = object.get("schema") instanceof Integer
                    && object.getInt("schema") == 1
                    && object.getString("product").equals("phonetic-ipa-ime")
                    && version(feed.version) != null && feed.notes.length() <= 4000
                    && trusted(feed.url) && trusted(feed.githubUrl)
                    && android.getString("sha256").matches("[0-9a-f]{64}")
                    && (android.get("bytes") instanceof Integer
                    || android.get("bytes") instanceof Long)
                    && android.getLong("bytes") > 0
                    && android.getLong("bytes") <= 2_147_483_648L;
            // Any missing key, a wrong type or null input throws inside the try and also ends as
            // null.
            return valid ? feed : null;
        } catch (Exception e) { return null; }
    }

    static Feed newest(List<Feed> feeds) {
        Feed best = null;
        // The strict greater-than keeps the first of equal versions, and null entries are skipped.
        for (Feed feed : feeds)
            if (feed != null && (best == null || compare(feed.version, best.version) > 0))
                best = feed;
        return best;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("updates", Context.MODE_PRIVATE);
    }

    static boolean automatic(Context context) {
        return preferences(context).getBoolean("automatic", true);
    }

    static void automatic(Context context, boolean enabled) {
        preferences(context).edit().putBoolean("automatic", enabled).apply();
    }

    static Feed available(Context context) {
        // When nothing is stored, or the stored text no longer parses, this yields null.
        Feed feed = parse(preferences(context).getString("latest", ""));
        return feed != null && compare(feed.version, VERSION) > 0 ? feed : null;
    }

    static boolean takeNotice(Context context, Feed feed) {
        SharedPreferences preferences = preferences(context);
        // Returns true once per version: the version is recorded, so later calls with the same
        // version return false.
        if (feed == null || feed.version.equals(preferences.getString("notified", ""))) return false;
        preferences.edit().putString("notified", feed.version).apply();
        return true;
    }

    private static Feed fetch(String source) {
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(source).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(10000);
            // Redirects are not followed, so only a direct 200 answer from the source URL is used.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "PhoneticIPA/" + VERSION);
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK
                    || connection.getContentLengthLong() > 65536) return null;
            try (InputStream input = connection.getInputStream()) {
                return parse(new String(SettingsActivity.readLimited(input, 65536),
                        StandardCharsets.UTF_8));
            }
        } catch (Exception e) { return null; }
        finally { if (connection != null) connection.disconnect(); }
    }

    static synchronized void check(Context applicationContext, boolean manual,
                                   Consumer<String> result) {
        // The application context is kept so that the posted callback does not hold a
        // shorter-lived context.
        Context context = applicationContext.getApplicationContext();
        SharedPreferences preferences = preferences(context);
        long now = System.currentTimeMillis();
        if (checking) {
            result.accept("正在检查官网与 GitHub…");
            return;
        }
        long lastSuccess = preferences.getLong("success", 0);
        long lastAttempt = preferences.getLong("attempt", 0);
        // Automatic checks run at most once a day after a success and back off after failures.
        boolean successDue = now < lastSuccess || now - lastSuccess >= 86_400_000L;
        boolean retryDue = now < lastAttempt
                || now - lastAttempt >= retryDelay(preferences.getInt("failures", 0));
        // Manual checks skip every gate except the in-progress one above.
        if (!manual && (!preferences.getBoolean("automatic", true) || !successDue || !retryDue)) {
            result.accept(status(context));
            return;
        }
        checking = true;
        // The attempt time is written before fetching, so an unfinished check still counts toward
        // the retry delay.
        preferences.edit().putLong("attempt", now).apply();
        result.accept("正在检查官网与 GitHub…");
        workers.execute(() -> {
            List<Future<Feed>> futures = new ArrayList<>();
            List<Feed> feeds = new ArrayList<>();
            for (String source : SOURCES) futures.add(workers.submit(() -> fetch(source)));
            for (Future<Feed> future : futures) try {
                // A fetch slower than 20 seconds, or one that fails, is cancelled and simply
                // leaves that source out.
                Feed feed = future.get(20, TimeUnit.SECONDS);
                if (feed != null) feeds.add(feed);
            } catch (Exception e) {
                future.cancel(true);
            }
            main.post(() -> {
                synchronized (Updates.class) { checking = false; }
                Feed latest = newest(feeds);
                Feed current = parse(preferences.getString("latest", ""));
                // One answering source counts as success. Only a failure with no feeds at all
                // raises the count, and the count stops at 16.
                if (!feeds.isEmpty())
                    preferences.edit().putLong("success", now).putInt("failures", 0).apply();
                else preferences.edit().putInt("failures",
                        Math.min(preferences.getInt("failures", 0) + 1, 16)).apply();
                boolean newer = latest != null && compare(latest.version, VERSION) > 0;
                // The stored feed is replaced only by a version newer than VERSION that is not
                // older than the one already stored, so a lagging source cannot lower it.
                if (newer && (current == null || compare(latest.version, current.version) >= 0))
                    preferences.edit().putString("latest", latest.json).apply();
                Feed available = available(context);
                // The reported text depends on the feeds: a stored newer version, no source
                // answering, all sources answering, or only some.
                String status = available != null ? "发现新版本 " + available.version
                        : feeds.isEmpty() ? "暂时无法连接更新服务，请稍后重试"
                        : feeds.size() == SOURCES.length ? "已是最新版本" : "已检查一个来源，另一来源暂时无法连接";
                preferences.edit().putString("status", status).apply();
                result.accept(status);
            });
        });
    }

    // Doubles from ten minutes per consecutive failure, capped at one day.
    static long retryDelay(int failures) {
        // For example, 1 failure gives 600000 ms and 3 failures give 2400000 ms. At 9 failures the
        // value doubles past one day and is clamped to 86400000.
        if (failures <= 0) return 0;
        long delay = 600_000;
        for (int i = 1; i < failures && delay < 86_400_000; i++) delay *= 2;
        return Math.min(delay, 86_400_000);
    }

    static String status(Context context) {
        Feed feed = available(context);
        // A pending newer version takes priority over the last saved status text.
        return feed != null ? "发现新版本 " + feed.version
                : preferences(context).getString("status", "自动检查官网与 GitHub 的新版本");
    }
}
