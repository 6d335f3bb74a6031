/*
 * Keeps the composing state of a keyboard input session: the typed text in raw, the candidate list
 * that engine.candidates returns for it, the current page of candidates, and a pending candidate
 * whose reading is still being chosen part by part. Key handlers (append, tone, digit, backspace,
 * toggle, page, choose, reopen) change that state, and almost every path ends by calling changed
 * so the host can redraw; the exceptions are early returns on rejected input. Chosen text leaves
 * only through the commit consumer, after which the session usually clears itself. Readings are
 * fetched lazily, only for candidates on the visible page.
 */
package org.solmerix.phoneticipa;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Session {
    final Engine engine;
    /**
     * Composing text, at most 128 chars. The prefixes "tone:" and "code:" make digit keys extend
     * the text instead of picking a candidate.
     */
    String raw = "";
    String status = "";
    boolean pinyin = true;
    boolean outputIpa = true;
    int page = 0;
    int pageSize = 6;
    List<Candidate> candidates = new ArrayList<>();
    Candidate pending;
    /**
     * True when choose opened the pending reading, so finishing it commits the text. False when
     * reopen opened it, so finishing only stores the reading.
     */
    private boolean commitAfterReading;
    /**
     * No-op defaults let the constructor's reload, which calls clear and changed, run before the
     * host assigns real callbacks.
     */
    Consumer<String> commit = text -> {};
    Runnable changed = () -> {};

    Session(Engine engine) {
        this.engine = engine;
        reload();
    }

    /**
     * Clears first, so a profile change never keeps candidates built with the old page size. Any
     * exception while reading the profile is shown through status instead of being thrown.
     */
    void reload() {
        clear();
        try {
            pageSize = engine.profile().getInt("pageSize");
            status = engine.profileError;
        } catch (Exception e) {
            status = e.getMessage();
        }
        changed.run();
    }

    /**
     * Returns a window into candidates, and it is a subList view, not a copy. With 10 candidates,
     * pageSize 6 and page 2, first = min(12, 10) = 10, so the window is empty. Each shown
     * candidate is marked resolved before its reading is looked up, so a failed lookup leaves
     * reading null and is never retried.
     */
    List<Candidate> visible() {
        int first = Math.min(page * pageSize, candidates.size());
        List<Candidate> result = candidates.subList(first, Math.min(first + pageSize, candidates.size()));
        for (Candidate candidate : result) {
            if (candidate.resolved) {
                continue;
            }
            candidate.resolved = true;
            try {
                candidate.reading = engine.reading(candidate.word, candidate.canonical);
            } catch (Exception e) {
                candidate.reading = null;
            }
        }
        return result;
    }

    /**
     * Any new query drops a pending reading choice and returns to page 0, because positions from
     * the old list no longer apply.
     */
    void refresh() {
        pending = null;
        page = 0;
        try {
            candidates = engine.candidates(raw, pinyin);
        } catch (Exception e) {
            candidates = new ArrayList<>();
            status = "查询失败：" + e.getMessage();
        }
        changed.run();
    }

    /**
     * Input that would push raw past 128 chars is dropped whole and silently, not cut down to fit.
     */
    void append(String value) {
        if (raw.length() + value.length() > 128) {
            return;
        }
        raw += value;
        status = "";
        refresh();
    }

    /**
     * Outside pinyin mode, typed text with candidates is first settled by choosing candidate 0 as
     * IPA. If that candidate is ambiguous it only becomes pending, raw stays non-empty, and the
     * user is asked to confirm before the tone is taken.
     */
    void tone(String value) {
        if (!Arrays.asList("1", "2", "3", "4", "5").contains(value)) {
            return;
        }
        if (!pinyin && !raw.isEmpty() && !raw.startsWith("tone:") && !visible().isEmpty()) {
            choose(0, true);
        }
        if (!raw.isEmpty() && !raw.startsWith("tone:")) {
            status = "先确认当前候选，再输入声调";
            changed.run();
            return;
        }
        if (raw.isEmpty()) {
            raw = "tone:";
        }
        append(value);
    }

    /**
     * Routes a digit key. Inside "tone:" or "code:" text it extends the input. A "0" is committed
     * literally only in pinyin mode with nothing typed, and is otherwise appended. Any other digit
     * while typing picks a visible candidate, so "3" means position 2. With nothing typed, the
     * digit is committed as is.
     */
    void digit(String value) {
        if (raw.startsWith("tone:")) {
            tone(value);
        } else if (raw.startsWith("code:")) {
            append(value);
        } else if (value.equals("0")) {
            if (pinyin && raw.isEmpty()) {
                commit.accept(value);
            } else {
                append(value);
            }
        } else if (!raw.isEmpty()) {
            chooseDefault(Integer.parseInt(value) - 1);
        } else {
            commit.accept(value);
        }
    }

    void clear() {
        raw = "";
        page = 0;
        candidates = new ArrayList<>();
        pending = null;
        status = "";
        changed.run();
    }

    void backspace() {
        // A pending reading choice is cancelled first, leaving raw untouched, so one backspace
        // backs out of the reading menu.
        if (pending != null) {
            pending = null;
            changed.run();
        } else if (!raw.isEmpty()) {
            // Removes one code point, not one char, so a surrogate pair is never split.
            raw = raw.substring(0, raw.offsetByCodePoints(raw.length(), -1));
            // The last letter's composing text leaves the field with an empty commit over it.
            if (raw.isEmpty()) {
                status = "";
                commit.accept("");
            }
            refresh();
        }
    }

    void toggle() {
        pinyin = !pinyin;
        clear();
    }

    /**
     * Clamps to the last page. With 13 candidates and size 6 it is (13 - 1) / 6 = 2; with none it
     * is (0 - 1) / 6 = 0 by truncating division. Math.max(1, pageSize) keeps a zero page size from
     * dividing by zero.
     */
    void page(int delta) {
        int size = Math.max(1, pageSize);
        page = Math.max(0, Math.min(page + delta, Math.max(0, (candidates.size() - 1) / size)));
        changed.run();
    }

    /**
     * Gives the choices for the first part of the pending reading that has no selection yet,
     * marked by selected < 0. The result is empty when nothing is pending.
     */
    JSONArray options() throws JSONException {
        if (pending == null || pending.reading == null) {
            return new JSONArray();
        }
        JSONArray parts = pending.reading.getJSONArray("parts");
        for (int index = 0; index < parts.length(); index++) {
            JSONObject part = parts.getJSONObject(index);
            if (part.getInt("selected") < 0) {
                return part.getJSONArray("options");
            }
        }
        return new JSONArray();
    }

    void chooseDefault(int position) {
        choose(position, outputIpa);
    }

    /**
     * While a reading is pending, position means a reading option, not a candidate. Symbol
     * candidates always commit their word. An ambiguous candidate becomes pending instead of being
     * committed, and one with an empty IPA text commits its word rather than an empty string.
     */
    void choose(int position, boolean ipa) {
        if (pending != null) {
            chooseReading(position);
            return;
        }
        if (position < 0 || position >= visible().size()) {
            return;
        }
        Candidate candidate = visible().get(position);
        if (ipa && !candidate.symbol()) {
            if (candidate.ambiguous()) {
                pending = candidate;
                commitAfterReading = true;
                changed.run();
                return;
            }
            if (candidate.ipa().isEmpty()) {
                commit.accept(candidate.word);
                clear();
                return;
            }
        }
        commit.accept(ipa && !candidate.symbol() ? candidate.ipa() : candidate.word);
        clear();
    }

    /**
     * Writes option into the first unselected part, then builds the space-joined IPA of all parts.
     * If any part is still unselected, it only redraws and stays pending, so each call fills one
     * more part. Once all parts are filled, the joined text is written into the reading with
     * ambiguous false, which makes later ipa() calls return it.
     */
    void chooseReading(int option) {
        if (pending == null || pending.reading == null || option < 0) {
            return;
        }
        try {
            if (option >= options().length()) {
                return;
            }
            JSONArray parts = pending.reading.getJSONArray("parts");
            for (int index = 0; index < parts.length(); index++) {
                if (parts.getJSONObject(index).getInt("selected") < 0) {
                    parts.getJSONObject(index).put("selected", option);
                    break;
                }
            }
            StringJoiner joiner = new StringJoiner(" ");
            for (int index = 0; index < parts.length(); index++) {
                JSONObject part = parts.getJSONObject(index);
                if (part.getInt("selected") < 0) {
                    changed.run();
                    return;
                }
                joiner.add(part.getJSONArray("options").getJSONObject(part.getInt("selected")).getString("ipa"));
            }
            pending.reading.put("text", joiner.toString()).put("ambiguous", false);
            pending = null;
            if (commitAfterReading) {
                commit.accept(joiner.toString());
                clear();
            } else {
                status = "读音已选择，点击音标上屏";
                changed.run();
            }
        } catch (JSONException e) {
            status = e.getMessage();
            changed.run();
        }
    }

    /**
     * Fetches a fresh reading and marks every part with more than one option as unselected, so the
     * user can pick all of them again. If no part has alternatives, nothing changes.
     */
    void reopen(int position) {
        if (position < 0 || position >= visible().size() || visible().get(position).symbol()) {
            return;
        }
        try {
            Candidate candidate = visible().get(position);
            JSONObject reading = engine.reading(candidate.word, candidate.canonical);
            JSONArray parts = reading.getJSONArray("parts");
            boolean found = false;
            for (int index = 0; index < parts.length(); index++) {
                if (parts.getJSONObject(index).getJSONArray("options").length() > 1) {
                    parts.getJSONObject(index).put("selected", -1);
                    found = true;
                }
            }
            if (!found) {
                return;
            }
            commitAfterReading = false;
            candidate.reading = reading;
            pending = candidate;
            changed.run();
        } catch (Exception e) {
            status = e.getMessage();
            changed.run();
        }
    }

    /**
     * resolved starts equal to symbol, so visible never asks the engine for a reading of a symbol
     * candidate.
     */
    static final class Candidate {
        final String word;
        final String canonical;
        private final boolean symbol;
        JSONObject reading;
        boolean resolved;

        Candidate(String word, String canonical, boolean symbol) {
            this.word = word;
            this.canonical = canonical;
            this.symbol = symbol;
            resolved = symbol;
        }

        boolean symbol() {
            return symbol;
        }

        boolean ambiguous() {
            return reading != null && reading.optBoolean("ambiguous");
        }

        String ipa() {
            return reading == null ? "" : reading.optString("text");
        }
    }
}
