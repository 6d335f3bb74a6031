/*
 * Builds and shows a four-step keyboard tutorial dialog and records in the activity's private
 * preferences that it was completed. show assembles one page, then a single render closure redraws
 * the title, progress, sample box, detail text and navigation buttons from a shared step index.
 * The last step's button saves the flag and dismisses the dialog. Later calls without force then
 * return early.
 */
package org.solmerix.phoneticipa;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

final class Onboarding {
    /**
     * Written as true only by the final step's button, so closing the dialog any other way leaves
     * the tutorial to show again.
     */
    private static final String PREF = "onboarding-v2";
    /**
     * TITLES, DETAILS and samples are all indexed by the same step, so each needs four entries to
     * match the fixed "/ 4" progress text and the last-step check against 3.
     */
    static final String[] TITLES = {"先认清当前输入状态", "用拼音输入音标或汉字", "切换到直接音标键盘", "输入声调，查找更多符号"};
    static final String[] DETAILS = {
        "① 启用并切换到国际音标输入法。Android 在试打页点“启用键盘”后点“切换键盘”；iPhone/iPad 在系统设置→通用→键盘中添加，输入时长按地球键选择。\n\n② 看左下角：显示“拼音”表示当前在拼音查字，点一下变成“IPA”，进入直接音标键盘；再点一次返回。按钮显示的是当前模式。\n\n③ 拼音模式下，上方“音标／汉字”是另一个开关。显示“音标”时，数字／空格默认选 IPA；点成“汉字”后默认选汉字。空闲时左侧会显示“拼音 → 音标”或“拼音 → 汉字”。新安装默认是拼音查字、输出音标，已有偏好会保留。",
        "① 先让左下角显示“拼音”，上方输出按钮显示“音标”。依次输入 hao，候选上行显示汉字，下行显示对应音标。\n\n② 选择“好”。可点下行音标，或按“好”前面的数字。出现 hao3、hao4 时，再按读音前的数字，或直接点所需读音。选 hao4 会输入 xau˥˩。候选编号以当前页为准。单一读音直接输入，有多个读音才再选一次。\n\n③ 想输入汉字：把上方按钮切成“汉字”，再输入 hao 并选“好”，结果是汉字“好”。无论默认输出是什么，点候选上行汉字都能输入汉字，点下行音标都能输入 IPA。\n\n④ 可先试完整词语 yanwu，再点“厌恶”下方音标，输入 jan˥˩ wu˥˩。候选确认后才上屏，空格先确认候选，再按一次才输入空格。",
        "① 点左下角的“拼音”，直到它显示“IPA”。此时按键用于选择音标，输入普通 a、g 等键就能查找相应符号。回到拼音查字时，再点左下角，直到显示“拼音”。\n\n② 带 ··· 的键有多个音标。短按一次即打开选择面板，再点想要的音标，例如点 g 键后选择 ɠ。打开或关闭面板本身不会输入字母。没有 ··· 的单项键直接输入。\n\n③ 也可用上方 IPA Plus：打开完整 IPA／extIPA／VoQS 音标表，搜索或滑动后点符号，可以连续输入。先确认已有候选，再打开音标表。\n\n④ 点“符号”查看 /、\\ 等标点键。\\ 的候选收录声调符号，/ 默认输入斜杠。按住退格可连续删除，松手停止。",
        "① 先确认正在输入的汉字或音标，再开始加声调。数字 1 最低、5 最高。依次在 2、1、4 三个数字键上向上划动，上方出现调值候选。\n\n② 看到 tone:214 时，表示调值还在组合。点选 ˨˩˦、²¹⁴ 或 214 中想要的一项，也可点空格确认首项。确认后声调才上屏。输入声调时轻点 1–5 可继续追加调值。\n\n③ 普通候选出现时，轻点 1–9 选当前页候选；无候选时，普通数字键输入数字。IPA 模式的 0 保留键位方案中的映射。\n\n④ “规则”按钮切换 Standard Chinese Beijing、UntPhesoca 等十套转写方案。规则决定拼音查字的转写结果，直接音标键盘按自己的键位方案输入。设置中的“说明”可随时重看教学。"
    };

    /**
     * Returns null without showing anything when the activity is finishing or destroyed, or when
     * force is false and the tutorial was already finished; otherwise returns the dialog after
     * showing it.
     */
    static Dialog show(Activity context, boolean force) {
        if (context.isFinishing() || context.isDestroyed() || (!force && context.getPreferences(Activity.MODE_PRIVATE).getBoolean(PREF, false))) return null;

        Dialog dialog = new Dialog(context);
        LinearLayout page = UI.column(context);
        int pad = UI.dp(context, 18);
        page.setPadding(pad, pad, pad, pad);
        page.setBackground(UI.background(0xFFF5F8FA, UI.dp(context, 18)));

        TextView title = UI.text(context, "", 21);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        UI.full(page, title, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView progress = UI.text(context, "", 12);
        progress.setTextColor(UI.MUTED);
        UI.full(page, progress, ViewGroup.LayoutParams.WRAP_CONTENT);
        // If no app can handle the view intent, a long toast asks for a browser instead of letting
        // the exception escape.
        UI.full(page, UI.button(context, "打开完整图文教程（网页） ↗", () -> {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://ime-guide.example/ipa-ime-guide/?platform=android")));
            } catch (ActivityNotFoundException error) {
                Toast.makeText(context, "请先安装浏览器，再打开此链接", Toast.LENGTH_LONG).show();
            }
        }), 42);

        ScrollView scroll = new ScrollView(context);
        LinearLayout content = UI.column(context);
        content.setPadding(0, pad, 0, pad);
        scroll.addView(content);
        // Zero height with weight 1 gives the scroll area whatever height is left between the
        // header and the button row, so long details scroll while the buttons stay visible.
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttons = UI.row(context);
        UI.full(page, buttons, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Single-element arrays let the lambdas change the step and let render call itself, since
        // captured locals must be effectively final.
        final int[] step = {0};
        final String[] samples = {"左下角：拼音 ↔ IPA\n上方：音标 ↔ 汉字", "hao → 选好 → 选 hao4\nxau˥˩", "ɡ ··· → 选择 ɠ\nIPA Plus → 全部符号", "2 ↑  1 ↑  4 ↑\n˨˩˦   ²¹⁴   214"};
        final Runnable[] render = new Runnable[1];
        render[0] = () -> {
            title.setText(TITLES[step[0]]);
            progress.setText((step[0] + 1) + " / 4");
            // Both containers are cleared first, so each step replaces the previous step's views
            // instead of stacking under them.
            content.removeAllViews();
            buttons.removeAllViews();

            TextView sample = UI.text(context, samples[step[0]], 25);
            sample.setTypeface(UI.ipa(context));
            sample.setGravity(Gravity.CENTER);
            sample.setPadding(pad, pad, pad, pad);
            sample.setBackground(UI.background(UI.SURFACE, UI.dp(context, 12)));
            UI.full(content, sample, ViewGroup.LayoutParams.WRAP_CONTENT);

            TextView detail = UI.text(context, DETAILS[step[0]], 15);
            detail.setPadding(0, pad, 0, 0);
            UI.full(content, detail, ViewGroup.LayoutParams.WRAP_CONTENT);

            // The back button appears only from step 1 on; at step 0 the row holds one full-width
            // button, and at step 2 it holds two equal-width buttons.
            if (step[0] > 0) UI.weighted(buttons, UI.button(context, "上一步", () -> {
                step[0]--;
                render[0].run();
                scroll.scrollTo(0, 0);
            }), 1, 44);
            UI.weighted(buttons, UI.button(context, step[0] == 3 ? "开始使用" : "下一步", () -> {
                if (step[0] < 3) {
                    step[0]++;
                    // The scroll offset survives the content swap, so it is reset to show the new
                    // step from its top.
                    render[0].run();
                    scroll.scrollTo(0, 0);
                } else {
                    context.getPreferences(Activity.MODE_PRIVATE).edit().putBoolean(PREF, true).apply();
                    dialog.dismiss();
                }
            }), 1, 44);
        };
        render[0].run();

        dialog.setContentView(page);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent window background lets the page's rounded background show its
            // corners.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // The window is 480dp wide and 500dp tall at most, less on small screens; e.g. on a
            // 360dp-wide screen it is 336dp wide.
            window.setLayout(Math.min(UI.dp(context, 480), metrics.widthPixels - UI.dp(context, 24)), Math.min(UI.dp(context, 500), metrics.heightPixels - UI.dp(context, 100)));
        }
        return dialog;
    }
}
