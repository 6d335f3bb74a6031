/*
 * A Button that draws its own label, centered on the label's visible ink bounds and scaled down
 * until it fits inside the padding minus a small margin.
 */
package org.solmerix.phoneticipa;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.Button;

class IpaKey extends Button {
  private final Rect ink = new Rect();
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

  IpaKey(Context context) {
    super(context);
    // Without this, onDraw might be skipped.
    setWillNotDraw(false);
  }

  /**
   * super.onDraw is not called, so the Button's normal text rendering never happens; only this
   * centered copy appears.
   */
  @Override protected void onDraw(Canvas canvas) {
    String value = getText().toString();
    if (value.isEmpty()) return;
    paint.setTypeface(getTypeface());
    paint.setTextSize(getTextSize());
    paint.setColor(getCurrentTextColor());
    paint.setTextAlign(Paint.Align.LEFT);
    paint.getTextBounds(value, 0, value.length(), ink);
    if (ink.isEmpty()) return;

    // 4dp horizontal and 6dp vertical margins are kept free, and each limit is clamped to at least
    // 1.
    float maxWidth = Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight() - UI.dp(getContext(), 4f));
    float maxHeight = Math.max(1, getHeight() - getPaddingTop() - getPaddingBottom() - UI.dp(getContext(), 6f));
    // Only shrink glyphs that don't fit; never enlarge them.
    float scale = Math.min(1.0f, Math.min(maxWidth / ink.width(), maxHeight / ink.height()));
    int save = canvas.save();
    canvas.translate(getScrollX() + getWidth() / 2f, getScrollY() + getHeight() / 2f);
    canvas.scale(scale, scale);
    // Offsetting by the negative ink center puts the glyph's visual center at the translated
    // origin, the middle of the key.
    canvas.drawText(value, -ink.exactCenterX(), -ink.exactCenterY(), paint);
    canvas.restoreToCount(save);
  }
}
