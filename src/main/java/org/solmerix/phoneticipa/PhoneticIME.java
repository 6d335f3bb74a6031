/*
 * Runs an Android input method whose keyboard view is built in code: a loading message shows until
 * the shared Engine finishes loading, then a Session is created on the main thread and the update
 * notice, candidate panel and key panel are built. Session state (the raw code, the candidate
 * pages and any pending reading choice) drives candidates(), which redraws the candidate strip and
 * mirrors the raw code into the editor as composing text. Key presses go through typeKey and
 * typeDigit to the Session, or straight to the InputConnection in password fields. Symbol and Plus
 * overlays sit above root inside inputFrame and are removed whenever input starts or finishes.
 */
package org.solmerix.phoneticipa;

import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PhoneticIME extends InputMethodService {
    /**
     * Null until the engine load succeeds, so lifecycle callbacks and helpers check it before use.
     */
    private Session model;
    private LinearLayout root;
    private LinearLayout candidatePanel;
    private LinearLayout keyPanel;
    /**
     * Holds the backspace key from the latest backspaceButton() call, so lifecycle callbacks and
     * rebuilds can stop its auto-repeat before its view is dropped.
     */
    private RepeatKey deleteKey;
    private TextView updateNotice;
    /**
     * Chooses punctuation rows instead of letter rows; keys() reads it on each rebuild.
     */
    private boolean symbols;
    private boolean uppercase;
    /**
     * Cleared in onDestroy; every callback posted from a background task checks it before touching
     * views.
     */
    private boolean alive = true;
    /**
     * Recomputed in onStartInput; when true, keys and digits bypass the Session and commit
     * directly.
     */
    private boolean passwordField;
    private View symbolPicker;
    /**
     * Root of the returned input view, holding root and, while one is open, a picker overlay
     * stacked above it.
     */
    private FrameLayout inputFrame;
    /**
     * Incremented for each new input view; the load callback compares its captured value so a late
     * load cannot fill a view that has already been replaced.
     */
    private int inputViewGeneration;

    @Override public View onCreateInputView() {
        // The previous view is about to be discarded, so its repeating delete key must stop first.
        if (deleteKey != null) deleteKey.cancelRepeat();
        int generation = ++inputViewGeneration;
        inputFrame = new FrameLayout(this);
        root = UI.column(this);
        root.setPadding(UI.dp(this, 4), UI.dp(this, 5), UI.dp(this, 4), UI.dp(this, 7));
        root.setBackgroundColor(UI.SURFACE);
        // Bottom padding is 7dp plus the navigation bar inset, e.g. 7dp plus a 48px bar, so keys
        // stay above the system bar; API 30 and later use the typed insets API.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int bottom = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? insets.getInsets(WindowInsets.Type.navigationBars()).bottom
                    : insets.getSystemWindowInsetBottom();
            view.setPadding(UI.dp(this, 4), UI.dp(this, 5), UI.dp(this, 4), UI.dp(this, 7) + bottom);
            return insets;
        });
        root.addView(UI.text(this, "正在准备音标资料…", 14));
        // whenComplete may run on a background thread, so all view work is posted to the main
        // looper and skipped if the service died, the view is gone or a newer view exists.
        Engine.get(this).whenComplete((loaded, error) -> new Handler(Looper.getMainLooper()).post(() -> {
            if (!alive || root == null || generation != inputViewGeneration) return;
            root.removeAllViews();
            // On failure the model stays null, so neither keys nor candidates are built and only
            // the error text remains.
            if (error != null) { root.addView(UI.text(this, "资料载入失败：" + error.getMessage(), 14)); return; }
            model = new Session(loaded);
            // Both mode flags default to true when nothing has been saved yet.
            model.pinyin = getSharedPreferences("keyboard", MODE_PRIVATE).getBoolean("pinyin-mode", true);
            model.outputIpa = getSharedPreferences("keyboard", MODE_PRIVATE).getBoolean("output-ipa", true);
            // Text goes to whichever field is current at commit time; with no connection it is
            // dropped.
            model.commit = text -> {
                InputConnection connection = getCurrentInputConnection();
                if (connection != null) connection.commitText(text, 1);
            };
            // Every Session change redraws the candidate strip through candidates().
            model.changed = this::candidates;
            updateNotice = UI.text(this, "", 12);
            updateNotice.setTextColor(UI.ACCENT);
            updateNotice.setPadding(UI.dp(this, 8), UI.dp(this, 4), UI.dp(this, 8), UI.dp(this, 4));
            updateNotice.setOnClickListener(view -> startActivity(new Intent(this, SettingsActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
            // Order in root is notice, candidates, keys; help() restores the same order when it
            // returns.
            UI.full(root, updateNotice, ViewGroup.LayoutParams.WRAP_CONTENT);
            updateNotice();
            candidatePanel = UI.column(this);
            keyPanel = UI.column(this);
            UI.full(root, candidatePanel, ViewGroup.LayoutParams.WRAP_CONTENT);
            UI.full(root, keyPanel, ViewGroup.LayoutParams.WRAP_CONTENT);
            // keys() reads model.engine, so it must run after the model and keyPanel exist.
            keys();
            candidates();
        }));
        inputFrame.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return inputFrame;
    }

    @Override public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        if (deleteKey != null) deleteKey.cancelRepeat();
        dismissSymbols();
        // A null EditorInfo yields class and variation 0, which matches no password case.
        int inputClass = attribute == null ? 0 : attribute.inputType & InputType.TYPE_MASK_CLASS;
        int variation = attribute == null ? 0 : attribute.inputType & InputType.TYPE_MASK_VARIATION;
        // For example TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_PASSWORD, or TYPE_CLASS_NUMBER with
        // TYPE_NUMBER_VARIATION_PASSWORD, marks the field as a password field.
        passwordField = (inputClass == InputType.TYPE_CLASS_TEXT
                && (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD))
                || (inputClass == InputType.TYPE_CLASS_NUMBER && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        if (model != null) {
            // Password fields start with an empty composition instead of reloading the previous one.
            if (passwordField) model.clear();
            else model.reload();
        }
        // The check result only refreshes the notice while the service is still alive.
        Updates.check(this, false, feed -> { if (alive) updateNotice(); });
    }

    /**
     * Shows the notice only when Updates reports an available feed; before the view is built it
     * does nothing.
     */
    private void updateNotice() {
        if (updateNotice == null) return;
        Updates.Feed feed = Updates.available(this);
        updateNotice.setVisibility(feed == null ? View.GONE : View.VISIBLE);
        if (feed != null) updateNotice.setText("新版本 " + feed.version + " 可用 · 点此下载");
    }

    @Override public void onFinishInput() {
        if (deleteKey != null) deleteKey.cancelRepeat();
        dismissSymbols();
        // Clearing here keeps one field's composition from appearing in the next field.
        if (model != null) model.clear();
        super.onFinishInput();
    }

    @Override public void onFinishInputView(boolean finishingInput) {
        if (deleteKey != null) deleteKey.cancelRepeat();
        super.onFinishInputView(finishingInput);
    }

    @Override public void onDestroy() {
        if (deleteKey != null) deleteKey.cancelRepeat();
        alive = false;
        super.onDestroy();
    }

    @Override public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart,
                                            int newSelEnd, int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
                candidatesStart, candidatesEnd);
        // Moving the cursor or selection away from the end of the composition discards it.
        if (model != null && !model.raw.isEmpty()
                && (newSelStart != candidatesEnd || newSelEnd != candidatesEnd)) {
            model.clear();
        }
    }

    /**
     * Rebuilds the whole candidate panel from Session state on each call and then syncs the
     * editor's composing text; before loading it returns early.
     */
    private void candidates() {
        if (candidatePanel == null || model == null) return;
        candidatePanel.removeAllViews();
        LinearLayout top = UI.row(this);
        // With no composition the label names the current mode; otherwise it shows the raw code,
        // ellipsized at the start so the most recent keys stay visible.
        TextView state = UI.text(this, model.raw.isEmpty()
                ? (model.pinyin ? (model.outputIpa ? "拼音 → 音标" : "拼音 → 汉字") : "IPA · 输入编码")
                : model.raw, 13);
        state.setContentDescription("composition-code");
        state.setSingleLine(true);
        state.setEllipsize(TextUtils.TruncateAt.START);
        state.setTextColor(UI.MUTED);
        UI.weighted(top, state, 5, keyHeight(32, 24));
        if (model.pinyin) {
            // The output toggle exists only in pinyin mode; it flips and saves the flag, then
            // redraws so its label and colour update.
            Button output = UI.button(this, model.outputIpa ? "音标" : "汉字", () -> {
                model.outputIpa = !model.outputIpa;
                getSharedPreferences("keyboard", MODE_PRIVATE).edit()
                        .putBoolean("output-ipa", model.outputIpa).apply();
                candidates();
            });
            output.setContentDescription("output-mode");
            output.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            output.setBackground(UI.keyBackground(this, model.outputIpa ? 0xFFDCEBEF : 0xFFFFFFFF,
                    0xFFC6DCEB, UI.dp(this, 7)));
            UI.weighted(top, output, 2, keyHeight(32, 24));
            Button rules = UI.button(this, "规则", () -> { });
            rules.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            rules.setContentDescription("transcription-rules");
            // Menu item ids are the indexes into the rules array, and the item whose id equals the
            // engine's current rule id is shown checked.
            rules.setOnClickListener(view -> {
                try {
                    JSONArray systems = model.engine.rules();
                    PopupMenu menu = new PopupMenu(this, rules);
                    for (int i = 0; i < systems.length(); i++) {
                        JSONObject system = systems.getJSONObject(i);
                        menu.getMenu().add(0, i, i, system.getString("name")).setCheckable(true)
                                .setChecked(system.getString("id").equals(model.engine.ruleId()));
                    }
            menu.setOnMenuItemClickListener(item -> {
                String selected;
                // The item id is mapped back to its index in the same array to recover the rule
                // id.
                try { selected = systems.getJSONObject(item.getItemId()).getString("id"); }
                catch (Exception illegal) { model.status = illegal.getMessage(); candidates(); return true; }
                Handler uiThread = new Handler(Looper.getMainLooper());
                // selectRule runs off the main thread; success refreshes the Session and failure
                // shows its message, both posted back to the main thread and skipped after
                // onDestroy.
                CompletableFuture.runAsync(() -> {
                    try {
                        model.engine.selectRule(selected);
                        uiThread.post(() -> { if (alive) model.refresh(); });
                    } catch (Exception failure) {
                        uiThread.post(() -> {
                            if (alive) { model.status = failure.getMessage(); candidates(); }
                        });
                    }
                });
                return true;
            });
                    menu.show();
                } catch (Exception failure) { model.status = failure.getMessage(); candidates(); }
            });
            UI.weighted(top, rules, 2, keyHeight(32, 24));
        }
        Button plus = UI.button(this, "IPA Plus", this::showPlus);
        plus.setContentDescription("keyboard-plus");
        plus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        UI.weighted(top, plus, 2, keyHeight(32, 24));
        // Paging controls appear only when candidates exist; the page number is shown one-based,
        // so page 0 reads as 1.
        if (!model.candidates.isEmpty()) {
            UI.weighted(top, UI.button(this, "‹", () -> model.page(-1)), 1, 28);
            UI.weighted(top, UI.text(this, "" + (model.page + 1), 12), 1, 28);
            UI.weighted(top, UI.button(this, "›", () -> model.page(1)), 1, 28);
        }
        UI.full(candidatePanel, top, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout row = UI.row(this);
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.addView(row);
        Session.Candidate pending = model.pending;
        // While a candidate is awaiting a reading choice, the row lists that candidate's readings
        // and a back button instead of the candidate cards.
        if (pending != null) {
            try {
                JSONArray readings = model.options();
                for (int i = 0; i < readings.length(); i++) {
                    JSONObject reading = readings.getJSONObject(i);
                    final int choice = i;
                    Button readingButton = UI.button(this,
                            reading.getString("pinyin") + "\n" + reading.getString("ipa"),
                            () -> model.chooseReading(choice));
                    readingButton.setTypeface(UI.ipa(this));
                    readingButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                    readingButton.setContentDescription("reading-" + reading.getString("pinyin"));
                    addChoice(row, readingButton, 76);
                }
                // Back drops the pending choice without choosing anything and redraws the normal
                // candidates.
                addChoice(row, UI.button(this, "返回", () -> { model.pending = null; candidates(); }), 76);
            } catch (JSONException failure) { model.status = failure.getMessage(); }
        } else {
            // Indexes are positions on the visible page, e.g. the third card on page 2 passes
            // choice 2.
            List<Session.Candidate> results = model.visible();
            for (int i = 0; i < results.size(); i++) {
                Session.Candidate candidate = results.get(i);
                LinearLayout card = UI.column(this);
                card.setBackground(UI.background(0xFFF8FBFC, UI.dp(this, 8)));
                final int choice = i;
                // Symbol candidates get a single IPA-font button; word candidates get a word
                // button plus a pronunciation button beneath it.
                Button word = candidate.symbol()
                        ? UI.ipaButton(this, "" + (i + 1) + "  " + UI.displaySymbol(candidate.word),
                                () -> model.choose(choice, false))
                        : UI.button(this, "" + (i + 1) + "  " + candidate.word, () -> model.choose(choice, false));
                word.setTextSize(TypedValue.COMPLEX_UNIT_DIP, candidate.symbol() ? 21 : 17);
                if (candidate.symbol()) word.setTypeface(UI.ipa(this));
                word.setContentDescription("hanzi-" + candidate.word + "-" + candidate.canonical);
                UI.full(card, word, candidate.symbol() ? keyHeight(34, 28) : keyHeight(30, 26));
                if (!candidate.symbol()) {
                    // Uses the candidate's IPA when present; an empty IPA shows a pick-a-reading
                    // prompt for ambiguous words and a no-transcription label otherwise.
                    String pronunciation = candidate.ipa().isEmpty()
                            ? (candidate.ambiguous() ? "选择读音…" : "暂无音标")
                            : candidate.ipa();
                    // The pronunciation button passes true to choose and the word button passes
                    // false; a long press reopens the candidate through model.reopen.
                    Button ipa = UI.ipaButton(this, pronunciation, () -> model.choose(choice, true));
                    ipa.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
                    ipa.setTypeface(UI.ipa(this));
                    ipa.setTextColor(UI.ACCENT);
                    ipa.setContentDescription("ipa-" + candidate.word + "-" + candidate.canonical);
                    ipa.setOnLongClickListener(view -> { model.reopen(choice); return true; });
                    UI.full(card, ipa, keyHeight(36, 26));
                }
                addChoice(row, card, candidate.symbol() ? 42 : 64);
            }
        }
        // The scrolling strip is shown only while composing; its height is 84 with a pending
        // reading, 76 or 60 when any visible candidate is a word, else 48 or 36.
        if (!model.raw.isEmpty()) {
            boolean wide = model.pending != null
                    || model.visible().stream().anyMatch(item -> !item.symbol());
            UI.full(candidatePanel, scroller,
                    wide ? (model.pending != null ? 84 : keyHeight(76, 60)) : keyHeight(48, 36));
        }
        // Any status message is appended last, under the candidate strip.
        if (!model.status.isEmpty()) {
            TextView status = UI.text(this, model.status, 11);
            status.setTextColor(UI.MUTED);
            UI.full(candidatePanel, status, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Keeps the editor's composing text equal to the raw code; an empty code finishes
        // composing so nothing stays underlined.
        InputConnection connection = getCurrentInputConnection();
        if (connection != null) {
            if (model.raw.isEmpty()) connection.finishComposingText();
            else connection.setComposingText(model.raw, 1);
        }
    }

    /**
     * Cells wrap their content with 3dp side margins and at least 70dp width, so a long row
     * overflows and the HorizontalScrollView scrolls it.
     */
    private void addChoice(LinearLayout row, View cell, int heightDp) {
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parameters.setMargins(UI.dp(this, 3), 0, UI.dp(this, 3), 0);
        cell.setMinimumHeight(UI.dp(this, heightDp));
        cell.setMinimumWidth(UI.dp(this, 70));
        row.addView(cell, parameters);
    }

    /**
     * Returns the landscape value only in landscape orientation; every other orientation gets the
     * portrait value.
     */
    private int keyHeight(int portrait, int landscape) {
        return getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE ? landscape : portrait;
    }

    /**
     * Rebuilds the full key panel from the current mode, case and symbols flags; the old backspace
     * repeat is cancelled because that key is discarded.
     */
    private void keys() {
        if (deleteKey != null) deleteKey.cancelRepeat();
        keyPanel.removeAllViews();
        LinearLayout numbers = UI.row(this);
        for (char number : "1234567890".toCharArray()) {
            String digit = "" + number;
            // Digits 1 to 5 are ToneKey buttons that also receive a callback to model.tone; 6 to 0
            // are plain keys, and every digit press goes through typeDigit.
            Button key = number >= '1' && number <= '5'
                    ? UI.styleButton(new ToneKey(this, () -> model.tone(digit)), digit, () -> typeDigit(digit))
                    : UI.ipaButton(this, digit, () -> typeDigit(digit));
            key.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
            key.setContentDescription("digit-" + digit);
            UI.weighted(numbers, key, 1, keyHeight(32, 22));
        }
        UI.full(keyPanel, numbers, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Maps each key letter to an array of symbol options; the first option labels the key in
        // IPA mode.
        JSONObject sequences = model.engine.sequences();
        // Punctuation rows match none of the letter-row checks below, so in symbols mode shift and
        // backspace move into the bottom row instead.
        String[] letterRows = symbols
                ? new String[] {"-/:;()$&@", "[]{}#%^*+=", ".,?!'\\_~<>"}
                : new String[] {"qwertyuiop", "asdfghjkl", "zxcvbnm"};
        for (String letters : letterRows) {
            LinearLayout row = UI.row(this);
            if (letters.equals("asdfghjkl")) row.setPadding(UI.dp(this, 16), 0, UI.dp(this, 16), 0);
            if (letters.equals("zxcvbnm")) UI.weighted(row, shiftButton(), 1.35f, keyHeight(42, 26));
            for (char value : letters.toCharArray()) {
                // Locale.ROOT keeps uppercasing, and so the sequences lookup, independent of the
                // device locale.
                String letter = uppercase ? ("" + value).toUpperCase(Locale.ROOT) : "" + value;
                JSONArray options = sequences.optJSONArray(letter);
                // Pinyin mode, or a letter with no options, shows the letter itself; otherwise the
                // first option, or the letter if that entry is missing.
                String display = model.pinyin || options == null ? letter : options.optString(0, letter);
                // In IPA mode a letter without a single direct output opens the symbol picker when
                // tapped, through typeKey.
                boolean ambiguousSymbol = !model.pinyin && model.engine.directOutput(letter) == null;
                Button key = UI.ipaButton(this, UI.displaySymbol(display), () -> typeKey(letter));
                key.setTypeface(UI.ipa(this));
                key.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
                key.setContentDescription("key-" + value);
                key.setOnLongClickListener(view -> { showSymbols(letter); return true; });
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    key.setStateDescription(model.pinyin ? "输入拼音" : (ambiguousSymbol
                            ? "多个音标，点按选择" : "单个符号，点按直接输入"));
                }
                // A key whose label is its own letter and needs no picker is added plain; any
                // other key is stacked with small overlay labels.
                if (display.equals(letter) && !ambiguousSymbol) {
                    UI.weighted(row, key, 1, keyHeight(42, 26));
                } else {
                    FrameLayout stack = new FrameLayout(this);
                    stack.addView(key, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // A top-left hint shows the typed letter when the label differs, except for g
                    // and G.
                    if (!display.equals(letter) && !letter.equalsIgnoreCase("g")) {
                        TextView associated = UI.text(this, letter, 9);
                        associated.setTextColor(UI.MUTED);
                        associated.setPadding(UI.dp(this, 3), UI.dp(this, 2), 0, 0);
                        // The higher elevation makes the hint draw above the button inside the
                        // FrameLayout; hints are hidden from accessibility because the key already
                        // states its letter.
                        associated.setElevation(key.getElevation() + UI.dp(this, 1));
                        associated.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        stack.addView(associated, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
                    }
                    // Keys that open a picker get a marker in the bottom-right corner.
                    if (ambiguousSymbol) {
                        TextView more = UI.text(this, "···", 10);
                        more.setTextColor(UI.ACCENT);
                        more.setPadding(0, 0, UI.dp(this, 3), 0);
                        more.setElevation(key.getElevation() + UI.dp(this, 1));
                        more.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        stack.addView(more, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
                    }
                    UI.weighted(row, stack, 1, keyHeight(42, 26));
                }
            }
            // On the third letter row backspace sits at the right end, balancing shift on the
            // left.
            if (letters.equals("zxcvbnm")) UI.weighted(row, backspaceButton(), 1.35f, keyHeight(42, 26));
            UI.full(keyPanel, row, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        LinearLayout bottom = UI.row(this);
        UI.weighted(bottom, UI.button(this, "🌐", () -> switchToNextInputMethod(false)), .8f, keyHeight(39, 26));
        // Mode is saved and the keys rebuilt, since labels, hints and state descriptions all
        // depend on it.
        Button mode = UI.button(this, model.pinyin ? "拼音" : "IPA", () -> {
            model.toggle();
            getSharedPreferences("keyboard", MODE_PRIVATE).edit()
                    .putBoolean("pinyin-mode", model.pinyin).apply();
            keys();
        });
        mode.setContentDescription("keyboard-mode");
        mode.setBackground(UI.keyBackground(this, model.pinyin ? 0xFFFFFFFF : 0xFFDCEBEF,
                0xFFC6DCEB, UI.dp(this, 7)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mode.setStateDescription(model.pinyin ? "当前为拼音查字，点按进入直接音标键盘"
                    : "当前为直接音标键盘，点按进入拼音查字");
        }
        UI.weighted(bottom, mode, 1, keyHeight(39, 26));
        UI.weighted(bottom, UI.button(this, "说明", this::help), 1, keyHeight(39, 26));
        if (symbols) UI.weighted(bottom, shiftButton(), .8f, keyHeight(39, 26));
        UI.weighted(bottom, UI.button(this, symbols ? "ABC" : "符号", () -> {
            symbols = !symbols;
            keys();
        }), 1, keyHeight(39, 26));
        // Space commits a literal space when nothing is composed and otherwise picks the default
        // candidate.
        UI.weighted(bottom, UI.button(this, "空格", () -> {
            if (model.raw.isEmpty()) model.commit.accept(" ");
            else model.chooseDefault(0);
        }), 3, keyHeight(39, 26));
        if (symbols) UI.weighted(bottom, backspaceButton(), 1, keyHeight(39, 26));
        // With no composition, enter runs the editor action and falls back to a newline; with a
        // code but no candidates it commits the raw code as typed; otherwise it picks the default
        // candidate.
        Button enter = UI.ipaButton(this, "↵", () -> {
            if (model.raw.isEmpty()) { if (!sendDefaultEditorAction(true)) model.commit.accept("\n"); }
            else if (model.candidates.isEmpty()) { model.commit.accept(model.raw); model.clear(); }
            else model.chooseDefault(0);
        });
        enter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
        enter.setTextColor(0xFFFFFFFF);
        enter.setBackground(UI.background(UI.ACCENT, UI.dp(this, 7)));
        UI.weighted(bottom, enter, 1.35f, keyHeight(39, 26));
        // All bottom-row buttons except enter get the smaller 13dp text.
        for (int index = 0; index < bottom.getChildCount(); index++) {
            if (bottom.getChildAt(index) instanceof Button && bottom.getChildAt(index) != enter) {
                ((Button) bottom.getChildAt(index)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            }
        }
        UI.full(keyPanel, bottom, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Flips case and rebuilds the keys; the label shows the current state.
     */
    private Button shiftButton() {
        Button shift = UI.ipaButton(this, uppercase ? "⇪" : "⇧",
                () -> { uppercase = !uppercase; keys(); });
        shift.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
        shift.setContentDescription("shift");
        return shift;
    }

    /**
     * Each call creates a new RepeatKey and stores it in deleteKey, so only the latest one can be
     * cancelled.
     */
    private Button backspaceButton() {
        Button delete = UI.styleButton(deleteKey = new RepeatKey(this), "⌫", () -> {
            // With a composition, backspace edits the Session; otherwise it removes the selection,
            // or one code point before the cursor so a surrogate pair goes as a whole.
            if (!model.raw.isEmpty()) model.backspace();
            else {
                InputConnection connection = getCurrentInputConnection();
                if (connection != null) {
                    CharSequence selected = connection.getSelectedText(0);
                    if (selected != null && selected.length() > 0) {
                        // commitText replaces the composing region if one exists, so finishing it
                        // first makes the empty commit replace only the selection.
                        connection.finishComposingText();
                        connection.commitText("", 1);
                    } else connection.deleteSurroundingTextInCodePoints(1, 0);
                }
            }
        });
        delete.setTypeface(UI.ipa(this));
        delete.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        delete.setContentDescription("backspace");
        return delete;
    }

    /**
     * Password fields get the raw key; pinyin mode appends to the composition; IPA mode commits
     * the letter's single symbol or opens the picker, and refuses while a composition is open.
     */
    private void typeKey(String letter) {
        if (passwordField) {
            InputConnection connection = getCurrentInputConnection();
            if (connection != null) connection.commitText(letter, 1);
            return;
        }
        if (model.pinyin) model.append(letter);
        else if (model.raw.isEmpty()) {
            try {
                String symbol = model.engine.directOutput(letter);
                if (symbol != null) { model.commit.accept(symbol); model.clear(); }
                else showSymbols(letter);
            } catch (Exception failure) { model.status = failure.getMessage(); candidates(); }
        } else {
            model.status = "先确认当前候选，再输入音标";
            candidates();
        }
    }

    /**
     * Outside password fields, 0 in IPA mode with nothing composed is treated like a letter key;
     * every other digit goes to the Session.
     */
    private void typeDigit(String digit) {
        if (passwordField) {
            InputConnection connection = getCurrentInputConnection();
            if (connection != null) connection.commitText(digit, 1);
        } else if (digit.equals("0") && !model.pinyin && model.raw.isEmpty()) typeKey(digit);
        else model.digit(digit);
    }

    /**
     * Opens only with an empty composition; the panel is laid over root, which is hidden from
     * accessibility meanwhile.
     */
    private void showPlus() {
        if (!model.raw.isEmpty()) { model.status = "先确认当前候选，再打开音标表"; candidates(); return; }
        try {
            dismissSymbols();
            symbolPicker = new PlusPanel(this, model.engine.directory, true,
                    selected -> { model.commit.accept(selected); model.clear(); },
                    this::dismissSymbols);
            // Copying root's bottom padding keeps the panel above the navigation bar inset.
            symbolPicker.setPadding(UI.dp(this, 8), UI.dp(this, 6),
                    UI.dp(this, 8), root.getPaddingBottom());
            root.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            // Matches root's measured height, or fills the frame if root has not been laid out
            // yet.
            int height = root.getHeight() > 0 ? root.getHeight() : ViewGroup.LayoutParams.MATCH_PARENT;
            inputFrame.addView(symbolPicker, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height));
        } catch (Exception failure) { model.status = failure.getMessage(); candidates(); }
    }

    /**
     * Removes any open overlay and restores root's accessibility; it is called on input start and
     * finish, so it also runs when nothing is open.
     */
    private void dismissSymbols() {
        if (symbolPicker != null && inputFrame != null) inputFrame.removeView(symbolPicker);
        symbolPicker = null;
        if (root != null) root.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }

    /**
     * Same layering as showPlus; choosing a symbol closes the picker before committing and
     * clearing.
     */
    private void showSymbols(String letter) {
        if (!model.raw.isEmpty()) { model.status = "先确认当前候选，再选择音标"; candidates(); return; }
        try {
            dismissSymbols();
            symbolPicker = SymbolPicker.create(this, letter, model.engine.sequences(),
                    symbol -> { dismissSymbols(); model.commit.accept(symbol); model.clear(); },
                    this::dismissSymbols);
            symbolPicker.setPadding(UI.dp(this, 8), UI.dp(this, 6),
                    UI.dp(this, 8), root.getPaddingBottom());
            root.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            int height = root.getHeight() > 0 ? root.getHeight() : ViewGroup.LayoutParams.MATCH_PARENT;
            inputFrame.addView(symbolPicker, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height));
            // Announces the letter so screen reader users know the picker opened.
            symbolPicker.announceForAccessibility(letter + "，选择音标");
        } catch (Exception failure) { model.status = failure.getMessage(); candidates(); }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open picker and consumes the key instead of hiding the keyboard.
        if (keyCode == KeyEvent.KEYCODE_BACK && symbolPicker != null) {
            dismissSymbols();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Swaps root's contents for the guide; returning re-adds the existing panels, whose views are
     * kept, and redraws the candidates.
     */
    private void help() {
        root.removeAllViews();
        LinearLayout title = UI.row(this);
        UI.weighted(title, UI.text(this, "键盘使用说明", 16), 3, 38);
        UI.weighted(title, UI.button(this, "返回键盘", () -> {
            root.removeAllViews();
            UI.full(root, updateNotice, ViewGroup.LayoutParams.WRAP_CONTENT);
            UI.full(root, candidatePanel, ViewGroup.LayoutParams.WRAP_CONTENT);
            UI.full(root, keyPanel, ViewGroup.LayoutParams.WRAP_CONTENT);
            candidates();
        }), 2, 38);
        UI.full(root, title, ViewGroup.LayoutParams.WRAP_CONTENT);
        UI.full(root, UI.guide(this), 240);
    }

    /**
     * Returning false keeps the keyboard out of fullscreen, so the edited field stays visible even
     * in landscape.
     */
    @Override public boolean onEvaluateFullscreenMode() { return false; }
}
