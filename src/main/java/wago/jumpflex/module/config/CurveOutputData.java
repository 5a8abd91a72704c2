/*
 * Holds an analog output channel's settings as values in the shared DeviceData register map: a
 * half-scale bit, a curve with a first and a last point, and four floats for the limits, gain and
 * offset. Callers work in display units. The setters clamp each value and, when bit 0 of
 * sensorRegister is set, store half of it; the getters double it back. setMode writes a preset in
 * a fixed order: the scale bit, then the curve points, then the limits, then gain and offset.
 * getMode reads the preset back from the curve. While modified is false, the limit setters keep
 * gain and offset in step, and buildPacket recomputes modified before every packet.
 */
package wago.jumpflex.module.config;

import android.content.Context;
import wago.jumpflex.modbus.ModbusRequest;
import wago.jumpflex.module.analogoutput2.CharacteristicOutputView;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;

/** 
 * Base class for setting up analog output parameters.
 */
public class CurveOutputData extends CurveBase {

	/**
	 * getGain reads spanRegister, getSpan reads lowSlopeRegister, getSlope reads slopeRegister and
	 * getOffset reads offsetRegister. M819Data assigns the same addresses again.
	 */
	protected int sensorRegister = 47;
	/**
	 * Holds the lower limit: setLowerLimit writes it, isSlopeSet tests it, and setModified(false)
	 * copies it into the gain.
	 */
	protected int slopeRegister = 60;
	/**
	 * Holds the upper limit written by setUpperLimit; its value seeds the offset while modified is
	 * false.
	 */
	protected int lowSlopeRegister = 56;
	/**
	 * setGainValue writes the gain here and isGainSet tests it.
	 */
	protected int spanRegister = 68;
	/**
	 * setOffsetValue writes here and isOffsetSet tests it.
	 */
	protected int offsetRegister = 64;
	/**
	 * updating latches applyLimits, and mode keeps the last preset type. Only modes 4 and 9 are
	 * reported from mode directly.
	 */
	private boolean updating = false;
	private int mode = 0;
	/**
	 * While false, setLowerLimit and setUpperLimit copy each new limit into the gain or the
	 * offset.
	 */
	private boolean modified = false;

	/**
	 * Creates channel settings over the given register map.
	 * 
	 * @param deviceData Register map.
	 */
	protected CurveOutputData(DeviceData deviceData) {
		super(deviceData);
	}

	/** 
	 * Gets analog output offset parameter modified flag.
	 * 
	 * @return Whether offset parameter has been changed from server value.
	 */
	public boolean isOffsetSet() {
		return isFloatSynced(offsetRegister);
	}

	/** 
	 * Gets analog output configuration modified flag.
	 * 
	 * @return Whether configuration status has been changed from server value.
	 */
	public boolean isModified() {
		return modified;
	}

	/** 
	 * Gets analog output calibration setting.
	 * 
	 * @return Whether parameters have been set to calibrated values.
	 */
	public boolean isCalibrated() {
		// Only the offset and gain registers are checked; the limits and curve points are not.
		return isOffsetSet() && isGainSet();
	}

	/**
	 * Once all five values are synced, the latch is cleared. Otherwise gain and offset are written
	 * only on the first call, and later calls leave them alone until the configuration syncs.
	 */
	private void applyLimits(float gain, float offset) {
		if (isConfigured())
			updating = false;
		else if (!updating) {
			updating = true;
			setGainValue(gain);
			setOffsetValue(offset);
		}
	}

	private void setInvertFlag(boolean flag) {
		// Writing this bit changes isHalfScale, so every later clamp and scaling step in this
		// class follows it.
		setBit(sensorRegister, (byte) 0, flag);
	}

	/** 
	 * Updates the modified flag before building the data packet.
	 * 
	 * @param packet Data packet.
	 */
	@Override
	protected void buildPacket(ModbusRequest packet) {
		// Recomputed for every packet, using exact float comparison: true when gain differs from
		// slope or offset from span.
		modified = (getSlope() != getGain() || getSpan() != getOffset());
		// modified is updated before the superclass call, so it reflects the values as they stand
		// when this packet is built.
		super.buildPacket(packet);
	}

	/** 
	 * Sets configuration modified flag. When cleared, gain and offset are reset from slope and span.
	 * 
	 * @param flag Whether configuration is marked as modified.
	 */
	public void setModified(boolean flag) {
		// Clearing the flag copies slope into gain and span into offset.
		modified = flag;
		if (!flag) {
			// With the bit set, getSlope doubles the stored value and setGainValue halves it
			// again: a stored 5.0 reads as 10.0 and is stored back as 5.0.
			setGainValue(getSlope());
			setOffsetValue(getSpan());
		}
	}

	/** 
	 * Gets whether values are stored at half scale.
	 * 
	 * @return Whether the sensor bit is set.
	 */
	@Override
	public boolean isHalfScale() {
		// Bit 0 of sensorRegister, which setInvertFlag also writes. When set, every float here is
		// stored at half value and the 10.5 caps become 21.
		return getBit(sensorRegister, (byte) 0);
	}

	/**
	 * Starts reading and resets the selected mode.
	 */
	@Override
	public void startReading() {
		super.startReading();
		// Clearing mode lets getMode derive the type from the curve again instead of returning a
		// remembered 4 or 9.
		mode = 0;
	}
	
	/**
	 * Sets the last curve point's high value.
	 * 
	 * @param gain New high value.
	 */
	public void setUpperGain(float gain) {
		// The cap is in caller units. setHighCurve halves again when the bit is set, so 21 is
		// stored as 10.5.
		int pos = getPointCount();
		// With the bit clear, a request of 12.0 is capped to 10.5, and any negative request
		// becomes 0.
		if (isHalfScale()) {
			if (gain < 0.0F)
				gain = 0.0F;
			if (gain > 21.0F)
				gain = 21.0F;
			setHighCurve(gain, pos);
		} else {
			if (gain < 0.0F)
				gain = 0.0F;
			if (gain > 10.5F)
				gain = 10.5F;
			setHighCurve(gain, pos);
		}
	}

	/** 
	 * Sets input range slope (in units of control).
	 * 
	 * @param x New input range slope.
	 */
	public void setGainValue(float x) {
		if (isHalfScale()) {
			if (x < 0.0F)
				x = 0.0F;
			if (x > 21.0F)
				x = 21.0F;
			// Example: with the bit set, 20.0 is stored as 10.0 and getGain returns 20.0; 25.0 is
			// first capped to 21 and then stored as 10.5.
			setFloat(spanRegister, x * 0.5F);
		} else {
			if (x < 0.0F)
				x = 0.0F;
			if (x > 10.5F)
				x = 10.5F;
			setFloat(spanRegister, x);
		}
	}

	/**
	 * Applies the preset for types 0..9: types 0..4 clear the bit and types 5..9 set it. The flag
	 * goes first so later clamps use the right scale. Curve points go before limits, because
	 * setLowerLimit caps at point 1 and setUpperLimit floors at the last point. Any other type
	 * changes nothing, but it is still stored in mode.
	 */
	public void setMode(int type) {
		// Example: type 1 with the bit clear puts point 1 at 2.0 and the last point at 10.0.
		// setLowerLimit(1.9) then stays 1.9, being under 2.0, and setUpperLimit(10.25) stays
		// 10.25, being between 10.0 and 10.5.
		switch (type) {
		case 0:
			setInvertFlag(false);
			setLowerGain(0.0F);
			setUpperGain(10.0F);
			setLowerLimit(0.0F);
			setUpperLimit(10.25F);
			// Passes the same values as the limits, so on the first unsynced call the gain equals
			// the slope and the offset equals the span.
			applyLimits(0.0F, 10.25F);
			break;
		case 1:
			setInvertFlag(false);
			setLowerGain(2.0F);
			setUpperGain(10.0F);
			setLowerLimit(1.9F);
			setUpperLimit(10.25F);
			applyLimits(1.9F, 10.25F);
			break;
		case 2:
			setInvertFlag(false);
			setLowerGain(0.0F);
			setUpperGain(5.0F);
			setLowerLimit(0.0F);
			setUpperLimit(5.125F);
			applyLimits(0.0F, 5.125F);
			break;
		case 3:
			setInvertFlag(false);
			setLowerGain(1.0F);
			setUpperGain(5.0F);
			setLowerLimit(0.95F);
			setUpperLimit(5.125F);
			applyLimits(0.95F, 5.125F);
			break;
		case 4:
			setInvertFlag(false);
			// The custom type keeps its values when the current mode, stored or derived, is
			// already custom.
			if (getMode() != type) {
				setLowerGain(0.0F);
				setUpperGain(10.0F);
				setLowerLimit(0.0F);
				setUpperLimit(10.25F);
			}
			// This runs even when the custom values were kept, so gain and offset can be set to 0
			// and 10.25 instead of the kept limits.
			applyLimits(0.0F, 10.25F);
			break;
		case 5:
			setInvertFlag(true);
			setLowerGain(0.0F);
			setUpperGain(20.0F);
			setLowerLimit(0.0F);
			setUpperLimit(20.5F);
			applyLimits(0.0F, 20.5F);
			break;
		case 6:
			setInvertFlag(true);
			setLowerGain(4.0F);
			setUpperGain(20.0F);
			setLowerLimit(3.8F);
			setUpperLimit(20.5F);
			applyLimits(3.8F, 20.5F);
			break;
		case 7:
			setInvertFlag(true);
			setLowerGain(0.0F);
			setUpperGain(10.0F);
			setLowerLimit(0.0F);
			setUpperLimit(10.25F);
			applyLimits(0.0F, 10.25F);
			break;
		case 8:
			setInvertFlag(true);
			setLowerGain(2.0F);
			setUpperGain(10.0F);
			setLowerLimit(1.9F);
			setUpperLimit(10.25F);
			applyLimits(1.9F, 10.25F);
			break;
		case 9:
			setInvertFlag(true);
			if (getMode() != type) {
				setLowerGain(0.0F);
				setUpperGain(20.0F);
				setLowerLimit(0.0F);
				setUpperLimit(20.5F);
			}
			applyLimits(0.0F, 20.5F);
			break;
		}
		// Assigned after the switch, so the getMode checks in cases 4 and 9 still see the previous
		// mode.
		mode = type;
	}

	/** 
	 * Sets the first curve point's high value.
	 * 
	 * @param x New high value.
	 */
	public void setLowerGain(float x) {
		if (isHalfScale()) {
			if (x < 0.0F)
				x = 0.0F;
			if (x > 21.0F)
				x = 21.0F;
			setHighCurve(x, 1);
		} else {
			if (x < 0.0F)
				x = 0.0F;
			if (x > 10.5F)
				x = 10.5F;
			setHighCurve(x, 1);
		}
	}

	/** 
	 * Gets analog output configuration type id.
	 * 
	 * @return Related value.
	 */
	public int getMode() {
		// Modes 4 and 9 are returned as stored. Otherwise the mode is derived from the exact first
		// and last high values: with the bit clear, 2.0 and 10.0 give 1. Unmatched pairs give 4 or
		// 9.
		int type = 0;
		// A stored 0 from startReading, or any preset other than 4 and 9, goes through the derived
		// branch. Mode 1 is reported as 4 once point 1 is moved to 2.5.
		switch (mode) {
		case 4:
		case 9:
			type = mode;
			break;
		default:
			if (!isHalfScale()) {
				// The non-short-circuit & evaluates both getters every time; the result equals
				// that of &&.
				if (getLowerValue() == 0.0F & getUpperValue() == 10.0F) {
					type = 0;
				} else if (getLowerValue() == 2.0F & getUpperValue() == 10.0F) {
					type = 1;
				} else if (getLowerValue() == 0.0F & getUpperValue() == 5.0F) {
					type = 2;
				} else if (getLowerValue() == 1.0F & getUpperValue() == 5.0F) {
					type = 3;
				} else {
					type = 4;
				}
			} else {
				// Example: with the bit set, a first point of 4.0 and a last point of 20.0 give 6.
				if (getLowerValue() == 0.0F & getUpperValue() == 20.0F) {
					type = 5;
				} else if (getLowerValue() == 4.0F & getUpperValue() == 20.0F) {
					type = 6;
				} else if (getLowerValue() == 0.0F & getUpperValue() == 10.0F) {
					type = 7;
				} else if (getLowerValue() == 2.0F & getUpperValue() == 10.0F) {
					type = 8;
				} else {
					type = 9;
				}
			}
		}
		return type;
	}

	/** 
	 * Gets analog output offset parameter.
	 * 
	 * @return Analog output offset value.
	 */
	public float getOffset() {
		if (isHalfScale())
			return getFloat(offsetRegister) / 0.5F;
		return getFloat(offsetRegister);
	}

	/** 
	 * Gets analog output sensor configuration modified flag.
	 * 
	 * @return Whether sensor parameter has been changed from server value.
	 */
	public boolean isSensorValid() {
		// Only bit 0 of sensorRegister, the half-scale bit, is compared.
		return isSynced(sensorRegister, (byte) 0);
	}

	/** 
	 * Builds control view to manipulate these settings.
	 * 
	 * @param context Context to build with.
	 * @return Control view.
	 */
	@Override
	public ModuleBaseView createView(Context context) {
		return new CharacteristicOutputView(context, this);
	}

	public boolean isLowerPointSet() {
		// Point 1 is the first curve point, the one setLowerGain writes.
		return isHighPointSet(1);
	}

	public void setUpperLimit(float x) {
		// The limit is never below the last point's high value nor above 10.5 (21 with the bit
		// set). With the bit clear and a last point of 10.0, a request of 9.0 gives 10.0. While
		// not modified, the offset follows the new span.
		if (x < getUpperValue())
			x = getUpperValue();
		if (isHalfScale()) {
			if (x > 21.0F)
				x = 21.0F;
			setFloat(lowSlopeRegister, x * 0.5F);
		} else {
			if (x > 10.5F)
				x = 10.5F;
			setFloat(lowSlopeRegister, x);
		}
		// The offset receives the span after clamping. With the bit clear, a request of 12.0 gives
		// a span of 10.5 and, while not modified, an offset of 10.5.
		if (!isModified())
			setOffsetValue(getSpan());
	}

	/** 
	 * Sets offset parameter.
	 * 
	 * @param x New offset value.
	 */
	public void setOffsetValue(float x) {
		// These are the same clamps as setGainValue, applied in caller units before halving.
		if (isHalfScale()) {
			if (x < 0.0F)
				x = 0.0F;
			if (x > 21.0F)
				x = 21.0F;
			setFloat(offsetRegister, x * 0.5F);
		} else {
			if (x < 0.0F)
				x = 0.0F;
			if (x > 10.5F)
				x = 10.5F;
			setFloat(offsetRegister, x);
		}
	}

	/**
	 * applyLimits uses this to release its latch.
	 */
	public boolean isConfigured() {
		// True only when all five values match their server values.
		return isSensorValid() && isLowerPointSet() && isUpperPointSet() && isSlopeSet() && isSpanSet();
	}

	public float getLowerValue() {
		return getHighCurve(1);
	}

	public boolean isUpperPointSet() {
		// Tests the last point, index getPointCount, which is the same index setUpperGain writes.
		return isHighPointSet(getPointCount());
	}

	public float getUpperValue() {
		return getHighCurve(getPointCount());
	}

	/** 
	 * Gets analog output range start parameter modified flag.
	 * 
	 * @return Whether range start parameter has been changed from server value.
	 */
	public boolean isSlopeSet() {
		// Tests slopeRegister, the register setLowerLimit writes.
		return isFloatSynced(slopeRegister);
	}

	/** 
	 * Gets input range slope parameter (in units of process value).
	 * 
	 * @return Input range slope.
	 */
	public float getSlope() {
		if (isHalfScale())
			return getFloat(slopeRegister) / 0.5F;
		return getFloat(slopeRegister);
	}

	/** 
	 * Gets analog output range end parameter modified flag.
	 * 
	 * @return Whether range end parameter has been changed from server value.
	 */
	public boolean isSpanSet() {
		// Tests lowSlopeRegister, the register setUpperLimit writes, and not spanRegister.
		return isFloatSynced(lowSlopeRegister);
	}

	/** 
	 * Gets input range span parameter (in units of process value).
	 * 
	 * @return Input range span.
	 */
	public float getSpan() {
		if (isHalfScale())
			return getFloat(lowSlopeRegister) / 0.5F;
		return getFloat(lowSlopeRegister);
	}

	/** 
	 * Gets analog output gain parameter modified flag.
	 * 
	 * @return Whether gain parameter has been changed from server value.
	 */
	public boolean isGainSet() {
		// Tests spanRegister, where setGainValue stores the gain.
		return isFloatSynced(spanRegister);
	}

	/** 
	 * Gets input range slope parameter (in units of control).
	 * 
	 * @return Input range slope.
	 */
	public float getGain() {
		if (isHalfScale())
			return getFloat(spanRegister) / 0.5F;
		return getFloat(spanRegister);
	}

	/**
	 * Unlike the upper limit, the cap is point 1's high value rather than 10.5 or 21: with point 1
	 * at 2.0, a request of 3.0 becomes 2.0.
	 */
	public void setLowerLimit(float x) {
		// The limit is clamped to 0..point 1's high value. While not modified, the gain follows
		// the new slope.
		if (isHalfScale()) {
			if (x < 0.0F)
				x = 0.0F;
			if (x > getLowerValue())
				x = getLowerValue();
			setFloat(slopeRegister, x * 0.5F);
		} else {
			if (x < 0.0F)
				x = 0.0F;
			if (x > getLowerValue())
				x = getLowerValue();
			setFloat(slopeRegister, x);
		}
		// Runs after the write, so the gain takes the clamped slope. With the bit set, a request
		// of 3.8 is stored as 1.9, read back as 3.8 and stored as gain 1.9.
		if (!isModified())
			setGainValue(getSlope());
	}

}
