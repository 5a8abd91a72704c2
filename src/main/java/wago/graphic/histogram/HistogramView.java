package wago.graphic.histogram;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.text.NumberFormat;
import java.util.ArrayList;

import wago.jumpflex.ResourceIds;

/**
 * The HistogramView is a base class for different Graphical views to show the
 * values.
 * 
 */
public class HistogramView extends ZoomView {
	/**
	 * The horizontal line count.
	 */
	private int horizontalLineCount = 5;
	/**
	 * The maximum y scale.
	 */
	private float maxYScale = 100;
	/**
	 * The minimum y scale.
	 */
	private float minYScale = 0;
	/**
	 * The minimum displayed Y scale. This value is set by doubletap.
	 */
	private float actualMinYScale = minYScale;
	/**
	 * The maximum displayed Y scale. This value is set by doubletap
	 */
	private float actualMaxYScale = maxYScale;
	/**
	 * The vertical line count.
	 */
	private int verticalLineCount = 5;
	/**
	 * The width of the y axis text.
	 */
	private float yAxisTextWidth = 0;
	/**
	 * The height of the Y axis text.
	 */
	private float yAxisTextHeight = 0;
	/**
	 * The border width.
	 */
	private final int borderWidth = 1;
	/**
	 * The unit of the input value.
	 */
	private String inputUnit = "°C"; // default
	/**
	 * The unit of the output value.
	 */
	private String outputUnit = "°C";
	/**
	 * The headline.
	 */
	private String headLine = null;
	/**
	 * The headline fontsize in pixels.
	 */
	private int headLineFontSize = 80;
	/**
	 * The input value.
	 */
	private String inputValue = null;
	/**
	 * The output value.
	 */
	private String outputValue = null;
	/**
	 * The value fontzise in pixels.
	 */
	private int valueFontSize = 80;
	/**
	 * The array with the y axis descriptions (labels).
	 */
	private String[] yAxisDescriptions = null;
	/**
	 * The headline height.
	 */
	private float headLineHeight = 0;
	/**
	 * The headline width.
	 */
	private float headLineWidth = 0;
	/**
	 * The headline color.
	 */
	private int headLineColor = Color.WHITE;
	/**
	 * The grid color.
	 */
	private int gridColor = Color.DKGRAY;
	/**
	 * The Y axis line color
	 */
	private int axisColor = Color.RED;
	/**
	 * The color of the y axis description.
	 */
	private int colorAxisDescription = Color.WHITE;
	/**
	 * The color of the view background.
	 */
	private int colorBackground = Color.WHITE;
	/**
	 * The color of the input value label.
	 */
	private int colorInputValue = Color.RED;
	/**
	 * The color of the output value label.
	 */
	private int colorOutputValue = Color.rgb(0, 190, 190);
	/**
	 * The paint for drawing.
	 */
	protected final Paint paint = new Paint();
	/**
	 * The yAxisFontSize in pixels.
	 */
	private int yAxisFontSize = 20;
	/**
	 * The width and height of the viewing area of the chart
	 */
	protected PlotArea plotArea = new PlotArea(0, 0, 480, 480);
	/**
	 * number format for tick labels
	 */
	private final NumberFormat numberFormat = NumberFormat.getNumberInstance();

	/**
	 * Reused by onLayout so no Rect is allocated on every layout pass.
	 */
	private final Rect textBounds = new Rect();

	/**
	 * Gets the actual maximum y scale. If the height is changed by the user
	 * zoom or move this function returns the maximum y scale.
	 * 
	 * @return actual y scale
	 */
	protected float getActualMaxYScale() {
		// Always within [minYScale, maxYScale], see setActualMaxYScale.
		return actualMaxYScale;
	}

	/**
	 * Gets the actual mimimum y scale. If the height is changed by the user
	 * zoom or move this function returns the minimum y scale.
	 * 
	 * @return actual y scale
	 */
	protected float getActualMinYScale() {
		return actualMinYScale;
	}

	/**
	 * Gets the color of the y axis description.
	 * 
	 * @return color value of the description
	 */
	public int getColorAxisDescription() {
		return colorAxisDescription;
	}

	/**
	 * Returns the color of the view background.
	 * 
	 * @return background color value
	 */
	public int getColorBackground() {
		return colorBackground;
	}

	/**
	 * Returns the color of the input value label.
	 * 
	 * @return color value of the input value
	 */
	public int getColorInputValue() {
		return colorInputValue;
	}

	/**
	 * Returns the color of the output value label.
	 * 
	 * @return color value of the output value
	 */
	public int getColorOutputValue() {
		return colorOutputValue;
	}

	/**
	 * Gets the headline.
	 * 
	 * @return headline
	 */
	public String getHeadLine() {
		return headLine;
	}

	/**
	 * Gets the head line font size.
	 * 
	 * @return font size in pixels
	 */
	public int getHeadLineFontSize() {
		return headLineFontSize;
	}

	/**
	 * Gets the head line height.
	 * 
	 * @return head line height
	 */
	protected float getHeadLineHeight() {
		return headLineHeight;
	}

	/**
	 * Gets the head line width.
	 * 
	 * @return head line witdh
	 */
	protected float getHeadLineWidth() {
		return headLineWidth;
	}

	/**
	 * Gets the unit of the input value.
	 * 
	 * @return unit string
	 */
	public String getInputUnit() {
		return inputUnit;
	}

	/**
	 * Gets the input value.
	 * 
	 * @return input value string
	 */
	public String getInputValue() {
		return inputValue;
	}

	/**
	 * Gets the maximum y scale.
	 * 
	 * @return numeric value
	 */
	public float getMaxYScale() {
		return maxYScale;
	}

	/**
	 * Gets the minimum y scale.
	 * 
	 * @return numeric value
	 */
	public float getMinYScale() {
		return minYScale;
	}

	/**
	 * Gets the vertical line count.
	 * 
	 * @return count vertical scale lines in view.
	 */
	private int getVertikalLineCount() {
		return verticalLineCount;
	}

	/**
	 * Gets the unit of the output value.
	 * 
	 * @return unit string
	 */
	public String getOutputUnit() {
		return outputUnit;
	}

	/**
	 * Gets the output value.
	 * 
	 * @return the output value
	 */
	public String getOutputValue() {
		return outputValue;
	}

	/**
	 * Gets the font size of the output and input value.
	 * 
	 * @return font size.
	 */
	public int getValueFontSize() {
		return valueFontSize;
	}

	/**
	 * Gets the horizontal line count.
	 * 
	 * @return count horizontal scale lines in view.
	 */
	private int getHorizontalLineCount() {
		return horizontalLineCount;
	}

	/**
	 * Gets the width of the y axis description text.
	 * 
	 * @return width of the text.
	 */
	private float getYAxisTextWidth() {
		return yAxisTextWidth;
	}

	/**
	 * Gets the height of the y axis description text.
	 * 
	 * @return height of the text.
	 */
	private float getYAxisTextHeight() {
		return yAxisTextHeight;
	}

	/**
	 * Gets the y axis descriptions.
	 * 
	 * @return vector with descriptions
	 */
	public String[] getYAxisDescriptions() {
		return yAxisDescriptions;
	}

	/**
	 * Gets the y-position of point on the x-axis.
	 * 
	 * @return y-position.
	 */
	public float getZeroPosYAxis() {
		// Maps the value 0 onto a pixel row. With the range 50 to -50, top 20 and height 400, the
		// zero line lies at 20 + 400 * 50 / 100 = 220. A maximum of 0 puts it on the top edge and
		// a minimum of 0 on the bottom edge. The first branch also covers a range of 0 to 0, so
		// that case never reaches the division.
		if (getActualMaxYScale() == 0) {
			return plotArea.getTop();
		} else if (getActualMinYScale() == 0) {
			return plotArea.getBottom();
		} else {
			return plotArea.getTop() + (plotArea.getHeight() * getActualMaxYScale())
					/ (getActualMaxYScale() - getActualMinYScale());
		}
	}

	/**
	 * Creates a new Histogram; use this constructor if the histogram is created
	 * via code.
	 * 
	 * @param context
	 *        context
	 */
	public HistogramView(final Context context) {
		super(context);
		// Only the code constructor sets these parameters; it fills the parent.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		setLayoutParams(params);
		// initialize the canvas for ondraw
		setWillNotDraw(false);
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
	public HistogramView(final Context context, final AttributeSet attrs) {
		// Chains to the three-argument constructor, so XML attributes are read on this path too.
		this(context, attrs, 0);
	}

	/**
	 * Creates a new Histogram; this constructor is used for the creation via
	 * layout.xml if the view is in a layout with differences between the
	 * devices; a specific style can also be applied with this constructor.
	 * 
	 * @param context
	 *        the context
	 * @param attrs
	 *        a set of attributes as defined in the namespace
	 * @param defStyle
	 *        this style overrules specific attributes
	 */

	public HistogramView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		// Only attributes present in attrs are visited. getIndex yields the position within the
		// BargraphHistory styleable, so the case labels must follow its attribute order.
		final TypedArray bgArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.BargraphHistory);
		final int indexCount = bgArray.getIndexCount();
		for (int pos = 0; pos < indexCount; ++pos) {
			int styleIndex = bgArray.getIndex(pos);

			// attribute indices of the BargraphHistory styleable
			switch (styleIndex) {
			case ResourceIds.Styleable.BargraphHistory_horizontallinecount:
				this.setHorizontalLineCount(bgArray.getInt(styleIndex, 80));
				break;
			case ResourceIds.Styleable.BargraphHistory_axisfontsize:
				this.setYAxisFontSize(bgArray.getInt(styleIndex, 20));
				break;
			case ResourceIds.Styleable.BargraphHistory_valuefontsize:
				this.setValueFontSize(bgArray.getInt(styleIndex, 80));
				break;
			case ResourceIds.Styleable.BargraphHistory_axisfontcolor:
				setColorAxisDescription(bgArray.getColor(styleIndex, Color.WHITE));
				break;
			case ResourceIds.Styleable.BargraphHistory_backgroundcolor:
				setColorBackground(bgArray.getColor(styleIndex, Color.WHITE));
				break;
			default:
				break;
			}
		}
		// The TypedArray has to be recycled once read, because the platform reuses these arrays.
		bgArray.recycle();
		// Runs after the attributes. It sets only minimum size, vertical lines and scale, so it
		// doesn't overwrite the values read above.
		applyDefaults();
	}

	/**
	 * The range 50 to -50 replaces the field defaults of 100 and 0. setMaxYScale runs first while
	 * minYScale is still 0, so the actual maximum clamps within [0, 50]; setMinYScale then lowers
	 * the bound. Each call also rebuilds the labels through updateLayout.
	 */
	private void applyDefaults() {
		this.setMinimumHeight(480);
		this.setMinimumWidth(480);
		this.setVertikalLineCount(5);
		this.setMaxYScale(50);
		this.setMinYScale(-50);
	}

	/**
	 * Builds the actual Y axis labels depending on the actual y scale.
	 * 
	 */
	private String[] buildYAxisLabels() {

		// Produces horizontalLineCount + 1 labels from the actual maximum down to the actual
		// minimum. For example, 50 to -50 with 5 lines gives a spacing of 20 and the labels 50.0,
		// 30.0, 10.0, -10.0, -30.0, -50.0, with separators from the default locale. It also stores
		// the widest and tallest label size, which the plot area uses as its left and top margin.
		String yAxisText;
		float textHeight = 0;
		float textWidth = 0;

		ArrayList<String> yAxisDescriptionList = new ArrayList<String>();

		// calculate tick value increment
		float tickValueSpacing = (getActualMaxYScale() - getActualMinYScale()) / getHorizontalLineCount();

		Rect bounds = new Rect();
		// set default text size
		paint.setTextSize(yAxisFontSize);

		// go through all ticks
		for (int nTick = 0; nTick <= getHorizontalLineCount(); nTick++) {
			// get value
			yAxisText = formatNumber((getActualMaxYScale() - nTick * tickValueSpacing), 1);

			yAxisDescriptionList.add(yAxisText);
			// get dimensions of text
			paint.getTextBounds(yAxisText, 0, yAxisText.length(), bounds);
			// calculate new proposed text width/height
			if (bounds.height() > textHeight) {
				textHeight = bounds.height();
			}
			if (bounds.width() > textWidth) {
				textWidth = bounds.width();
			}
		}

		// get dimensions of inputUnit
		paint.getTextBounds(getInputUnit(), 0, getInputUnit().length(), bounds);
		// compute maximum
		if (bounds.height() > textHeight) {
			// The input unit shares the label column, so its size also counts toward the margin.
			textHeight = bounds.height();
		}
		if (bounds.width() > textWidth) {
			textWidth = bounds.width();
		}
		// set final value
		setYAxisTextWidth(textWidth);
		setYAxisTextHeight(textHeight);

		return yAxisDescriptionList.toArray(new String[yAxisDescriptionList.size()]);
	}

	/**
	 * Measures the headline with the current headline font size.
	 */
	private void updateHeadLineMetrics() {
		// Reset first so that a null headline leaves no margin from an earlier one.
		headLineHeight = 0;
		headLineWidth = 0;
		if (getHeadLine() != null) {
			Rect bounds = new Rect();
			paint.setTextSize(getHeadLineFontSize());
			paint.getTextBounds(getHeadLine(), 0, getHeadLine().length(), bounds);
			headLineHeight = bounds.height();
			headLineWidth = bounds.width();
		}
	}

	/**
	 * Updates the layout.
	 */
	private void updateLayout() {
		// Labels must be built first, because they set the text width and height that the margins
		// below are taken from.
		yAxisDescriptions = buildYAxisLabels();
		updateHeadLineMetrics();
		// setLeft and setTop keep the right and bottom edges fixed and shrink the size by the
		// change in margin.
		plotArea.setLeft(getYAxisTextWidth());
		plotArea.setTop(getYAxisTextHeight() + getHeadLineHeight());
	}

	/**
	 * Convert the float to a string depending decimalDigits.
	 * 
	 * @param number
	 *        float number for convert.
	 * @param decimalDigits
	 *        number of decimals diplayed
	 * @return string with number
	 */
	public String formatNumber(final float number, final int decimalDigits) {
		// The shared NumberFormat is reconfigured on every call. Equal minimum and maximum give a
		// fixed number of decimals, so 30 with 1 digit becomes "30.0".
		numberFormat.setMaximumFractionDigits(decimalDigits);
		numberFormat.setMinimumFractionDigits(decimalDigits);
		return numberFormat.format(number);
	}

	@Override
	protected void onDoubleTap(final float x, final float y) {
		// A double tap restores the full configured range.
		setActualMaxYScale(getMaxYScale());
		setActualMinYScale(getMinYScale());
	}

	@Override
	protected void zoomIn(final int offset) {
		// Moves half a unit per pixel of pinch, so a 20 px change moves the maximum by 10. Only
		// the maximum moves and the minimum stays anchored; the result is clamped to the
		// configured range.
		setActualMaxYScale(getActualMaxYScale() + offset * 0.5f);
	}

	@Override
	protected void zoomOut(final int offset) {
		// A step that would bring the maximum down to the minimum or below is not taken.
		if (getActualMaxYScale() - offset * 0.5f > getActualMinYScale()) {
			setActualMaxYScale(getActualMaxYScale() - offset * 0.5f);
		}
	}

	@Override
	protected void panUp(final int offset) {
		// Panning shifts both ends by half a unit per pixel. Each end is clamped separately, so
		// the shown range narrows once one end reaches a limit; a step that would narrow it to
		// nothing is not taken.
		if (getActualMaxYScale() - offset * 0.5f > getMinYScale()) {
			setActualMaxYScale(getActualMaxYScale() - offset * 0.5f);
			setActualMinYScale(getActualMinYScale() - offset * 0.5f);
		}
	}

	@Override
	protected void panDown(final int offset) {
		if (getActualMinYScale() + offset * 0.5f < getMaxYScale()) {
			setActualMaxYScale(getActualMaxYScale() + offset * 0.5f);
			setActualMinYScale(getActualMinYScale() + offset * 0.5f);
		}
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		// Width 0 draws hairline grid lines; the zero line and labels below use width 2.
		paint.setStrokeWidth(0);

		drawBackground(canvas, plotArea, getColorBackground());
		drawVerticalGrid(canvas, plotArea, gridColor, getVertikalLineCount());
		drawHorizontalGrid(canvas, plotArea, gridColor, getHorizontalLineCount());

		paint.setStrokeWidth(2);

		drawZeroLine(canvas, plotArea, axisColor);
		drawYAxisLabels(canvas, plotArea, getColorAxisDescription());

		drawHeadLine(canvas, plotArea, headLineColor, getHeadLine(), getHeadLineFontSize());

		if (getInputValue() != null) {
			drawValueLabel(canvas, plotArea, getColorInputValue(), getInputValue(), getInputUnit(),
					getValueFontSize(), 0);
		}
		if (getOutputValue() != null) {
			drawValueLabel(canvas, plotArea, getColorOutputValue(), getOutputValue(), getOutputUnit(),
					getValueFontSize(), 1);
		}

	}

	/**
	 * Draw the background of the view.
	 * 
	 * @param canvas
	 *        canvas
	 * @param plotArea
	 *        plotArea
	 * @param color
	 *        color of background
	 */
	protected void drawBackground(final Canvas canvas, final PlotArea plotArea, final int color) {
		paint.setColor(color);
		canvas.drawRect(plotArea.getLeft(), plotArea.getTop(), plotArea.getRight(), plotArea.getBottom(), paint);
	}

	/**
	 * Draw the vertical grid lines.
	 * 
	 * @param canvas
	 *        the canvas
	 * @param plotArea
	 *        the plot area
	 * @param color
	 *        the color
	 * @param count
	 *        the count
	 */
	protected void drawVerticalGrid(final Canvas canvas, final PlotArea plotArea, final int color, final int count) {
		paint.setColor(color);
		float gap = plotArea.getWidth() / count;

		for (int i = 0; i < count; i++) {
			float offset = i * gap;
			canvas.drawLine(
					plotArea.getLeft() + offset,
					plotArea.getTop(),
					plotArea.getLeft() + offset,
					plotArea.getBottom(),
					this.paint);
		}
	}

	/**
	 * Draw the horizontal grid lines.
	 * 
	 * @param canvas
	 *        the canvas
	 * @param plotArea
	 *        the plot area
	 * @param color
	 *        the color
	 * @param count
	 *        the count
	 */
	protected void drawHorizontalGrid(final Canvas canvas, final PlotArea plotArea, final int color, final int count) {
		paint.setColor(color);
		float gap = plotArea.getHeight() / count;

		for (int i = 0; i < count; i++) {
			float offset = i * gap;
			canvas.drawLine(
					plotArea.getLeft(),
					plotArea.getTop() + offset,
					plotArea.getRight(),
					plotArea.getTop() + offset,
					this.paint);
		}
	}

	/**
	 * Draw headLine.
	 * 
	 * @param canvas
	 *        canvas
	 * @param plotArea
	 *        plot Area
	 * @param color
	 *        color of headLine
	 * @param headLine
	 *        headline string
	 * @param fontSize
	 *        font size
	 */
	protected void drawHeadLine(final Canvas canvas, final PlotArea plotArea, final int color, final String headLine,
			final int fontSize) {
		paint.setColor(color);
		if (headLine != null) {
			paint.setTextSize(fontSize);
			paint.setTextAlign(Paint.Align.CENTER);
			// Centered on half the view's width. The baseline sits one headline height below the
			// view top, using the height measured in the last updateLayout.
			canvas.drawText(getHeadLine(), getWidth() / 2, getHeadLineHeight(), paint);
		}
	}

	/**
	 * Draw a value label.
	 * 
	 * @param canvas
	 *        canvas
	 * @param plotArea
	 *        plot area
	 * @param color
	 *        color of input value
	 * @param value
	 *        value string of input
	 * @param unit
	 *        unit of input
	 * @param fontSize
	 *        font size
	 * @param position
	 *        position of view: 0 = center, 1 below center
	 */
	protected void drawValueLabel(final Canvas canvas, final PlotArea plotArea, final int color, final String value,
			final String unit, final int fontSize, final int position) {
		paint.setColor(color);
		if (value != null) {
			Rect bounds = new Rect();
			int valFontSize = fontSize;
			String valText = value;
			if (unit != null) {
				valText += " ";
				valText += unit;
			}

			// make sure it fits inside the box
			do {
				// Tries the requested size first, then steps down one pixel at a time until the
				// text fits the plot width.
				paint.setTextSize(valFontSize--);
				paint.getTextBounds(valText, 0, valText.length(), bounds);
			} while (bounds.width() > plotArea.getWidth());

			paint.setTextAlign(Paint.Align.CENTER);

			switch (position) {
			case 0:
				canvas.drawText(valText,
						plotArea.getLeft() + (plotArea.getWidth() / 2),
						plotArea.getTop() + (plotArea.getHeight() / 2),
						paint);
				break;

			// Position 1 puts the baseline one text height plus 5 px below the center baseline, on
			// the line under position 0.
			case 1:
				canvas.drawText(valText,
						plotArea.getLeft() + (plotArea.getWidth() / 2),
						plotArea.getTop() + (plotArea.getHeight() / 2) + bounds.height() + 5,
						paint);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Draw the zero line.
	 * 
	 * @param canvas
	 *        canvas
	 * @param plotArea
	 *        plot area
	 * @param color
	 *        color of the line
	 */
	protected void drawZeroLine(final Canvas canvas, final PlotArea plotArea, final int color) {
		paint.setColor(color);
		float y = getZeroPosYAxis();
		// The line is skipped when the zero position lies above the canvas origin.
		if (y >= 0) {
			canvas.drawLine(
					plotArea.getLeft(),
					y,
					plotArea.getRight(),
					y,
					this.paint);
		}
	}

	/**
	 * Draw the Y axis labels.
	 * 
	 * @param canvas
	 *        canvas
	 * @param plotArea
	 *        plotArea
	 * @param color
	 *        color of the axis labels
	 */
	protected void drawYAxisLabels(final Canvas canvas, final PlotArea plotArea, final int color) {
		// Draw the y-axis labels
		paint.setColor(color);
		if (getYAxisDescriptions() != null) {
			// set default paint attributes
			paint.setTextSize(yAxisFontSize);
			paint.setAntiAlias(true);
			// calculate step width
			float stepHeight = plotArea.getHeight() / (getYAxisDescriptions().length - 1);
			paint.setTextAlign(Paint.Align.RIGHT);
			// iterate through descriptions
			for (int i = 0; i < getYAxisDescriptions().length; i++) {
				// Labels are spaced height / (labels - 1). With 6 labels and 5 horizontal lines
				// they line up with the grid, and the last one sits on the bottom edge.
				float offset = i * stepHeight;
				if (getYAxisDescriptions().length > i) {
					canvas.drawText(
							getYAxisDescriptions()[i],
							getYAxisTextWidth(),
							offset + plotArea.getTop(),
							paint);
				}
			}
			// The unit is drawn halfway between the first two labels.
			canvas.drawText(
					getInputUnit(),
					getYAxisTextWidth(),
					(stepHeight / 2) + plotArea.getTop(),
					paint);
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {

		// measure the y axis text height
		paint.setTextSize(yAxisFontSize);
		paint.getTextBounds("0", 0, 1, textBounds);

		// updateLayout sets left to the label width, so this keeps the right edge at the view's
		// width. For example, width 480 and label width 40 give a plot from 40 to 480.
		plotArea.setWidth(right - left - getYAxisTextWidth());
		// Leaves room for the headline and two text heights of "0" within the view height.
		plotArea.setHeight(bottom - top - getHeadLineHeight() - (textBounds.height() * 2));
	}

	/**
	 * Sets the actual maximum scale of the y axis.
	 * 
	 * @param actualMaxYScale
	 *        new value
	 */
	private void setActualMaxYScale(final float actualMaxYScale) {
		// Clamped only against the configured range, not against the actual minimum.
		float newVaue = actualMaxYScale;
		if (newVaue > getMaxYScale()) {
			newVaue = getMaxYScale();
		}
		if (newVaue < getMinYScale()) {
			newVaue = getMinYScale();
		}
		this.actualMaxYScale = newVaue;
		// Labels and margins depend on the scale, so every change rebuilds them.
		updateLayout();
	}

	/**
	 * Sets the actual mimimum scale of the y axis.
	 * 
	 * @param actualMinYScale
	 *        new value
	 */
	private void setActualMinYScale(final float actualMinYScale) {
		float newVaue = actualMinYScale;
		if (newVaue > getMaxYScale()) {
			newVaue = getMaxYScale();
		}
		if (newVaue < getMinYScale()) {
			newVaue = getMinYScale();
		}
		this.actualMinYScale = newVaue;
		updateLayout();
	}

	/**
	 * Sets the color of the y axis description.
	 * 
	 * @param colorAxisDescription
	 *        color value
	 */
	public void setColorAxisDescription(final int colorAxisDescription) {
		this.colorAxisDescription = colorAxisDescription;
	}

	/**
	 * Sets the color of the view background.
	 * 
	 * @param colorBackground
	 *        the color background
	 */
	public void setColorBackground(final int colorBackground) {
		this.colorBackground = colorBackground;
	}

	/**
	 * Sets the color of the input value label.
	 * 
	 * @param colorInputValue
	 *        color value of value
	 */
	public void setColorInputValue(final int colorInputValue) {
		this.colorInputValue = colorInputValue;
	}

	/**
	 * Sets the color of the output value label.
	 * 
	 * @param colorOutputValue
	 *        color value of value
	 */
	public void setColorOutputValue(final int colorOutputValue) {
		this.colorOutputValue = colorOutputValue;
	}

	/**
	 * Sets the head line of the diagram.
	 * 
	 * @param headLine
	 *        head line
	 */
	public void setHeadLine(final String headLine) {
		this.headLine = headLine;
		// The headline height is part of the top margin.
		updateLayout();
	}

	/**
	 * Sets the font size for the head line.
	 * 
	 * @param headLineFontSize
	 *        font size in pixels
	 */
	public void setHeadLineFontSize(final int headLineFontSize) {
		this.headLineFontSize = headLineFontSize;
		// Rebuilds the headline metrics that make up part of the top margin.
		updateLayout();
	}

	/**
	 * Sets the counter of the horizontal lines. The user can zoom the height to
	 * display less or more digital values.
	 * 
	 * @param horizontalLineCount
	 *        count of horizontal line
	 */
	public void setHorizontalLineCount(final int horizontalLineCount) {
		this.horizontalLineCount = horizontalLineCount;
		// More lines mean more labels, so the margins are rebuilt.
		updateLayout();
	}

	/**
	 * Sets the unit of the input value.
	 * 
	 * @param inputUnit
	 *        unit string
	 */
	public void setInputUnit(final String inputUnit) {
		if (inputUnit != null) {
			this.inputUnit = inputUnit;
		} else {
			// Null becomes an empty string because buildYAxisLabels measures the unit's length.
			this.inputUnit = "";
		}
		updateLayout();
	}

	/**
	 * Sets the input value.
	 * 
	 * @param inputValue
	 *        value string
	 */
	public void setInputValue(final String inputValue) {
		this.inputValue = inputValue;
	}

	/**
	 * Sets the maximum y scale. This method has to set if the size of the boxes
	 * should be different. The user can move the scale up or down for more
	 * detail.
	 * 
	 * @param maxYScale
	 *        value
	 */
	public void setMaxYScale(final float maxYScale) {
		this.maxYScale = maxYScale;
		// Only the actual maximum is re-clamped; the actual minimum keeps its value.
		setActualMaxYScale(maxYScale);
	}

	/**
	 * Sets the minimum y scale. This method has to set if the size of the boxes
	 * should be different. The user can move the scale up or down for more
	 * detail.
	 * 
	 * @param minYScale
	 *        value
	 */
	public void setMinYScale(final float minYScale) {
		this.minYScale = minYScale;
		// Only the actual minimum is re-clamped; the actual maximum keeps its value.
		setActualMinYScale(minYScale);
	}

	/**
	 * Sets the unit of the output value.
	 * 
	 * @param outputUnit
	 *        unit string
	 */
	public void setOutputUnit(final String outputUnit) {
		if (outputUnit != null) {
			this.outputUnit = outputUnit;
		} else {
			this.outputUnit = "";
		}
		updateLayout();
	}

	/**
	 * Sets the output value.
	 * 
	 * @param outputValue
	 *        value string
	 */
	public void setOutputValue(final String outputValue) {
		this.outputValue = outputValue;
	}

	/**
	 * Sets the font size of the output and input value.
	 * 
	 * @param valueFontSize
	 *        font size in pixels
	 */
	public void setValueFontSize(final int valueFontSize) {
		this.valueFontSize = valueFontSize;
	}

	/**
	 * Sets the vertical line count.
	 * 
	 * @param verticalLineCount
	 *        count of vertical lines
	 */
	public void setVertikalLineCount(final int verticalLineCount) {
		this.verticalLineCount = verticalLineCount;
	}

	/**
	 * Sets the width of the y axis description text.
	 * 
	 * @param yAxisTextWidth
	 *        width of text
	 */
	private void setYAxisTextWidth(final float yAxisTextWidth) {
		this.yAxisTextWidth = yAxisTextWidth;
	}

	/**
	 * Sets the height of the y axis description text.
	 * 
	 * @param yAxisTextHeight
	 *        height of text.
	 */
	private void setYAxisTextHeight(final float yAxisTextHeight) {
		this.yAxisTextHeight = yAxisTextHeight;
	}

	/**
	 * Sets the font size of the y axis.
	 * 
	 * @param yAxisFontSize
	 *        font size in pixels
	 */
	public void setYAxisFontSize(final int yAxisFontSize) {
		// Only stored; the label margins follow on the next updateLayout.
		this.yAxisFontSize = yAxisFontSize;
	}

}
