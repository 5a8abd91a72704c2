/*
 * A single-line text view that scrolls its text horizontally from right to left, restarting each
 * time a pass ends. computeScroll, called during drawing, restarts finished scrolls and stops
 * scrolling, resetting the position to 0, whenever the view is wider than its text.
 */
package wago.common.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

public class MarqueeTextView extends TextView {
	private Scroller scroller;
	/**
	 * With 20 ms per pixel, 300 px of text in a 100 px view scroll 400 px in 8000 ms.
	 */
	private int scrollSpeed = 20; // ms/pixel

	public MarqueeTextView(Context context) {
		super(context);
		init();
	}

	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {

		setSingleLine();
		setEllipsize(null);
		setHorizontallyScrolling(true);
		scroller = new Scroller(getContext(), new LinearInterpolator());
		setScroller(scroller);
		startScrolling();
	}

	private void startScrolling() {
		// The text starts one view width to the right, hidden, and travels its own width plus the
		// view width, so it fully leaves on the left.
		final int duration = scrollSpeed * (getTextLenInPixel() + getWidth());
		scroller.startScroll(-getWidth(), 0, getTextLenInPixel() + getWidth(), 0, duration);
	}

	private int getTextLenInPixel() {
		TextPaint paint = getPaint();
		int result = 0;

		Rect bounds = new Rect();
		// Measures the rendered text's bounding box, so the length follows the current paint's
		// font and size.
		paint.getTextBounds(getText().toString(), 0, getText().toString().length(), bounds);

		result = bounds.width();
		return result;
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		if (scroller != null) {
			if (getWidth() > getTextLenInPixel()) {
				scroller.abortAnimation();
				scroller.setFinalX(0);
			} else if (scroller.isFinished()) {
				startScrolling();
			}
		}
	}

}
