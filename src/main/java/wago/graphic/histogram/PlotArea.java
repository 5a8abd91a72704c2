package wago.graphic.histogram;

/**
 * The PlotArea is an inner part of the HistogramView which contains all graphs.
 * 
 */
public class PlotArea {
	/**
	 * Position Coordinate
	 */
	private float left = 0;
	/**
	 * Position Coordinate
	 */
	private float top = 0;
	/**
	 * Size of the plot area in pixel
	 */
	private float width = 0;
	/**
	 * Size of the plot area in pixel
	 */
	private float height = 0;

	/**
	 * Creates a new PlotArea.
	 * 
	 * @param left
	 *        left edge of the box
	 * @param top
	 *        top edge of the box
	 * @param width
	 *        width of the box
	 * @param height
	 *        height of the box
	 */
	public PlotArea(final float left, final float top, final float width, final float height) {
		// setLeft and setTop adjust width and height starting from the zero fields. setWidth and
		// setHeight must run afterwards to replace that with the given size.
		setLeft(left);
		setTop(top);
		setWidth(width);
		setHeight(height);
	}

	/**
	 * Gets the left edge of the box.
	 * 
	 * @return position
	 */
	public float getLeft() {
		return left;
	}

	/**
	 * Sets the left edge of the box.
	 * 
	 * @param left
	 *        position
	 */
	public void setLeft(final float left) {
		// Moves the left edge while keeping the right edge fixed: left 0, width 480 and
		// setLeft(40) give width 440, with right still at 480.
		this.width -= left - this.left;
		this.left = left;
	}

	/**
	 * Gets the top edge of the box.
	 * 
	 * @return position
	 */
	public float getTop() {
		return top;
	}

	/**
	 * Sets the top edge of the box.
	 * 
	 * @param top
	 *        position
	 */
	public void setTop(final float top) {
		// Same for the top edge, so the bottom stays where it was.
		this.height -= top - this.top;
		this.top = top;
	}

	/**
	 * Gets the width of the box.
	 * 
	 * @return size in pixel
	 */
	public float getWidth() {
		return width;
	}

	/**
	 * Sets the width of the box.
	 * 
	 * @param width
	 *        size in pixel
	 */
	public void setWidth(final float width) {
		this.width = width;
	}

	/**
	 * Gets the height of the box.
	 * 
	 * @return size in pixel
	 */
	public float getHeight() {
		return height;
	}

	/**
	 * Sets the height of the box.
	 * 
	 * @param height
	 *        size in pixel
	 */
	public void setHeight(final float height) {
		this.height = height;
	}

	/**
	 * Gets the bottom edge of the box.
	 * 
	 * @return position
	 */
	public float getBottom() {
		return top + getHeight();
	}

	/**
	 * Gets the right edge of the box.
	 * 
	 * @return position
	 */
	public float getRight() {
		return left + getWidth();
	}
}
