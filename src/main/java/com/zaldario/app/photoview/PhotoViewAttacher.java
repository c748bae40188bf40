/*
 * Zooms and pans an ImageView by matrix. mBaseMatrix fits the drawable into the padded view, and
 * mSuppMatrix holds the user's zoom and pan on top of it. Pinch, drag and fling arrive from
 * ScaleDragDetector through the OnGestureListener callbacks, and taps come from a framework
 * GestureDetector. Every change passes through checkAndDisplayMatrix, which centres or clamps the
 * picture, records which side edges are reached and applies the combined matrix. onGlobalLayout
 * refits the picture when the view size changes; a new drawable is refitted only by a size change
 * or by calling update.
 */
package com.zaldario.app.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.OverScroller;

import com.zaldario.app.photoview.gestures.GestureDetector;
import com.zaldario.app.photoview.gestures.OnGestureListener;
import com.zaldario.app.photoview.gestures.ScaleDragDetector;

/**
 * Makes an ImageView zoomable: the picture is fitted to the view, then pinch zooms (1x to 3x), a
 * double tap steps the zoom, dragging and flinging pan a zoomed picture, and a single tap on the
 * picture is reported with its relative position (0 to 1). At the picture's side edges a drag is
 * left to the parent, so a ViewPager can still turn pages.
 */
public class PhotoViewAttacher implements View.OnTouchListener, OnGestureListener,
        ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Scale factors relative to the fitted size, held by mSuppMatrix.
     */
    private static final float MIN_SCALE = 1f, MID_SCALE = 1.75f, MAX_SCALE = 3f;
    /**
     * Values of mScrollEdge, saying which side edges of the picture meet the view's edges.
     */
    private static final int EDGE_NONE = -1, EDGE_LEFT = 0, EDGE_RIGHT = 1, EDGE_BOTH = 2;

    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);
    }

    private final ImageView mImageView;
    private final Matrix mBaseMatrix = new Matrix();
    /**
     * The user's zoom and pan, applied after the base fit; getScale reads its x scale.
     */
    private final Matrix mSuppMatrix = new Matrix();
    /**
     * Scratch matrix, rebuilt by each getDrawMatrix call.
     */
    private final Matrix mDrawMatrix = new Matrix();
    private final RectF mDisplayRect = new RectF();
    private final float[] mValues = new float[9];
    private final GestureDetector mScaleDragDetector;
    private final android.view.GestureDetector mTapDetector;
    private OnPhotoTapListener mPhotoTapListener;
    private FlingRunnable mFlingRunnable;
    /**
     * Starts at EDGE_BOTH, so drags before the first check are released to the parent.
     */
    private int mScrollEdge = EDGE_BOTH;
    private int mViewWidth, mViewHeight;

    public PhotoViewAttacher(ImageView imageView) {
        mImageView = imageView;
        // Takes over the view's touch listener.
        imageView.setOnTouchListener(this);
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        // MATRIX scale type is needed for setImageMatrix to take effect.
        imageView.setScaleType(ScaleType.MATRIX);
        mScaleDragDetector = new ScaleDragDetector(imageView.getContext());
        mScaleDragDetector.setOnGestureListener(this);
        mTapDetector = new android.view.GestureDetector(imageView.getContext(),
                new android.view.GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        RectF rect = getDisplayRect();
                        if (mPhotoTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
                            // Reports the tap relative to the picture, e.g. rect.left 100, width
                            // 400 and tap x 300 give 0.5.
                            mPhotoTapListener.onPhotoTap(mImageView, (e.getX() - rect.left) / rect.width(),
                                    (e.getY() - rect.top) / rect.height());
                        }
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        float scale = getScale();
                        // Cycles the zoom: below 1.75 goes to 1.75, below 3 goes to 3, otherwise
                        // back to 1; the ratio is applied around the tap point, e.g. 3/1.75 from
                        // 1.75.
                        float target = scale < MID_SCALE ? MID_SCALE : (scale < MAX_SCALE ? MAX_SCALE : MIN_SCALE);
                        mSuppMatrix.postScale(target / scale, target / scale, e.getX(), e.getY());
                        checkAndDisplayMatrix();
                        return true;
                    }
                });
        // Before the first layout the size is 0, so the base matrix stays identity until
        // onGlobalLayout sees the real size.
        update();
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        mPhotoTapListener = listener;
    }

    /** Fits the current drawable to the view again and resets the zoom. */
    public void update() {
        cancelFling();
        mViewWidth = mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
        mViewHeight = mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
        mBaseMatrix.reset();
        Drawable d = mImageView.getDrawable();
        // Without a drawable that has a size, the base stays identity.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && mViewWidth > 0) {
            mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, mViewWidth, mViewHeight), Matrix.ScaleToFit.CENTER);
        }
        mSuppMatrix.reset();
        checkAndDisplayMatrix();
    }

    @Override
    public void onGlobalLayout() {
        int w = mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
        int h = mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
        // This runs on every layout pass, but only a size change refits, so the zoom survives
        // ordinary layouts.
        if (w != mViewWidth || h != mViewHeight) {
            update();
        }
    }

    private float getScale() {
        mSuppMatrix.getValues(mValues);
        // The x scale is the zoom, because scaling is uniform and there is no rotation.
        return mValues[Matrix.MSCALE_X];
    }

    private Matrix getDrawMatrix() {
        mDrawMatrix.set(mBaseMatrix);
        // The base is applied first and then the user matrix, so zoom and pan work in view
        // coordinates.
        mDrawMatrix.postConcat(mSuppMatrix);
        return mDrawMatrix;
    }

    private RectF getDisplayRect() {
        Drawable d = mImageView.getDrawable();
        if (d == null) {
            return null;
        }
        // Fills the shared mDisplayRect, which the next call overwrites.
        mDisplayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getDrawMatrix().mapRect(mDisplayRect);
        return mDisplayRect;
    }

    /** Keeps the picture centred where it is smaller than the view and its edges on screen. */
    private void checkAndDisplayMatrix() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            float dx, dy;
            // A picture no taller than the view is centred, e.g. view 800 high, picture 600 high
            // with top 50 gives dy = 100 - 50 = 50; a taller one has any gap at its top or bottom
            // closed.
            if (rect.height() <= mViewHeight) {
                dy = (mViewHeight - rect.height()) / 2 - rect.top;
            } else {
                dy = rect.top > 0 ? -rect.top : (rect.bottom < mViewHeight ? mViewHeight - rect.bottom : 0);
            }
            // The horizontal check does the same and records which edge is reached; EDGE_NONE
            // means both sides extend past the view.
            if (rect.width() <= mViewWidth) {
                dx = (mViewWidth - rect.width()) / 2 - rect.left;
                mScrollEdge = EDGE_BOTH;
            } else if (rect.left >= 0) {
                dx = -rect.left;
                mScrollEdge = EDGE_LEFT;
            } else if (rect.right <= mViewWidth) {
                dx = mViewWidth - rect.right;
                mScrollEdge = EDGE_RIGHT;
            } else {
                dx = 0;
                mScrollEdge = EDGE_NONE;
            }
            // The correction goes into mSuppMatrix, so it stays for later gestures.
            mSuppMatrix.postTranslate(dx, dy);
        }
        mImageView.setImageMatrix(getDrawMatrix());
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (mImageView.getDrawable() == null) {
            return false;
        }
        ViewParent parent = v.getParent();
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (parent != null) {
                // Claims the gesture from the parent at touch down; onDrag hands it back at an
                // edge.
                parent.requestDisallowInterceptTouchEvent(true);
            }
            cancelFling();
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && getScale() < MIN_SCALE) {
            // Pinched below the fitted size: back to it.
            float scale = getScale();
            // Scales back to 1 around the view centre, e.g. from 0.8 by 1.25.
            mSuppMatrix.postScale(MIN_SCALE / scale, MIN_SCALE / scale, v.getWidth() / 2f, v.getHeight() / 2f);
            checkAndDisplayMatrix();
        }
        // Both detectors see every event, and returning true keeps the rest of the gesture coming
        // here.
        mTapDetector.onTouchEvent(ev);
        mScaleDragDetector.onTouchEvent(ev);
        return true;
    }

    @Override
    public void onDrag(float dx, float dy) {
        // A pinch moves the picture through onScale, so drags during it are ignored.
        if (mScaleDragDetector.isScaling()) {
            return;
        }
        mSuppMatrix.postTranslate(dx, dy);
        checkAndDisplayMatrix();
        ViewParent parent = mImageView.getParent();
        // After clamping, a picture that fits the width, or a drag past the edge already reached,
        // lets the parent intercept again, e.g. a ViewPager turning the page.
        if (parent != null && (mScrollEdge == EDGE_BOTH || (mScrollEdge == EDGE_LEFT && dx >= 1f)
                || (mScrollEdge == EDGE_RIGHT && dx <= -1f))) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        RectF rect = getDisplayRect();
        if (rect == null) {
            return;
        }
        // Replacing the field makes an earlier runnable stop at its next run, because run checks
        // that it is still current.
        mFlingRunnable = new FlingRunnable(rect, (int) velocityX, (int) velocityY);
        mImageView.post(mFlingRunnable);
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        // Zooming in stops once the scale has reached 3; zooming out is always applied, and
        // release brings anything below 1 back to 1.
        if (getScale() < MAX_SCALE || scaleFactor < 1f) {
            mSuppMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
            checkAndDisplayMatrix();
        }
    }

    private void cancelFling() {
        if (mFlingRunnable != null) {
            // Dropping the field also makes the runnable's check fail.
            mFlingRunnable.mScroller.forceFinished(true);
            mFlingRunnable = null;
        }
    }

    /** Pans the picture, in scroll coordinates (the negated picture offset), within its edges. */
    private class FlingRunnable implements Runnable {
        private final OverScroller mScroller = new OverScroller(mImageView.getContext());
        private int mCurrentX, mCurrentY;

        FlingRunnable(RectF rect, int velocityX, int velocityY) {
            // Scroll position is the negated picture offset, e.g. left -200 gives 200.
            mCurrentX = Math.round(-rect.left);
            mCurrentY = Math.round(-rect.top);
            // Range runs from 0 to the overflow, e.g. a 1500 px wide picture in a 1000 px view
            // gives maxX 500; a picture no wider than the view gets min = max = current, so it
            // does not move sideways.
            int maxX = Math.max(mCurrentX, Math.round(rect.width() - mViewWidth));
            int maxY = Math.max(mCurrentY, Math.round(rect.height() - mViewHeight));
            int minX = rect.width() > mViewWidth ? 0 : mCurrentX;
            int minY = rect.height() > mViewHeight ? 0 : mCurrentY;
            mScroller.fling(mCurrentX, mCurrentY, velocityX, velocityY, minX, maxX, minY, maxY, 0, 0);
        }

        @Override
        public void run() {
            if (mFlingRunnable == this && mScroller.computeScrollOffset()) {
                int x = mScroller.getCurrX(), y = mScroller.getCurrY();
                // A larger scroll moves the picture the other way, so the difference is negated
                // into a translation, which checkAndDisplayMatrix then clamps.
                mSuppMatrix.postTranslate(mCurrentX - x, mCurrentY - y);
                checkAndDisplayMatrix();
                mCurrentX = x;
                mCurrentY = y;
                // Runs again on the next frame until the Scroller finishes or this runnable is
                // replaced.
                mImageView.postOnAnimation(this);
            }
        }
    }
}
