/*
 * A TextView whose touch result comes from its nested movement method. onTouchEvent clears a flag,
 * lets the TextView's own handling pass the event to the movement method set on it, and then
 * returns whether LocalLinkMovementMethod marked a link hit. That method finds the span under the
 * finger: it selects the span on down and clicks it on up. Any other touch goes to Touch scrolling
 * and is reported as unhandled. The flag is only set when LocalLinkMovementMethod is the view's
 * movement method.
 */
package com.zaldario.app.custom.view;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * TextView with clickable spans that consumes a touch only when it hits a link, so a tap on its
 * plain text still reaches the list row under it.
 */
public class TextViewFixTouchConsume extends TextView {
	/**
	 * Set by LocalLinkMovementMethod while super.onTouchEvent runs and read right after it, so it
	 * only describes the event being handled.
	 */
	private boolean mLinkHit;

	public TextViewFixTouchConsume(Context context) {
		super(context);
	}

	public TextViewFixTouchConsume(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Cleared first so a hit from an earlier event cannot leak into this result.
		mLinkHit = false;
		super.onTouchEvent(event);
		// What super returned is ignored; false lets the parent handle taps that miss every link.
		return mLinkHit;
	}

	/**
	 * Runs a ClickableSpan when the touch lifts on it; touches elsewhere are left unhandled.
	 */
	public static class LocalLinkMovementMethod extends LinkMovementMethod {
		private static LocalLinkMovementMethod sInstance;

		/**
		 * Creates the shared instance lazily; the creation is not synchronized.
		 */
		public static MovementMethod getInstance_2() {
			if (sInstance == null) {
				sInstance = new LocalLinkMovementMethod();
			}
			return sInstance;
		}

		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
			int action = event.getAction();
			if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
				// Moves and other actions only scroll the text, and Touch decides the result.
				return Touch.onTouchEvent(widget, buffer, event);
			}
			// Turns view coordinates into layout coordinates by removing padding and adding
			// scroll, e.g. x=50 with 10 px left padding and scrollX 0 gives 40.
			int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
			int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
			Layout layout = widget.getLayout();
			int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
			// The zero-length range at off returns the spans covering that character offset.
			ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
			if (links.length == 0) {
				// Off a link, the selection left by an earlier press on a link is cleared before
				// the text scrolls.
				Selection.removeSelection(buffer);
				Touch.onTouchEvent(widget, buffer, event);
				return false;
			}
			if (action == MotionEvent.ACTION_UP) {
				// When spans overlap, only the first one returned is run.
				links[0].onClick(widget);
			} else {
				Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
			}
			// A plain TextView can also use this method, and then only the return value reports
			// the hit.
			if (widget instanceof TextViewFixTouchConsume) {
				((TextViewFixTouchConsume) widget).mLinkHit = true;
			}
			return true;
		}
	}
}
