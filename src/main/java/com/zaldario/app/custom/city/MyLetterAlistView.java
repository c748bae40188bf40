/*
 * Draws the 27 index letters in equal rows that fill the view's height, and maps a touch's y
 * position to one of them. While a finger is down, each move onto a new row reports that letter to
 * the listener once and redraws with the row highlighted over a dark wash. Lifting or cancelling
 * clears the choice. mChoose holds the highlighted row, or -1 when the bar is not touched.
 */
package com.zaldario.app.custom.city;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zaldario.app.R;

/**
 * Vertical A-Z (and "#") index bar. Touching or sliding over it reports each new letter under the
 * finger; the bar darkens while touched.
 */
public class MyLetterAlistView extends View {
	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
			"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnTouchingLetterChangedListener mListener;
	private int mChoose = -1;

	public MyLetterAlistView(Context context) {
		this(context, null);
	}

	public MyLetterAlistView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextSize(getResources().getDimension(R.dimen.alphabet_size));
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mChoose != -1) {
			canvas.drawColor(0x40000000);
		}
		float rowHeight = (float) getHeight() / LETTERS.length;
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(i == mChoose ? Color.parseColor("#3399ff") : Color.GRAY);
			// Centres the text in its row: ascent is negative, so subtracting half of ascent plus
			// descent moves the baseline below the row centre, which is 10 for row 0 at row height
			// 20.
			float y = rowHeight * (i + 0.5f) - (mPaint.ascent() + mPaint.descent()) / 2;
			canvas.drawText(LETTERS[i], getWidth() / 2f, y, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mChoose = -1;
			invalidate();
			return true;
		}
		// Example: height 540 and y 100 give 100/540*27 = 5, the row of "F". Sliding past either
		// end gives an index out of range, which is clamped to the first or last letter.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		index = Math.max(0, Math.min(index, LETTERS.length - 1));
		if (index != mChoose) {
			mChoose = index;
			if (mListener != null) {
				mListener.onTouchingLetterChanged(LETTERS[index]);
			}
			invalidate();
		}
		return true;
	}
}
