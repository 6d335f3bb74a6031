/*
 * Makes a key that clicks once on a short tap and, when held past the long-press timeout, clicks
 * repeatedly every 65 ms until released. onTouchEvent tracks the first finger's pointer and
 * schedules the repeat Runnable on a main-thread Handler. cancelRepeat clears the schedule and
 * pressed state; it runs on release, cancel, leaving the slop-widened bounds, disabling,
 * detachment or hiding. The repeated flag stops a release after repeating from adding one more
 * click.
 */
package org.solmerix.phoneticipa;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

final class RepeatKey extends IpaKey {

    /**
     * Bound to the main looper, so repeat clicks run on the UI thread.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    private final int slop;
    private boolean touching;
    /**
     * Set once a repeat click fires; ACTION_DOWN clears it, cancelRepeat does not.
     */
    private boolean repeated;
    /**
     * -1 while no finger is tracked.
     */
    private int pointer = -1;

    // Fires after a long press and then keeps clicking every 65 ms while the key is held.
    private final Runnable repeat = new Runnable() {
        @Override public void run() {
            // Stops if the press ended or the key became unusable between posts.
            if (!touching || !isEnabled() || !isAttachedToWindow() || !isShown()) { cancelRepeat(); return; }
            repeated = true;
            performClick();
            // A click handler that calls cancelRepeat leaves touching false, so nothing is posted
            // again.
            if (touching) timer.postDelayed(this, 65L);
        }
    };

    RepeatKey(Context context) {
        super(context);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void cancelRepeat() {
        timer.removeCallbacks(repeat);
        touching = false;
        pointer = -1;
        setPressed(false);
    }

    /**
     * Widened by slop on every side, so small finger drift keeps the key held.
     */
    private boolean inside(float x, float y) {
        return x >= -slop && y >= -slop && x < getWidth() + slop && y < getHeight() + slop;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) { cancelRepeat(); return false; }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!isAttachedToWindow()) { cancelRepeat(); return false; }
                // Removes a pending repeat left from an earlier press before starting a new one.
                cancelRepeat();
                touching = true;
                repeated = false;
                pointer = event.getPointerId(0);
                setPressed(true);
                timer.postDelayed(repeat, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(pointer);
                // Losing the tracked pointer or leaving the widened area ends the press, so a
                // later ACTION_UP sees touching false and does not click.
                if (index < 0 || !inside(event.getX(index), event.getY(index))) cancelRepeat();
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP:
                // Only lifting the tracked finger ends the press; other fingers are ignored.
                if (event.getPointerId(event.getActionIndex()) == pointer) cancelRepeat();
                return true;
            case MotionEvent.ACTION_UP: {
                boolean click = touching && !repeated && inside(event.getX(), event.getY());
                cancelRepeat();
                // A short tap that never started repeating clicks once on release.
                if (click) performClick();
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                cancelRepeat();
                return true;
            default:
                // Consumes remaining events only while a press is active.
                return touching;
        }
    }

    @Override public boolean performClick() { return super.performClick(); }

    @Override protected void onDetachedFromWindow() { cancelRepeat(); super.onDetachedFromWindow(); }
    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility != View.VISIBLE) cancelRepeat();
    }
}
