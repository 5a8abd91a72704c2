package wago.jumpflex.module.config;

import android.content.Context;
import wago.jumpflex.module.analogoutput2.CharacteristicView;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.context.ModuleData;
import wago.jumpflex.module.common.view.ModuleBaseView;

/** 
 * Base class for setting up analog output parameters.
 */
public class CurveBase extends ModuleData {

	/** 
	 * Creates config parameters for available measuring modes.
	 * 
	 * @param deviceData Register map.
	 */
	protected CurveBase(DeviceData deviceData) {
		super(deviceData);
	}

	/** 
	 * Gets analog output curve point count parameter.
	 * 
	 * @return Analog output curve point count.
	 */
	public int getPointCount() {
		// Byte 44 holds the point count minus one. setPointCount stores 1..29, giving 2..30
		// points.
		return getByte(44) + 1;
	}

	/** 
	 * Gets analog output curve point low value.
	 * 
	 * @param i Point that value is get for (1 - 30).
	 * @return Specified point's low value.
	 */
	public float getLowCurve(int i) {
		// Point i's low value lives at 72 + (i-1)*4: point 1 at 72, point 30 at 188. An index out
		// of range reads the nearest end point.
		return getFloat(clampIndex(i) * 4 + 72);
	}
	
	/**
	 * Gets whether curve high values are stored at half scale.
	 * 
	 * @return Whether high values are halved in the registers.
	 */
	public boolean isHalfScale() {
		// Subclasses return true to store high values halved. Reads then divide by 0.5, so a
		// stored 5.0 reads as 10.0.
		return false;
	}

	/** 
	 * Gets analog output curve point high value.
	 * 
	 * @param i Point that value is get for (1 - 30).
	 * @return Specified point's high value.
	 */
	public float getHighCurve(int i) {
		if (isHalfScale())
			return getFloat(clampIndex(i) * 4 + 192) / 0.5F;
		return getFloat(clampIndex(i) * 4 + 192);
	}

	/**
	 * Ensures curve point index is in bounds.
	 * 
	 * @param index Curve point index, based from 1.
	 * @return Curve point index, bounded to 0-29.
	 */
	private int clampIndex(int index) {
		// Converts a 1-based index to 0-based. Zero or below gives 0; above 30 gives 29.
		int bounded = index - 1;
		if (bounded < 0) {
			bounded = 0;
		} else if (bounded > 29) {
			bounded = 29;
		}
		return bounded;		
	}

	/**
	 * Gets the low value of a curve point from the shadow registers.
	 * 
	 * @param i Point that value is get for (1 - 30).
	 * @return Specified point's low value.
	 */
	private float getShadowLowCurve(int i) {
		return getShadowFloat(clampIndex(i) * 4 + 72);
	}

	/**
	 * Gets the high value of a curve point from the shadow registers.
	 * 
	 * @param i Point that value is get for (1 - 30).
	 * @return Specified point's high value.
	 */
	private float getShadowHighCurve(int i) {
		return isHalfScale() ? getShadowFloat(clampIndex(i) * 4 + 192) / 0.5F : getShadowFloat(clampIndex(i) * 4 + 192);
	}

	/** 
	 * Gets analog output curve point count parameter modified flag.
	 * 
	 * @return Whether point count parameter has been changed from server value.
	 */
	public boolean isPointCountSet() {
		return isByteSynced(44);
	}

	/** 
	 * Gets analog output curve point low value modified flag.
	 * 
	 * @param i Point that flag is get for (1 - 30).
	 * @return Whether specified point's low value has been changed from server value.
	 */
	public boolean isLowPointSet(int i) {
		return isFloatSynced(clampIndex(i) * 4 + 72);
	}

	/** 
	 * Gets analog output curve point high value modified flag.
	 * 
	 * @param i Point that flag is get for (1 - 30).
	 * @return Whether specified point's high value has been changed from server value.
	 */
	public boolean isHighPointSet(int i) {
		return isFloatSynced(clampIndex(i) * 4 + 192);
	}

	/** 
	 * Builds control view to manipulate these settings.
	 * 
	 * @param context Context to build with.
	 * @return Control view.
	 */
	@Override
	public ModuleBaseView createView(Context context) {
		return new CharacteristicView(context, this);
	}

	/** 
	 * Sets analog output curve point count. Forces all points to update to match low and high values.
	 * 
	 * @param value New point count.
	 */
	public void setPointCount(int value) {
		// The count is clamped to 2..30. The last point's values are copied to the new last index
		// while the old count still applies. The count is then written, and the old last index, if
		// it changed, gets back its shadow value. For example, going from 5 to 8: point 8 takes
		// point 5's values and point 5 returns to its shadow value.
		if (value < 2) {
			value = 2;
		} else if (value > 30) {
			value = 30;
		}
		int current_point_count = getPointCount();
		float low_value = getLowCurve(current_point_count);
		float high_value = getHighCurve(current_point_count);
		setLowCurve(low_value, value);
		setHighCurve(high_value, value);
		setByte(44, value - 1);
		if (current_point_count != value) {
			setLowCurve(getShadowLowCurve(current_point_count), current_point_count);
			setHighCurve(getShadowHighCurve(current_point_count), current_point_count);
		}
	}

	/** 
	 * Sets analog output curve point low value.
	 * 
	 * @param value New low value.
	 * @param i Point that value is set for (1 - 30).
	 */
	public void setLowCurve(float value, int i) {
		// Only i in 1..30 passes; other indexes are ignored rather than clamped. After the write,
		// points 2..count-1 are pulled between point 1 and the last point. With ends of 0 and 100,
		// a middle value of 120 becomes 100.
		if (i - 1 == clampIndex(i)) {
			setFloat(clampIndex(i) * 4 + 72, value);
			int point_count = getPointCount();
			float min_value = getLowCurve(1);
			float max_value = getLowCurve(point_count);
			for (int j = 2; j < point_count; j++) {
				float low_value = getLowCurve(j);
				if (low_value < min_value) {
					setFloat(clampIndex(j) * 4 + 72, min_value);
				} else if (low_value > max_value) {
					setFloat(clampIndex(j) * 4 + 72, max_value);
				}
			}
		}
	}

	/** 
	 * Sets analog output curve point high value.
	 * 
	 * @param i Point that value is set for (1 - 30).
	 * @param value New high value.
	 */
	public void setHighCurve(float value, int i) {
		if (i - 1 == clampIndex(i)) {
			// min_value and max_value come back doubled from getHighCurve, so every write halves
			// again when isHalfScale is true. With the bit set, a value of 20 is stored as 10.
			if (isHalfScale())
				setFloat(clampIndex(i) * 4 + 192, value * 0.5F);
			else
				setFloat(clampIndex(i) * 4 + 192, value);
			int point_count = getPointCount();
			float min_value = getHighCurve(1);
			float max_value = getHighCurve(point_count);
			for (int j = 2; j < point_count; j++) {
				float high_value = getHighCurve(j);
				if (high_value < min_value) {
					if (isHalfScale())
						setFloat(clampIndex(j) * 4 + 192, min_value * 0.5F);
					else
						setFloat(clampIndex(j) * 4 + 192, min_value);
				} else if (high_value > max_value) {
					if (isHalfScale())
						setFloat(clampIndex(j) * 4 + 192, max_value * 0.5F);
					else
						setFloat(clampIndex(j) * 4 + 192, max_value);
				}
			}
		}
	}
}
