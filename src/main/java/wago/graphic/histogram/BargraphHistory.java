package wago.graphic.histogram;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * The Bargraphhistory is a lineGraph with a whitespace between the bars.
 */
public class BargraphHistory extends LineGraph {

	/**
	 * Space in pixels left empty at the right of each bar; setBeamGap never lets it go negative.
	 */
	private int beamGap = 3;
	/**
	 * 0 draws bars and 1 draws the inherited line graph; any other value also falls back to lines.
	 */
	private int drawMode = 0;

	/**
	 * Creates a new Histogram; use this constructor if the histogram is created
	 * via code.
	 * 
	 * @param context
	 *        context
	 */
	public BargraphHistory(final Context context) {
		super(context);
		applyDefaults();
	}

	/**
	 * Creates a new Histogram; this constructor is used for the creation via
	 * layout.xml
	 * 
	 * @param context
	 *        the context
	 * @param attrs
	 *        a set of attributes as defined in the namespace
	 */
	public BargraphHistory(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		applyDefaults();
	}

	/**
	 * Creates a new Histogram; this constructor is used for the creation via
	 * layout.xml if the view is in a layout with differences between the
	 * devices; a specific style can also be applied with this constructor.
	 * 
	 * @param context
	 *        the context
	 * @param attrs
	 *        a set of attributes which should be defined in the namespace
	 * @param defStyle
	 *        this style overrules specific attributes
	 */
	public BargraphHistory(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		applyDefaults();
	}

	private void applyDefaults() {
		// a click toggles between bar and line drawing
		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Cycles 0, 1, 0, ...; invalidate shows the new mode at once.
				drawMode = (drawMode + 1) % 2;
				invalidate();
			}
		});
	}

	/**
	 * Each of the n values gets a slot of width / n pixels. For example, 400 px and 5 values give
	 * 80 px slots and 77 px bars with the default gap of 3. Bars run from the zero line to the
	 * value, so negative values hang below it. With a single value the bar spans the full width,
	 * but yFactor stays 0, so it has no height.
	 */
	private void drawBars(final Canvas canvas, final PlotArea plotArea, final float[] data, final int color) {
		float beamWidth = plotArea.getWidth();
		float yFactor = 0;
		if (data.length > 1) {
			beamWidth = plotArea.getWidth() / data.length;
			if (getActualMaxYScale() != getActualMinYScale()) {
				yFactor = plotArea.getHeight() / (getActualMaxYScale() - getActualMinYScale());
			}
		}
		this.paint.setColor(color);
		float posX = plotArea.getLeft();
		this.paint.setStrokeWidth(5);
		for (int i = 0; i < data.length; i++) {
			canvas.drawRect(posX, getZeroPosYAxis() - data[i] * yFactor, posX + beamWidth - getBeamGap(),
					getZeroPosYAxis(), this.paint);
			posX += beamWidth;
		}
	}

	@Override
	protected void drawData(final Canvas canvas, final PlotArea plotArea, final float[] data, final int color) {
		switch (drawMode) {
		case 0:
			drawBars(canvas, plotArea, data, color);
			break;
		case 1:
			super.drawData(canvas, plotArea, data, color);
			break;
		default:
			super.drawData(canvas, plotArea, data, color);
			break;
		}
	}

	/**
	 * Gets the space between the bars.
	 * 
	 * @return space width in pixel
	 */
	public int getBeamGap() {
		return beamGap;
	}

	/**
	 * Sets the space between the bars.
	 * 
	 * @param space
	 *        space width in pixel
	 */
	public void setBeamGap(final int space) {
		if (space >= 0) {
			this.beamGap = space;
		} else {
			this.beamGap = 0;
		}
	}
}
