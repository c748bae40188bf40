/*
 * Contract for a touch gesture detector that reports to an OnGestureListener.
 */
package com.zaldario.app.photoview.gestures;

import android.view.MotionEvent;

public interface GestureDetector {

    public boolean onTouchEvent(MotionEvent ev);

    public boolean isScaling();

    public void setOnGestureListener(OnGestureListener listener);

}
