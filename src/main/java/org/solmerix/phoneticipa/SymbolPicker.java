/*
 * Builds a panel for picking IPA symbols whose codes start with raw. The panel holds a header
 * showing raw with a close button, a spinner of the matching codes, and a scrolling grid of symbol
 * buttons. Choosing a spinner entry rebuilds the grid from that code's array in symbols, and
 * tapping a button passes its symbol string to select. When no code matches, a one-entry catalog
 * offers raw itself.
 */
package org.solmerix.phoneticipa;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SymbolPicker {
    static View create(Context context, String raw, JSONObject symbols, Consumer<String> select, Runnable close)
            throws JSONException {
        LinearLayout page = UI.column(context);
        page.setPadding(UI.dp(context, 8), UI.dp(context, 6), UI.dp(context, 8), UI.dp(context, 6));
        page.setBackground(UI.background(UI.SURFACE, UI.dp(context, 12)));
        page.setClickable(true);
        page.setContentDescription("symbol-picker");
        LinearLayout bar = UI.row(context);
        UI.weighted(bar, UI.text(context, raw + " · 选择音标", 16), 3f, 42);
        Button closeButton = UI.button(context, "关闭", close);
        closeButton.setContentDescription("symbol-picker-close");
        UI.weighted(bar, closeButton, 1f, 42);
        UI.full(page, bar, LinearLayout.LayoutParams.WRAP_CONTENT);
        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(false);
        scroll.setContentDescription("symbol-picker-list");
        LinearLayout content = UI.column(context);
        scroll.addView(content);
        // Height 0 with weight 1 lets the list take the space left under the header and the
        // spinner.
        page.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        List<String> codes = new ArrayList<>();
        // JSONObject key order is not defined, which is why the matches are sorted next.
        symbols.keys().forEachRemaining(key -> {
            if (key.startsWith(raw)) {
                codes.add(key);
            }
        });
        // The exact match comes first and the rest follow alphabetically; for raw "a" the order is
        // "a", "ab", "ac".
        codes.sort(Comparator.comparingInt((String key) -> key.equals(raw) ? 0 : 1).thenComparing(key -> key));
        JSONObject catalog = symbols;
        if (codes.isEmpty()) {
            codes.add(raw);
            // The fallback catalog maps raw to a one-element array holding raw, so the grid offers
            // the input itself.
            catalog = new JSONObject().put(raw, new JSONArray().put(raw));
        }
        // Screen width less 28dp, divided by 64dp, clamped to 3..6 columns. For a width of 360dp
        // that is (360 - 28) / 64 = 5 by integer division. Both sides are in pixels, so the ratio
        // does not depend on screen density.
        int columns = Math.max(3, Math.min(6, (context.getResources().getDisplayMetrics().widthPixels - UI.dp(context, 28))
                / UI.dp(context, 64)));
        // Moves this code to second place after the exact match, or to first place if it is the
        // only code; as the exact match itself it stays first.
        if (!raw.equals("voqs") && codes.remove("voqs")) {
            codes.add(Math.min(1, codes.size()), "voqs");
        }
        Spinner group = new Spinner(context);
        group.setContentDescription("symbol-code");
        List<String> labels = new ArrayList<>();
        for (String code : codes) {
            // labels is built in the same order as codes, so a spinner position indexes codes
            // directly.
            labels.add((code.equals(raw) ? "单键 · " : "组合输入 · ") + code);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        group.setAdapter(adapter);
        // Index 1 places the spinner between the header bar and the list.
        page.addView(group, 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UI.dp(context, 44)));
        // catalog is reassigned above, so this final copy is what the listener can capture.
        JSONObject source = catalog;
        group.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Empties the grid and scrolls to the top, so switching codes never shows old
                // buttons or an old offset.
                content.removeAllViews();
                scroll.scrollTo(0, 0);
                String code = codes.get(position);
                try {
                    JSONArray values = source.getJSONArray(code);
                    LinearLayout row = null;
                    for (int index = 0; index < values.length(); index++) {
                        // A new row starts every columns buttons; index 0 always starts one, so
                        // row is set before use.
                        if (index % columns == 0) {
                            row = UI.row(context);
                            UI.full(content, row, LinearLayout.LayoutParams.WRAP_CONTENT);
                        }
                        String value = values.getString(index);
                        Button button = UI.button(context, UI.displaySymbol(value), () -> select.accept(value));
                        button.setTypeface(UI.ipa(context));
                        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 27);
                        button.setSingleLine(false);
                        button.setMinHeight(UI.dp(context, 54));
                        button.setContentDescription("symbol-choice-" + code + "-" + index);
                        button.setTooltipText(value);
                        UI.weighted(row, button, 1f, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // Pad the last row with blanks so its buttons keep the column width
                        if (index == values.length() - 1) {
                            // With 8 symbols and 6 columns the last index is 7, so blanks run from
                            // 7 % 6 + 1 = 2 up to 5, which adds 4. When the count fills its row
                            // exactly, none are added.
                            for (int blank = index % columns + 1; blank < columns; blank++) {
                                UI.weighted(row, new Space(context), 1f, 54);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A code with a missing or malformed entry shows a message in the list instead
                    // of failing the panel.
                    UI.full(content, UI.text(context, "无法读取该编码", 14), LinearLayout.LayoutParams.WRAP_CONTENT);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return page;
    }
}
