/*
 * Builds the app's Android views in code and holds its shared colours and helpers. `ipa` loads a
 * single IPA typeface and keeps it in a static field; `ipaButton`, `fontHeight` and `ipaHeight`
 * all reuse it. Buttons get a flat pressed-state background, zero minimum size and a click handler
 * that runs the given action. `weighted` and `full` convert requested heights from dp to pixels
 * through `controlHeight`, which enlarges plain text controls to fit their lines. `guide` stacks
 * bold titles and muted details, first from `Onboarding` arrays and then from fixed sections,
 * inside a scroll view.
 */
package org.solmerix.phoneticipa;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;
import java.util.StringJoiner;

final class UI {
    static final int INK = 0xff172f36;
    static final int MUTED = 0xff62777f;
    static final int SURFACE = 0xffe7eef2;
    static final int ACCENT = 0xff215c66;
    /**
     * Null until the first `ipa` call; it is written only inside that synchronized method, and
     * whatever it holds after that call is returned from then on.
     */
    private static Typeface ipaTypeface;

    /**
     * Converts dp to whole pixels by rounding, e.g. 7 dp at density 2.75 gives 19.25, which rounds
     * to 19.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Synchronized so concurrent first calls build the typeface once. Glyphs are taken from the
     * PTBIPAPlus family first, then Doulos, then system sans-serif. If either asset throws
     * IOException, SERIF is cached instead and loading is never retried.
     */
    static synchronized Typeface ipa(Context context) {
        if (ipaTypeface != null) return ipaTypeface;
        try {
            Font doulos = new Font.Builder(context.getAssets(), "IPA/DoulosSIL-Regular.ttf").build();
            Font phonetic = new Font.Builder(context.getAssets(), "IPA/PTBIPAPlus-Regular.ttf").build();
            ipaTypeface = new Typeface.CustomFallbackBuilder(
                    new FontFamily.Builder(phonetic).build())
                    .addCustomFallback(new FontFamily.Builder(doulos).build())
                    .setSystemFallback("sans-serif")
                    .build();
        } catch (IOException ignored) {
            ipaTypeface = Typeface.SERIF;
        }
        return ipaTypeface;
    }

    /**
     * A space becomes a visible ␠ symbol. If the first code point is a combining mark, a dotted
     * circle is put in front so the mark has a base to render on, e.g. U+0303 becomes "◌" followed
     * by U+0303. The empty check must come before `codePointAt`, which would throw on an empty
     * string.
     */
    static String displaySymbol(String symbol) {
        if (symbol.equals(" ")) return "␠";
        if (symbol.isEmpty()) return symbol;
        int type = Character.getType(symbol.codePointAt(0));
        if (type == Character.NON_SPACING_MARK
                || type == Character.COMBINING_SPACING_MARK
                || type == Character.ENCLOSING_MARK) {
            return "◌" + symbol;
        }
        return symbol;
    }

    /**
     * Lists each code point, not each char, so a supplementary character prints once with five hex
     * digits. Locale.ROOT keeps the hex digits ASCII on any device locale. An empty symbol yields
     * an empty string.
     */
    static String codePoints(String symbol) {
        StringJoiner codes = new StringJoiner(" ");
        symbol.codePoints().forEach(codePoint ->
                codes.add(String.format(Locale.ROOT, "U+%04X", codePoint)));
        return codes.toString();
    }

    static GradientDrawable background(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * StateListDrawable uses the first entry whose states match, so the pressed entry must come
     * before the empty catch-all; reversed, the catch-all would always win.
     */
    static StateListDrawable keyBackground(
            Context context, int fill, int pressed, float radius) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed},
                background(pressed, radius));
        states.addState(new int[0], background(fill, radius));
        return states;
    }

    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    static TextView text(Context context, String value, int size) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(INK);
        return view;
    }

    static Button ipaButton(Context context, String displayText, Runnable action) {
        Button button = styleButton(new IpaKey(context), displayText, action);
        button.setTypeface(ipa(context));
        return button;
    }

    static Button button(Context context, String displayText, Runnable action) {
        return styleButton(new Button(context), displayText, action);
    }

    /**
     * `setMinWidth`/`setMinHeight` clear TextView's limits, and
     * `setMinimumWidth`/`setMinimumHeight` clear View's separate ones, so only layout params size
     * the key. Single-line mode is used only when the label has no newline. Removing the state
     * list animator drops the default press elevation change and keeps the fixed 1 dp.
     */
    static Button styleButton(Button button, String displayText, Runnable action) {
        Context context = button.getContext();
        button.setText(displayText);
        button.setAllCaps(false);
        button.setSingleLine(!displayText.contains("\n"));
        button.setTextColor(INK);
        button.setTextSize(14);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dp(context, 3), 0, dp(context, 3), 0);
        button.setBackground(keyBackground(
                context, 0xffffffff, 0xffdcebef, dp(context, 7)));
        button.setElevation(dp(context, 1));
        button.setStateListAnimator(null);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Returns dp: the font's top-to-bottom height in pixels divided by density, rounded up, plus
     * 10, but at least `minimumDp`. It scales by `scaledDensity`, so the user's font size setting
     * counts. For example, 60 px at density 3 gives 20, so the result is 30.
     */
    static int fontHeight(Context context, int textSp, int minimumDp) {
        Paint paint = new Paint();
        paint.setTypeface(ipa(context));
        paint.setTextSize(textSp * context.getResources().getDisplayMetrics().scaledDensity);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float textPx = metrics.bottom - metrics.top;
        return Math.max(minimumDp, (int) Math.ceil(textPx
                / context.getResources().getDisplayMetrics().density) + 10);
    }

    /**
     * Same as `fontHeight`, but the text size is in dp, so the user's font scale does not change
     * the result.
     */
    static int ipaHeight(Context context, int textDp, int minimumDp) {
        Paint paint = new Paint();
        paint.setTypeface(ipa(context));
        paint.setTextSize(textDp * context.getResources().getDisplayMetrics().density);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float textPx = metrics.bottom - metrics.top;
        return Math.max(minimumDp, (int) Math.ceil(textPx
                / context.getResources().getDisplayMetrics().density) + 10);
    }

    /**
     * Negative values such as MATCH_PARENT and WRAP_CONTENT, IpaKey views and non-text views pass
     * through unchanged. Lines are counted by splitting on newline with limit -1, so a trailing
     * newline adds a line. The view's current paint is read, so its text size must be set before
     * it is added. Example: a 48 px line, 2 lines, no padding, density 3 gives 32 + 8 = 40 dp,
     * which beats a request of 36.
     */
    private static int controlHeight(View view, int requestedHeight) {
        if (requestedHeight < 0 || view instanceof IpaKey) return requestedHeight;
        if (!(view instanceof TextView)) return requestedHeight;
        TextView text = (TextView) view;
        Paint.FontMetrics metrics = text.getPaint().getFontMetrics();
        int lines = Math.max(1, text.getText().toString().split("\n", -1).length);
        float contentPx = metrics.bottom - metrics.top;
        float totalPx = contentPx * lines + text.getPaddingTop()
                + text.getPaddingBottom();
        int minimum = (int) Math.ceil(totalPx
                / view.getResources().getDisplayMetrics().density);
        return Math.max(requestedHeight, minimum + 8);
    }

    /**
     * Width 0 plus weight shares the row's spare width by weight. Only non-negative heights are
     * converted to pixels, because the negative layout constants must reach LayoutParams as-is.
     */
    static void weighted(LinearLayout parent, View child, float weight, int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, height >= 0 ? dp(parent.getContext(),
                controlHeight(child, height)) : height, weight);
        params.setMargins(dp(parent.getContext(), 2), dp(parent.getContext(), 3),
                dp(parent.getContext(), 2), dp(parent.getContext(), 3));
        parent.addView(child, params);
    }

    static void full(LinearLayout parent, View child, int height) {
        parent.addView(child, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height >= 0 ? dp(parent.getContext(),
                controlHeight(child, height)) : height));
    }

    /**
     * TITLES and DETAILS are read with the same index, so DETAILS must be at least as long as
     * TITLES or this throws.
     */
    static ScrollView guide(Context context) {
        ScrollView scroll = new ScrollView(context);
        LinearLayout content = column(context);
        content.setPadding(dp(context, 14), dp(context, 10),
                dp(context, 14), dp(context, 16));
        scroll.addView(content);
        for (int i = 0; i < Onboarding.TITLES.length; i++) {
            TextView title = text(context, Onboarding.TITLES[i], 16);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setPadding(0, dp(context, 12), 0, dp(context, 4));
            full(content, title, ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView detail = text(context, Onboarding.DETAILS[i], 14);
            detail.setTextColor(MUTED);
            full(content, detail, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Each entry is a {title, body} pair shown with the same styling as the onboarding items.
        String[][] sections = {
                {"开始使用", "在设置页点启用键盘，启用国际音标输入法，再点切换键盘。输入时也可用地球键换回其他输入法。"},
                {"汉字与音标分别上屏", "拼音模式输入拼音，点击上面的汉字输入汉字，点击下面的音标输入 IPA。默认数字键和空格选音标，上方音标／汉字按钮可切换输出。点左下角的拼音／IPA 切换输入方式。"},
                {"多音字", "优先按词语和输入拼音筛选读音。出现多个带调读音时，选定读音后直接上屏。长按音标可以重新选择。"},
                {"数字与五度调值", "轻点 1–9 选择当前页候选，没有候选时输入数字。上划 1–5 输入五度调值，1 最低、5 最高。依次上划 2、1、4，再点上方候选，可输入 ˨˩˦、²¹⁴ 或 214。"},
                {"先确认当前候选", "输入声调前先让当前汉字或音标上屏。声调输入期间轻点 1–5 可追加调值，空格确认。0 在 IPA 模式保留原映射。"},
                {"音标和组合编码", "首次启用用拼音输入音标，切到 IPA 可按键位点选符号。带 ··· 的键轻点后弹出音标，点哪个就输入哪个；没有角标的单候选键直接输入。带有组合输入标记的分区收录以此键开头的编码，例如 v 下的 voqs。打开或关闭面板不会输入字母。"},
                {"斜杠等符号键", "先切到 IPA，再点符号。点编码为 / 或 \\ 的键，在弹出的面板中点选输出。\\ 收录原数字键上的声调音标。默认 / 输出斜杠，可以在设置中修改。面板可上下滑动，关闭时不输入。键盘上方的 IPA Plus 可随时打开分类音标表并连续点选输入；先确认已有的拼音或声调候选。"},
                {"修改键位", "在设置页点击按键，候选从左到右排列。可以直接编辑或用 IPA Plus 点选符号，然后保存方案。每页候选可设 3–9 个，支持导入和导出 IPA / JSON。"}
        };
        for (String[] section : sections) {
            TextView title = text(context, section[0], 16);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setPadding(0, dp(context, 12), 0, dp(context, 4));
            full(content, title, ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView detail = text(context, section[1], 14);
            detail.setTextColor(MUTED);
            full(content, detail, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        scroll.setContentDescription("usage-guide");
        return scroll;
    }
}
