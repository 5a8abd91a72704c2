package wago.graphic.histogram;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

public class ZoomView extends View {

	/**
	 * Off by default; until setZoomable(true) is called, every touch goes straight to View.
	 */
	private boolean zoomable = false;
	/**
	 * Last known position per pointer ID. IDs stay stable while pointer indices shift as fingers
	 * lift.
	 */
	private final SparseArray<PointF> pointers = new SparseArray<PointF>();
	private long lastTouchTime = 0;
	private boolean isDoubleTap = false;

	protected static float absValue(final float x) {
		if (x >= 0) {
			return x;
		} else {
			return x * (-1);
		}
	}

	private void handleTap(final float x, final float y) {
		long time = System.currentTimeMillis();
		// Taps within 500 ms form a double tap. onDoubleTap fires once per run, so a third quick
		// tap does nothing. The flag stays set until a slower tap.
		if ((time - lastTouchTime) < 500) {
			if (!isDoubleTap) {
				onDoubleTap(x, y);
			}
			isDoubleTap = true;
		} else {
			isDoubleTap = false;
			onSingleTap(x, y);
		}
		lastTouchTime = time;
	}

	protected void onSingleTap(final float x, final float y) {

	}

	protected void onDoubleTap(final float x, final float y) {

	}

	/**
	 * Creates a new view; use this constructor if the view is created via
	 * code.
	 * 
	 * @param context
	 *        context
	 */

	public ZoomView(final Context context) {
		super(context);
	}

	/**
	 * Creates a new view; this constructor is used for the creation via
	 * layout.xml
	 * 
	 * @param context
	 *        the context
	 * @param attrs
	 *        a set of attributes as defined in the namespace
	 */
	public ZoomView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Creates a new view; this constructor is used for the creation via
	 * layout.xml if the view is in a layout with differences between the
	 * devices; a specific style can also be applied with this constructor.
	 * 
	 * @param context
	 *        the context
	 * @param attrs
	 *        a set of attribute which should be defined in the namespace
	 * @param defStyle
	 *        this style is overruling specific attributes
	 */
	public ZoomView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Zoom in the view.
	 * 
	 * @param offset
	 *        offset for zoom
	 */
	protected void zoomIn(final int offset) {

	}

	/**
	 * Zoom out the view.
	 * 
	 * @param offset
	 *        offset for zoom
	 */
	protected void zoomOut(final int offset) {

	}

	protected void panUp(final int offset) {

	}

	protected void panDown(final int offset) {

	}

	@Override
	public boolean onTouchEvent(final MotionEvent mEvent) {
		if (!isZoomable()) {
			return super.onTouchEvent(mEvent);
		}

		// get pointer index from the event object
		final int pointerIndex = mEvent.getActionIndex();

		// get pointer ID
		final int pointerId = mEvent.getPointerId(pointerIndex);

		// get masked (not specific to a pointer) action
		final int maskedAction = mEvent.getActionMasked();

		switch (maskedAction) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN: {
			// Only the first finger down counts as a tap, not extra fingers joining.
			if (pointers.size() == 0) {
				handleTap(mEvent.getX(pointerIndex), mEvent.getY(pointerIndex));
			}
			PointF f = new PointF();
			f.x = mEvent.getX(pointerIndex);
			f.y = mEvent.getY(pointerIndex);
			pointers.put(pointerId, f);
			break;
		}
		case MotionEvent.ACTION_MOVE: { // a pointer was moved
			if (!isDoubleTap) // double tap disables the move function
			{
				// The change in vertical distance between the first two fingers drives the zoom;
				// 200 px shrinking to 180 px calls zoomIn(20).
				if (pointers.size() >= 2 && mEvent.getPointerCount() >= 2) {
					PointF p0 = pointers.get(mEvent.getPointerId(0));
					PointF p1 = pointers.get(mEvent.getPointerId(1));

					float firstCountDistance = p0.y - p1.y;
					float secondCountDistance = mEvent.getY(0) - mEvent.getY(1);
					if (absValue(firstCountDistance) > absValue(secondCountDistance)) {
						zoomIn((int) absValue(absValue(firstCountDistance) - absValue(secondCountDistance)));
					} else if (absValue(firstCountDistance) < absValue(secondCountDistance)) {
						zoomOut((int) absValue(absValue(firstCountDistance) - absValue(secondCountDistance)));
					}
				} else if (pointers.size() >= 1 && mEvent.getPointerCount() >= 1) {
					PointF p = pointers.get(mEvent.getPointerId(0));
					// A drag clears the tap time, so a tap after a drag can't complete a double
					// tap.
					lastTouchTime = 0;
					if (p.y > mEvent.getY(0)) {
						// A finger moving up 10 px calls panUp(10).
						panUp((int) absValue((int) (p.y - mEvent.getY(0))));
					} else if (p.y < mEvent.getY(0)) {
						panDown((int) absValue((int) (p.y - mEvent.getY(0))));
					}
				}
				// Stored positions are updated after every move, so offsets are measured per
				// event, not from the touch start.
				final int size = mEvent.getPointerCount();
				for (int i = 0; i < size; i++) {
					PointF point = pointers.get(mEvent.getPointerId(i));
					if (point != null) {
						point.x = mEvent.getX(i);
						point.y = mEvent.getY(i);
					}
				}
			}
			break;
		}
			// pointer released or touch event canceled
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP: {
			pointers.remove(pointerId);
			break;
		}
		case MotionEvent.ACTION_CANCEL: {
			// a cancelled gesture ends every pointer at once
			pointers.clear();
			break;
		}
		}
		// Redraws after every handled touch event.
		invalidate();

		// The gesture is taken even when the view is not clickable, so the moves that follow
		// come here too.
		super.onTouchEvent(mEvent);
		return true;
	}

	public boolean isZoomable() {
		return zoomable;
	}

	public void setZoomable(final boolean zoomAble) {
		this.zoomable = zoomAble;
	}
}
