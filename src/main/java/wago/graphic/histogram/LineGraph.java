package wago.graphic.histogram;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

public class LineGraph extends HistogramView {

	/**
	 * Creates a new Histogram; use this constructor if the histogram is created
	 * via code.
	 * 
	 * @param context
	 *        context
	 */
	public LineGraph(final Context context) {
		super(context);
	}

	/**
	 * Points are spread so the first sits on the left edge and the last on the right, using width
	 * / (n - 1); 400 px and 5 values give 100 px steps. yFactor converts units to pixels. It stays
	 * 0 when the actual maximum equals the actual minimum or there is only one value, which
	 * flattens the line onto the zero line.
	 */
	protected void drawData(final Canvas canvas, final PlotArea plotArea, final float[] data, final int color) {
		float stepX = plotArea.getWidth();
		float yFactor = 0;
		if (data.length > 1) {
			stepX = plotArea.getWidth() / (data.length - 1);
			if (getActualMaxYScale() != getActualMinYScale()) {
				yFactor = plotArea.getHeight() / (getActualMaxYScale() - getActualMinYScale());
			}
		}
		this.paint.setColor(color);
		float x = plotArea.getLeft();
		// An empty array throws ArrayIndexOutOfBoundsException here; a single value draws no
		// segment.
		float startY = getZeroPosYAxis() - data[0] * yFactor;
		float stopY = 0;
		this.paint.setStrokeWidth(5);
		for (int i = 1; i < data.length; i++) {
			stopY = getZeroPosYAxis() - data[i] * yFactor;
			canvas.drawLine(x, startY, x + stepX, stopY, this.paint);
			x += stepX;
			startY = stopY;
		}
	}

	/**
	 * Creates a new Histogram; this constructor is used for the creation via
	 * layout.xml
	 * 
	 * @param context
	 *        the context
	 * @param attrs
	 *        a set of attributes as defined in the namespace values/attrs.xml
	 */
	public LineGraph(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Creates a new Histogram; this constructor is used for the creation via
	 * layout.xml if the view is in a layout with differences between the
	 * devices; a specific style can also be applied with this constructor.
	 * 
	 * @param context
	 *        the context
	 * @param attrs
	 *        a set of attribute which should be defined in the namespace
	 *        values/attrs.xml
	 * @param defStyle
	 *        this style is overruling specific attributes
	 */
	public LineGraph(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Five zeros until setValue is called.
	 */
	private float[] values = new float[5];

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		paint.setStrokeCap(Paint.Cap.ROUND);

		paint.setStrokeWidth(3);

		// The data is drawn over the grid from super.onDraw.
		drawData(canvas, plotArea, values, Color.BLUE);

		// super.onDraw already drew the value labels; drawing them again after the data keeps them
		// on top of the graph.
		if (getInputValue() != null) {
			drawValueLabel(canvas, plotArea, getColorInputValue(), getInputValue(), getInputUnit(),
					getValueFontSize(), 0);
		}
		if (getOutputValue() != null) {
			drawValueLabel(canvas, plotArea, getColorOutputValue(), getOutputValue(), getOutputUnit(),
					getValueFontSize(), 1);
		}
	}

	public void setValue(final float[] value) {
		// Stores the array itself, so later changes by the caller show up on the next draw.
		values = value;
	}

}
