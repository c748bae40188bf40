/*
 * Feeds every touch event first to a ScaleGestureDetector, whose scale steps reach the listener's
 * onScale, then follows one pointer by id for drags and flings. A gesture starts on ACTION_DOWN,
 * which resets the tracked pointer, the last position and the drag flag and obtains a
 * VelocityTracker. Moves past the touch slop become onDrag deltas, ACTION_UP may report a fling,
 * and UP or CANCEL releases the tracker. setOnGestureListener must be called before events arrive,
 * because every callback goes to mListener.
 */
package com.zaldario.app.photoview.gestures;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Turns touch events into drags (past the touch slop, following the first finger still down),
 * flings (on lift, fast enough) and pinch scales.
 */
public class ScaleDragDetector implements GestureDetector {
    private final ScaleGestureDetector mScaleDetector;
    private final float mTouchSlop;
    private final float mMinimumVelocity;
    private OnGestureListener mListener;
    private VelocityTracker mVelocityTracker;
    private boolean mIsDragging;
    private float mLastTouchX, mLastTouchY;
    /**
     * -1 means no finger is tracked; it is set on down and cleared on up or cancel.
     */
    private int mActivePointerId = -1;

    public ScaleDragDetector(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // Returning false leaves the step unhandled, so ScaleGestureDetector keeps
                // accumulating the span change and the next finite factor covers both steps.
                if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                    return false;
                }
                mListener.onScale(factor, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    @Override
    public void setOnGestureListener(OnGestureListener listener) {
        mListener = listener;
    }

    @Override
    public boolean isScaling() {
        return mScaleDetector.isInProgress();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // This runs before the switch so the scale detector sees every event, including those the
        // drag logic ignores.
        mScaleDetector.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mActivePointerId = ev.getPointerId(0);
            mVelocityTracker = VelocityTracker.obtain();
            mVelocityTracker.addMovement(ev);
            mLastTouchX = ev.getX();
            mLastTouchY = ev.getY();
            mIsDragging = false;
            break;
        case MotionEvent.ACTION_MOVE: {
            // If the tracked id is not in this event, findPointerIndex gives -1 and the first
            // pointer is used instead.
            int index = Math.max(0, ev.findPointerIndex(mActivePointerId));
            float x = ev.getX(index), y = ev.getY(index);
            float dx = x - mLastTouchX, dy = y - mLastTouchY;
            if (!mIsDragging) {
                // Until the drag starts, the last point is still the down point, so the slop is
                // measured from there. With a slop of 8, dx 6 and dy 6 give about 8.49, which
                // starts the drag, and the first onDrag gets the whole (6, 6).
                mIsDragging = Math.sqrt(dx * dx + dy * dy) >= mTouchSlop;
            }
            if (mIsDragging) {
                mListener.onDrag(dx, dy);
                mLastTouchX = x;
                mLastTouchY = y;
                // Only the down event and moves during a drag feed the tracker, so the fling
                // velocity reflects dragging motion.
                if (mVelocityTracker != null) {
                    mVelocityTracker.addMovement(ev);
                }
            }
            break;
        }
        case MotionEvent.ACTION_POINTER_UP: {
            // When the tracked finger lifts, follow another one.
            int index = ev.getActionIndex();
            if (ev.getPointerId(index) == mActivePointerId) {
                // Picks the other of the first two pointers: lifting index 0 follows index 1, and
                // lifting any other index follows index 0. The last point moves to that finger so
                // the next delta does not jump.
                int newIndex = index == 0 ? 1 : 0;
                mActivePointerId = ev.getPointerId(newIndex);
                mLastTouchX = ev.getX(newIndex);
                mLastTouchY = ev.getY(newIndex);
            }
            break;
        }
        case MotionEvent.ACTION_UP:
            if (mIsDragging && mVelocityTracker != null) {
                mVelocityTracker.addMovement(ev);
                // 1000 gives pixels per second, and the faster axis is compared against the
                // system's scaled minimum fling velocity.
                mVelocityTracker.computeCurrentVelocity(1000);
                float vx = mVelocityTracker.getXVelocity(), vy = mVelocityTracker.getYVelocity();
                if (Math.max(Math.abs(vx), Math.abs(vy)) >= mMinimumVelocity) {
                    // The velocity is negated before it reaches onFling.
                    mListener.onFling(mLastTouchX, mLastTouchY, -vx, -vy);
                }
            }
            // fall through
        case MotionEvent.ACTION_CANCEL:
            // UP falls through to here, so a finished gesture and a cancelled one both drop the
            // tracked pointer and recycle the tracker. mIsDragging stays set until the next down.
            mActivePointerId = -1;
            if (mVelocityTracker != null) {
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }
            break;
        }
        // Always true, so the view keeps receiving the rest of the gesture.
        return true;
    }
}
