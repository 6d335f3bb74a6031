/*
 * Acts as a keyboard key that follows a single pointer from touch-down and tells a tap from an
 * upward swipe. Lifting that pointer runs the swipe action after a mostly vertical upward move of
 * over 20dp. It performs a click only if the finger never strayed more than 10dp; any other
 * gesture does nothing.
 */
package org.solmerix.phoneticipa;

import android.content.Context;
import android.view.MotionEvent;

final class ToneKey extends IpaKey {
    private final Runnable swipe;
    /**
     * Id of the tracked pointer; -1 means no gesture is in progress.
     */
    private int pointer = -1;
    private float startX;
    private float startY;
    private boolean moved;

    public ToneKey(Context context) {
        this(context, () -> {
        });
    }

    ToneKey(Context context, Runnable swipe) {
        super(context);
        this.swipe = swipe;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * getRawX gives the screen position of the first pointer only, so the offset of pointer index
     * from pointer 0 is added to get its screen position.
     */
    private float rawX(MotionEvent event, int index) {
        return event.getRawX() + (event.getX(index) - event.getX(0));
    }

    private float rawY(MotionEvent event, int index) {
        return event.getRawY() + (event.getY(index) - event.getY(0));
    }

    private void finishGesture(MotionEvent event, int index) {
        pointer = -1;
        setPressed(false);
        // Example: 30dp up and 20dp sideways gives 30 > 26, a swipe. 30dp up and 25dp sideways
        // fails 30 > 32.5, and since the move passed 10dp, nothing fires.
        float dy = rawY(event, index) - startY;
        float dx = rawX(event, index) - startX;
        // A mostly vertical upward swipe triggers the swipe action instead of a click
        if (dy < -UI.dp(getContext(), 20) && -dy > Math.abs(dx) * 1.3) {
            swipe.run();
        } else if (!moved) {
            performClick();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled key drops any gesture and returns false, so the touch is not consumed.
        if (!isEnabled()) {
            pointer = -1;
            setPressed(false);
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pointer = event.getPointerId(0);
                startX = event.getRawX();
                startY = event.getRawY();
                moved = false;
                setPressed(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                int active = event.findPointerIndex(pointer);
                if (active < 0) {
                    return true;
                }
                double distance = Math.hypot(rawX(event, active) - startX, rawY(event, active) - startY);
                // The flag stays set, so drifting back near the start point does not turn the
                // gesture back into a tap.
                moved |= distance > UI.dp(getContext(), 10);
                return true;
            case MotionEvent.ACTION_UP:
                active = event.findPointerIndex(pointer);
                // If the tracked pointer already ended as a secondary pointer, only the state is
                // reset here.
                if (active >= 0) {
                    finishGesture(event, active);
                } else {
                    pointer = -1;
                    setPressed(false);
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                int released = event.getActionIndex();
                // Only the tracked pointer ends the gesture; other fingers lifting are ignored.
                if (event.getPointerId(released) == pointer) {
                    finishGesture(event, released);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                pointer = -1;
                setPressed(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
