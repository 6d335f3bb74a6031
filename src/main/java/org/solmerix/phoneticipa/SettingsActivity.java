/*
 * Runs the app's main screen, which is built entirely in code once the engine finishes loading in
 * the background. Three tabs (key settings, typing practice, guide) each clear and rebuild `body`.
 * The settings tab copies one mapping code's candidate list into `outputs` as a working copy.
 * Edits stay in that copy until save writes them into the engine profile and reloads it. Import
 * and export go through the system document picker. Request codes 10 and 11 link the pickers to
 * `onActivityResult`, and the export bytes are prepared before the picker opens. Update status is
 * checked on each resume.
 */
package org.solmerix.phoneticipa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Main app: inline mapping editor, practice area and user-chosen candidate paging. */
public final class SettingsActivity extends Activity {
	/**
	 * Null until `Engine.get` completes, and the tab methods are only reachable after that, since
	 * the navigation buttons are created in the same callback.
	 */
	private Engine engine;
	private LinearLayout root, body, editor;
	private LinearLayout updateLinks, trialControls;
	private TextView status, updateStatus;
	private EditText code, trial;
	private Spinner pages;
	/**
	 * Export payload built in `exportFile` and held until the create-document picker returns with
	 * request code 11.
	 */
	private byte[] exporting;
	/**
	 * Working copy of the current code's candidates; `outputCards` holds one card per entry in the
	 * same order, but only as of the last `renderOutputs` call.
	 */
	private final List<String> outputs = new ArrayList<>();
	private final List<LinearLayout> outputCards = new ArrayList<>();
	private final Button[] navTabs = new Button[3];
	/**
	 * Index into `outputs` of the highlighted candidate; it stays 0 while the list is empty, so
	 * callers clamp or check before using it.
	 */
	private int selected;
	/**
	 * Kept as a field so the append checkbox keeps its state when the settings page is rebuilt.
	 */
	private boolean appendSymbol;

	/**
	 * References are kept so `onDestroy` can dismiss any dialog still showing.
	 */
	private Dialog onboarding, plusDialog;
	private void showOnboarding(boolean replay) {
		// Stops a second onboarding dialog stacking on one already visible, for example when
		// replaying from the guide tab.
		if (onboarding != null && onboarding.isShowing()) return;
		onboarding = Onboarding.show(this, replay);
	}

	@Override protected void onDestroy() {
		if (onboarding != null) onboarding.dismiss();
		if (plusDialog != null) plusDialog.dismiss();
		super.onDestroy();
	}

	@Override public void onCreate(Bundle state) {
		super.onCreate(state);
		root = UI.column(this);
		root.setBackgroundColor(0xfff5f8fa);
		// Pads the root by the system-bar insets and returns the insets unconsumed; on Android R
		// and later it can also query IME visibility.
		root.setOnApplyWindowInsetsListener((view, insets) -> {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				// landscape has very little vertical space; hide the trial controls while
				// editing and reveal them again once the keyboard closes.
				if (trialControls != null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					trialControls.setVisibility(insets.isVisible(WindowInsets.Type.ime()) ? View.GONE : View.VISIBLE);
				Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
				view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
			} else {
				// Before Android R only the deprecated per-side getters exist, so the
				// keyboard-dependent hiding is not done there.
				@SuppressWarnings("deprecation")
				WindowInsets legacy = insets;
				view.setPadding(legacy.getSystemWindowInsetLeft(), legacy.getSystemWindowInsetTop(),
						legacy.getSystemWindowInsetRight(), legacy.getSystemWindowInsetBottom());
			}
			return insets;
		});
		setContentView(root);
		// Placeholder that stays shown until the engine future completes; it is removed with
		// everything else below.
		root.addView(UI.text(this, "正在准备音标资料…", 17));
		// The completion callback may run off the main thread, so all view work is posted with
		// `runOnUiThread`.
		Engine.get(this).whenComplete((loaded, problem) -> runOnUiThread(() -> {
			// The load can finish after the user has left, so the views must not be touched then.
			if (isFinishing() || isDestroyed()) return;
			root.removeAllViews();
			if (problem != null) {
				root.addView(UI.text(this, "资料载入失败：" + problem.getMessage(), 15));
				return;
			}
			// Assigned before any tab is built, because `settings()` dereferences `engine` right
			// away.
			engine = loaded;
			LinearLayout navigation = UI.row(this);
			navTabs[0] = UI.button(this, "键位设置", this::settings);
			navTabs[1] = UI.button(this, "试打", this::typing);
			navTabs[2] = UI.button(this, "说明", this::guide);
			UI.weighted(navigation, navTabs[0], 1f, 44);
			UI.weighted(navigation, navTabs[1], 1f, 44);
			UI.weighted(navigation, navTabs[2], 1f, 44);
			UI.full(root, navigation, LinearLayout.LayoutParams.WRAP_CONTENT);
			body = UI.column(this);
			UI.full(root, body, LinearLayout.LayoutParams.MATCH_PARENT);
			// The settings tab is the initial page; onboarding is shown on top of it.
			settings();
			showOnboarding(false);
		}));
	}

	/** Highlights the active navigation tab. */
	private void selectNav(int active) {
		// Each tab's background is rebuilt, so exactly one tab shows the active colour.
		for (int index = 0; index < navTabs.length; index++) if (navTabs[index] != null)
			navTabs[index].setBackground(UI.keyBackground(this, index == active ? 0xffdcebef : 0xffffffff,
					0xffcbe0ea, UI.dp(this, 7)));
	}

	private void guide() {
		selectNav(2);
		body.removeAllViews();
		// Goes through `download`, which is a plain view intent, so a missing browser produces a
		// toast rather than a crash.
		UI.full(body, UI.button(this, "打开完整图文教程（网页） ↗",
			() -> download("https://www.glyphworks.example/ipa-ime-guide/?platform=android")), 44);
		UI.full(body, UI.button(this, "重新查看上手教学", () -> showOnboarding(true)), 44);
		UI.full(body, UI.guide(this), LinearLayout.LayoutParams.MATCH_PARENT);
	}

	@SuppressLint("SetTextI18n")
	private void settings() {
		selectNav(0);
		body.removeAllViews();
		ScrollView scroll = new ScrollView(this);
		scroll.setContentDescription("settings-page");
		LinearLayout column = UI.column(this);
		int margin = UI.dp(this, 16);
		column.setPadding(margin, margin, margin, margin);
		scroll.addView(column);
		UI.full(body, scroll, LinearLayout.LayoutParams.MATCH_PARENT);

		TextView title = UI.text(this, "让每个音，都有自己的键位。", 23);
		title.setPadding(0, 0, 0, margin);
		UI.full(column, title, LinearLayout.LayoutParams.WRAP_CONTENT);
		UI.full(column, UI.text(this,
			"点击按键编辑，长按查看组合输入。数字 1–9 用于选词，上划 1–5 输入调值。", 13), LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout keyboard = UI.column(this);
		// Four keyboard rows, including a backslash key at the end of the bottom row.
		String[] rows = {"1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm\\"};
		for (String row : rows) {
			LinearLayout line = UI.row(this);
			for (char mapping : row.toCharArray()) {
				String key = String.valueOf(mapping);
				// `key` is a fresh variable on each iteration, so every lambda captures its own
				// character.
				Button button = UI.button(this, key, () -> choose(key));
				button.setTypeface(UI.ipa(this)); button.setTextSize(23);
				button.setContentDescription("edit-key-" + key);
				// Returning true consumes the long press, so the tap handler for `choose` does not
				// also fire.
				button.setOnLongClickListener(view -> { combinations(key); return true; });
				UI.weighted(line, button, 1, 42);
			}
			UI.full(keyboard, line, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		UI.full(column, keyboard, LinearLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout pageLine = UI.row(this);
		UI.weighted(pageLine, UI.text(this, "每页候选", 14), 1, 40);
		pages = new Spinner(this);
		pages.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
			new String[] {"3 个", "4 个", "5 个", "6 个", "7 个", "8 个", "9 个"}));
		// Spinner positions 0–6 map to page sizes 3–9. For example, a stored pageSize of 5 selects
		// position 2. A missing key makes `getInt` throw, which is reported.
		try { pages.setSelection(engine.profile().getInt("pageSize") - 3); }
		catch (Exception problem) { report(problem); }
		UI.weighted(pageLine, pages, 1, 40);
		UI.full(column, pageLine, LinearLayout.LayoutParams.WRAP_CONTENT);

		UI.full(column, UI.text(this, "输入编码", 15), LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout codeLine = UI.row(this);
		code = new EditText(this);
		code.setSingleLine();
		code.setHint("例如 a、voqs");
		code.setContentDescription("mapping-code");
		UI.weighted(codeLine, code, 3, 44);
		UI.weighted(codeLine, UI.button(this, "载入", () -> choose(code.getText().toString())), 1, 40);
		UI.full(column, codeLine, LinearLayout.LayoutParams.WRAP_CONTENT);
		UI.full(column, UI.text(this, "按从左到右的顺序编辑候选。点选一个候选后，可打开 IPA Plus 替换或追加符号。", 13), LinearLayout.LayoutParams.WRAP_CONTENT);
		editor = UI.column(this);
		UI.full(column, editor, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout outputActions = UI.row(this);
		UI.weighted(outputActions, UI.button(this, "＋ 候选", () -> {
			// The new empty candidate becomes the selection, so IPA Plus fills it next.
			outputs.add(""); selected = outputs.size() - 1; renderOutputs();
		}), 1, 40);
		UI.weighted(outputActions, UI.button(this, "IPA Plus", () -> plus("ipa")), 1, 40);
		UI.weighted(outputActions, UI.button(this, "移除", () -> {
			// After removal the index is clamped. With three items and selection 2, removing
			// leaves two items and the selection becomes 1. Emptying the list gives max(0, −1) =
			// 0.
			if (!outputs.isEmpty()) { outputs.remove(selected); selected = Math.max(0, Math.min(selected, outputs.size() - 1)); renderOutputs(); }
		}), 1, 40);
		UI.full(column, outputActions, LinearLayout.LayoutParams.WRAP_CONTENT);
		CheckBox append = new CheckBox(this);
		append.setText("追加到当前候选");
		append.setChecked(appendSymbol);
		append.setOnCheckedChangeListener((button, enabled) -> appendSymbol = enabled);
		UI.full(column, append, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout save = UI.row(this);
		UI.weighted(save, UI.button(this, "保存方案", this::save), 1, 44);
		// Reloads the code from the profile and discards the unsaved `outputs`.
		UI.weighted(save, UI.button(this, "撤销编辑", () -> choose(code.getText().toString())), 1, 44);
		UI.full(column, save, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout files = UI.row(this);
		UI.weighted(files, UI.button(this, "导入", this::importFile), 1, 42);
		UI.weighted(files, UI.button(this, "导出 JSON", () -> exportFile(true)), 1, 42);
		UI.weighted(files, UI.button(this, "导出 IPA", () -> exportFile(false)), 1, 42);
		UI.full(column, files, LinearLayout.LayoutParams.WRAP_CONTENT);
		updateCard(column);
		// Starts out showing any problem the engine recorded while loading the profile.
		status = UI.text(this, engine.profileError, 13);
		status.setPadding(0, margin, 0, 0);
		UI.full(column, status, LinearLayout.LayoutParams.WRAP_CONTENT);
		UI.full(column, UI.button(this, "Glyphworks 官网 ↗",
			() -> download("https://www.glyphworks.example/")), 42);
		UI.full(column, UI.button(this, "来源与许可", this::licenses), 40);
		// Loads key "a" so the editor is never blank on arrival.
		choose("a");
	}

	@Override protected void onResume() {
		super.onResume();
		// Runs a non-forced check on every resume. The callback re-checks the activity state
		// because the result may arrive after the activity is closing.
		Updates.check(this, false, message -> { if (!isFinishing() && !isDestroyed()) { refreshUpdates(message); notice(); } });
	}

	/**
	 * Builds the update card. `updateStatus` and `updateLinks` are first assigned here, so update
	 * refreshes before the settings page exists are ignored.
	 */
	private void updateCard(LinearLayout column) {
		LinearLayout card = UI.column(this);
		int padding = UI.dp(this, 12);
		card.setPadding(padding, padding, padding, padding);
		card.setBackground(UI.background(0xffe9f1f4, UI.dp(this, 12)));
		UI.full(card, UI.text(this, "软件更新 · " + Updates.VERSION, 17), LinearLayout.LayoutParams.WRAP_CONTENT);
		CheckBox automatic = new CheckBox(this);
		automatic.setText("自动检查新版本");
		automatic.setChecked(Updates.automatic(this));
		automatic.setOnCheckedChangeListener((button, enabled) -> Updates.automatic(this, enabled));
		UI.full(card, automatic, LinearLayout.LayoutParams.WRAP_CONTENT);
		updateStatus = UI.text(this, "", 13);
		updateStatus.setContentDescription("update-status");
		UI.full(card, updateStatus, LinearLayout.LayoutParams.WRAP_CONTENT);
		UI.full(card, UI.button(this, "检查更新", () ->
			Updates.check(this, true, message -> { if (!isFinishing() && !isDestroyed()) refreshUpdates(message); })), 40);
		updateLinks = UI.row(this);
		UI.full(card, updateLinks, LinearLayout.LayoutParams.WRAP_CONTENT);
		UI.full(column, card, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Shows the cached status right away instead of waiting for a new check.
		refreshUpdates(Updates.status(this));
	}

	private void refreshUpdates(String message) {
		// Null before the settings page has been built, for example when `onResume` fires during
		// engine loading.
		if (updateStatus == null) return;
		updateStatus.setText(message);
		updateLinks.removeAllViews();
		// The download buttons are rebuilt on each refresh and appear only while
		// `Updates.available` returns a feed.
		Updates.Feed feed = Updates.available(this);
		if (feed != null) {
			UI.weighted(updateLinks, UI.button(this, "官网下载", () -> download(feed.url)), 1, 42);
			UI.weighted(updateLinks, UI.button(this, "GitHub 下载", () -> download(feed.githubUrl)), 1, 42);
		}
	}

	private void download(String destination) {
		// Any link is handed to whatever app handles view intents; only the case of no handler is
		// caught.
		try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(destination))); }
		catch (android.content.ActivityNotFoundException problem) {
			Toast.makeText(this, "请先安装浏览器，再打开此链接", Toast.LENGTH_LONG).show();
		}
	}

	private void notice() {
		Updates.Feed feed = Updates.available(this);
		// Short-circuit order means `Updates.takeNotice` is consulted only when the dialog can
		// actually appear, that is with focus and while not finishing.
		if (!hasWindowFocus() || isFinishing() || !Updates.takeNotice(this, feed)) return;
		new AlertDialog.Builder(this).setTitle("发现新版本 " + feed.version).setMessage(feed.notes)
			.setPositiveButton("官网下载", (dialog, which) -> download(feed.url))
			.setNeutralButton("GitHub 下载", (dialog, which) -> download(feed.githubUrl))
			.setNegativeButton("稍后", null).show();
	}

	/** Selects a mapping; it deliberately changes nothing until saved. */
	private void choose(String mappingCode) {
		// Sets the code field first, so save and revert later use this code.
		code.setText(mappingCode);
		outputs.clear(); selected = 0;
		try {
			JSONArray values = engine.profile().getJSONObject("sequences").optJSONArray(mappingCode);
			// A code with no entry in `sequences` gives an empty list. A failure partway leaves
			// the entries read so far and reports the error.
			if (values != null) for (int item = 0; item < values.length(); item++) outputs.add(values.getString(item));
		} catch (Exception problem) { report(problem); }
		renderOutputs();
	}

	/**
	 * Only repaints card backgrounds; a full re-render would recreate the EditTexts and drop the
	 * one being typed in.
	 */
	private void updateOutputSelection() {
		for (int item = 0; item < outputCards.size(); item++)
			outputCards.get(item).setBackground(UI.background(selected == item ? 0xffdcebef : 0xffedf2f4, UI.dp(this, 8)));
	}

	/** Keeps a larger editor, live rendered symbol and real Unicode code points visible. */
	@SuppressLint("SetTextI18n")
	private void renderOutputs() {
		// The cards are rebuilt from `outputs`, so any view references from earlier renders are no
		// longer current.
		editor.removeAllViews(); outputCards.clear();
		HorizontalScrollView strip = new HorizontalScrollView(this);
		strip.setContentDescription("output-list");
		LinearLayout line = UI.row(this);
		strip.addView(line);
		for (int item = 0; item < outputs.size(); item++) {
			LinearLayout card = UI.column(this);
			card.setPadding(UI.dp(this, 6), UI.dp(this, 3), UI.dp(this, 6), 0);
			card.setBackground(UI.background(selected == item ? 0xffdcebef : 0xffedf2f4, UI.dp(this, 8)));
			outputCards.add(card);
			int index = item;
			card.addView(UI.text(this, "候选 " + (item + 1), 11));
			// The preview is created after the text watcher is attached, so the watcher reaches it
			// through this one-slot holder.
			final TextView[] previewRef = new TextView[1];
			// This local `code` shadows the field inside the loop; here it is the code-point
			// label, not the mapping-code input.
			TextView code = UI.text(this, UI.codePoints(outputs.get(item)), 10);
			code.setTextColor(UI.MUTED); code.setContentDescription("output-codepoints-" + item);
			EditText value = new EditText(this);
			// The text is set before the watcher is attached, so filling the field does not echo
			// back into `outputs`.
			value.setSingleLine(); value.setText(outputs.get(item)); value.setTextSize(24);
			value.setTypeface(UI.ipa(this)); value.setContentDescription("output-" + item);
			value.setSelectAllOnFocus(true);
			// Focusing a field selects its candidate, so IPA Plus and remove act on the field
			// being edited.
			value.setOnFocusChangeListener((view, focused) -> { if (focused) { selected = index; updateOutputSelection(); } });
			card.setOnClickListener(view -> { selected = index; updateOutputSelection(); value.requestFocus(); });
			value.addTextChangedListener(new TextWatcher() {
				@Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
				@Override public void onTextChanged(CharSequence text, int start, int before, int count) {
					// Each keystroke writes into `outputs` at this card's index. The bounds check
					// protects against the list having shrunk while this view still exists.
					if (index < outputs.size()) outputs.set(index, text.toString());
					previewRef[0].setText(UI.displaySymbol(text.toString()));
					code.setText(UI.codePoints(text.toString()));
				}
				@Override public void afterTextChanged(Editable text) { }
			});
			TextView preview = UI.text(this, UI.displaySymbol(outputs.get(item)), 32);
			previewRef[0] = preview; preview.setTypeface(UI.ipa(this)); preview.setGravity(Gravity.CENTER);
			// Minimum height comes from `UI.fontHeight` with 32 and 64 as arguments, so the card
			// height stays steady as the symbol text changes.
			preview.setMinHeight(UI.dp(this, UI.fontHeight(this, 32, 64)));
			preview.setPadding(UI.dp(this, 6), UI.dp(this, 4), UI.dp(this, 6), UI.dp(this, 4));
			preview.setContentDescription("output-preview-" + item);
			UI.full(card, preview, LinearLayout.LayoutParams.WRAP_CONTENT); UI.full(card, code, LinearLayout.LayoutParams.WRAP_CONTENT);
			card.addView(value, new LinearLayout.LayoutParams(UI.dp(this, 116), LinearLayout.LayoutParams.WRAP_CONTENT));
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layout.setMargins(UI.dp(this, 3), UI.dp(this, 5), UI.dp(this, 3), UI.dp(this, 5));
			line.addView(card, layout);
		}
		UI.full(editor, strip, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Shown below the empty strip so the list never looks blank without explanation.
		if (outputs.isEmpty()) UI.full(editor, UI.text(this, "此编码尚无候选，点击「＋ 候选」或 IPA Plus 添加。", 13), 44);
	}

	/**
	 * Saving edits the object returned by `engine.profile()` and passes it back to `loadProfile`.
	 * The editor is then reloaded from the saved state.
	 */
	private void save() {
		try {
			JSONObject profile = engine.profile();
			JSONObject sequences = profile.getJSONObject("sequences");
			JSONArray values = new JSONArray();
			// Blank candidates are dropped. For example, ["ɑ", "", "æ"] is stored as ["ɑ", "æ"].
			for (String sequence : outputs) if (!sequence.isEmpty()) values.put(sequence);
			String mappingCode = code.getText().toString();
			// If nothing is left, the code is removed from `sequences` entirely rather than stored
			// as an empty array.
			if (values.length() == 0) sequences.remove(mappingCode); else sequences.put(mappingCode, values);
			// Converts the spinner position back to a page size: position 0 becomes 3, and
			// position 6 becomes 9.
			profile.put("pageSize", pages.getSelectedItemPosition() + 3);
			engine.loadProfile(profile, true);
			// `choose` re-reads the saved list, so the editor shows exactly what was stored,
			// without the blanks.
			choose(mappingCode); status.setText("方案已保存"); Toast.makeText(this, "方案已保存", Toast.LENGTH_SHORT).show();
		} catch (Exception problem) { report(problem); }
	}

	/** Lists spellings beginning with the given key and lets one be selected. */
	private void combinations(String prefix) {
		try {
			JSONObject sequences = engine.profile().getJSONObject("sequences");
			List<String> codes = new ArrayList<>();
			sequences.keys().forEachRemaining(code -> { if (code.startsWith(prefix)) codes.add(code); });
			codes.sort(String::compareTo);
			String[] labels = new String[codes.size()];
			for (int item = 0; item < codes.size(); item++) {
				String code = codes.get(item);
				labels[item] = code + (code.equals(prefix) ? "　" : " · 组合输入　") +
					sequences.getJSONArray(code).join("  ").replace("\"", "");
			}
			new AlertDialog.Builder(this).setTitle(prefix + " · 按键与组合输入").setItems(labels,
				(dialog, which) -> choose(codes.get(which))).setNegativeButton("关闭", null).show();
		} catch (Exception problem) { report(problem); }
	}

	private void typing() {
		selectNav(1); body.removeAllViews();
		LinearLayout column = UI.column(this);
		column.setPadding(UI.dp(this, 16), UI.dp(this, 16), UI.dp(this, 16), 0);
		UI.full(body, column, LinearLayout.LayoutParams.MATCH_PARENT);
		// Reassigned on each visit; the insets listener hides or shows whichever instance is
		// current.
		trialControls = UI.column(this);
		UI.full(column, trialControls, LinearLayout.LayoutParams.WRAP_CONTENT);
		UI.full(trialControls, UI.text(this, "点选汉字或下方音标分别输入。", 14), LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout line = UI.row(this);
		UI.weighted(line, UI.button(this, "启用键盘",
			() -> startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))), 1, 42);
		UI.weighted(line, UI.button(this, "切换键盘",
			() -> ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showInputMethodPicker()), 1, 42);
		UI.full(trialControls, line, LinearLayout.LayoutParams.WRAP_CONTENT);
		trial = new EditText(this);
		trial.setGravity(Gravity.TOP);
		// Smaller text in landscape, where the window is short.
		trial.setTextSize(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 20 : 27);
		trial.setTypeface(UI.ipa(this)); trial.setHint("在这里输入");
		trial.setContentDescription("typing-area");
		// Multi-line text without spelling suggestions for generated IPA.
		trial.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
			InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		// Zero height with weight 1 lets the typing area fill the space left below the controls.
		column.addView(trial, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
	}

	private void importFile() {
		// Request code 10 is matched in `onActivityResult`; any MIME type is accepted because the
		// format is detected from the content.
		startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
			.addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 10);
	}

	private void exportFile(boolean json) {
		try {
			// The JSON is indented by 2 spaces; otherwise `Engine.cin` text is used. The bytes are
			// fixed now, so edits made while the picker is open are not in the file.
			exporting = (json ? engine.profile().toString(2) : Engine.cin(engine.profile()))
				.getBytes(StandardCharsets.UTF_8);
			startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
				.addCategory(Intent.CATEGORY_OPENABLE).setType(json ? "application/json" : "text/plain")
				.putExtra(Intent.EXTRA_TITLE, "音标键位方案." + (json ? "json" : "cin")), 11);
		} catch (Exception problem) { report(problem); }
	}

	@Override protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		// Cancelled pickers or results without a URI are ignored silently.
		if (result != Activity.RESULT_OK || data == null || data.getData() == null) return;
		try {
			if (request == 10) {
				byte[] source;
				try (InputStream stream = getContentResolver().openInputStream(data.getData())) {
					// Reading is capped at 8 MiB so a huge file cannot fill memory; the
					// try-with-resources closes the stream.
					source = readLimited(stream, 8 * 1024 * 1024);
				}
				String text = new String(source, StandardCharsets.UTF_8);
				// Content whose trimmed text starts with "{" is treated as JSON, anything else as
				// the other format. `settings()` then rebuilds the page, which replaces `status`,
				// so the message is set afterwards.
				engine.importBytes(source, text.trim().startsWith("{")); settings();
				status.setText("方案已导入"); Toast.makeText(this, "方案已导入", Toast.LENGTH_SHORT).show();
			}
			else if (request == 11 && exporting != null) {
				// Mode "wt" truncates, so a shorter export does not leave the tail of an older,
				// longer file behind.
				try (java.io.OutputStream stream = getContentResolver().openOutputStream(data.getData(), "wt")) {
					if (stream == null) throw new IOException("无法写入文件");
					stream.write(exporting);
				}
				// The settings page may not be built, for example after the activity was
				// recreated, so `status` is checked.
				if (status != null) status.setText("方案已导出");
				Toast.makeText(this, "方案已导出", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception problem) { report(problem); }
	}

	/**
	 * Reads in 8 KiB chunks and fails before a chunk would push the total past `limit`. With an 8
	 * MiB limit, a file of exactly 8388608 bytes passes and one byte more fails. Closing the
	 * stream is left to the caller.
	 */
	static byte[] readLimited(InputStream stream, int limit) throws IOException {
		// ContentResolver.openInputStream can return null; report it as an IOException.
		if (stream == null) throw new IOException("无法打开文件");
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		for (int count; (count = stream.read(chunk)) != -1;) {
			if (buffer.size() + count > limit) throw new IOException("文件过大");
			buffer.write(chunk, 0, count);
		}
		return buffer.toByteArray();
	}

	private void report(Exception problem) {
		// Errors go to the status line when the settings page exists; otherwise a long toast shows
		// them.
		if (status != null) status.setText(problem.getMessage());
		else Toast.makeText(this, problem.getMessage(), Toast.LENGTH_LONG).show();
	}

	private void licenses() {
		try {
			// Reads the whole notices file from the engine's directory into memory and shows it in
			// a scrollable dialog.
			String notices = new String(Files.readAllBytes(new File(engine.directory, "THIRD_PARTY.md").toPath()),
				StandardCharsets.UTF_8);
			TextView view = UI.text(this, notices, 13);
			ScrollView scroll = new ScrollView(this); scroll.addView(view);
			new AlertDialog.Builder(this).setTitle("来源与许可").setView(scroll)
				.setPositiveButton("关闭", null).show();
		} catch (Exception problem) { report(problem); }
	}

	/** Opens the IPA Plus picker; the chosen symbol replaces or extends the selected candidate. */
	private void plus(String category) {
		try {
			// Only one picker is kept: any open one is closed before the new one replaces the
			// field.
			if (plusDialog != null && plusDialog.isShowing()) plusDialog.dismiss();
			Dialog dialog = plusDialog = new Dialog(this);
			// Clears the field only if it still points at this dialog, so an older dialog
			// finishing its dismissal cannot wipe a newer one's reference.
			dialog.setOnDismissListener(ignored -> { if (plusDialog == dialog) plusDialog = null; });
			PlusPanel panel = new PlusPanel(this, engine.directory, false, text -> {
				// Picking with no candidates creates one first, so the symbol always has a slot.
				if (outputs.isEmpty()) { outputs.add(""); selected = 0; }
				selected = Math.min(selected, outputs.size() - 1);
				// In append mode the symbol is added to the selected candidate, so "t" plus "ʃ"
				// gives "tʃ"; otherwise it replaces the candidate. The change stays unsaved until
				// save.
				outputs.set(selected, appendSymbol ? outputs.get(selected) + text : text);
				renderOutputs();
			}, dialog::dismiss);
			dialog.setContentView(panel);
			dialog.show();
			if (dialog.getWindow() != null) {
				dialog.getWindow().setBackgroundDrawable(UI.background(0xffffffff, UI.dp(this, 14)));
				// Sized after `show()`: the width is the screen width minus 16 dp, and the height
				// is 88% of the screen height.
				dialog.getWindow().setLayout(getResources().getDisplayMetrics().widthPixels - UI.dp(this, 16),
					Math.round(getResources().getDisplayMetrics().heightPixels * 0.88f));
			}
		} catch (Exception problem) { report(problem); }
	}
}
