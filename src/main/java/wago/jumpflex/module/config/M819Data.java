/*
 * Keeps an analog output module's settings in a register map. The measured value and the target
 * value are stored as the low values of the first and last curve points. A scale byte and a
 * password limit built from two shadow words complete the settings. The constructor fixes the
 * addresses, queues the read and write blocks, then starts reading, so every getter and setter
 * works on the addresses set there. The two clamp helpers call each other's public setters, so
 * changing one value can pull the other to 0 or 100.
 */
package wago.jumpflex.module.config;

import android.content.Context;
import wago.jumpflex.module.analogoutput2.M819View;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;

/** 
 * Base class for setting up analog output parameters.
 */
public class M819Data extends CurveOutputData {

	/**
	 * Both addresses start at -1 and keep that value only until the constructor's initRegisters
	 * runs; setScale, getScale, isScaleEnabled and getPasswordLimit all use the assigned values.
	 */
	protected int rangeRegister = -1;
	protected int scaleRegister = -1;

	/**
	 * These are the same addresses as the CurveOutputData defaults, plus scale at 46 and range
	 * at 52. The range block at 52 is read but never written. startReading here also resets the
	 * mode to 0 through CurveOutputData.
	 */
	private void initRegisters() {
		sensorRegister = 47;
		slopeRegister = 60;
		lowSlopeRegister = 56;
		spanRegister = 68;
		offsetRegister = 64;
		scaleRegister = 46;
		rangeRegister = 52;
		/* Add needed status requests */
		addReadRequest(10, 16);
		addReadRequest(44, 2);
		addReadRequest(56, 8);
		addReadRequest(72, 30);
		addReadRequest(132, 30);
		addReadRequest(192, 30);
		addReadRequest(252, 30);
		// This block starts at rangeRegister and covers the word two further on as well, which is
		// where getPasswordLimit takes its two shadow words from.
		addReadRequest(52, 2);
		/* Add needed configuration requests */
		addWriteRequest(10, 16);
		addWriteRequest(44, 2);
		addWriteRequest(56, 8);
		addWriteRequest(72, 30);
		addWriteRequest(132, 30);
		addWriteRequest(192, 30);
		addWriteRequest(252, 30);
		// Every read and write block is queued before reading starts.
		super.startReading();
	}
	
	/** 
	 * Creates config parameters for available measuring modes.
	 * 
	 * @param deviceData Register map.
	 */
	public M819Data(DeviceData deviceData) {
		// The parent constructor runs first; the addresses and requests of this class are added
		// only afterwards.
		super(deviceData);
		initRegisters();
	}

	/** 
	 * Gets measured value modified flag.
	 * 
	 * @return Whether first point's low value has been changed from server value.
	 */
	public boolean isRangeSet() {
		return isLowPointSet(1);
	}

	/**
	 * The target is limited to -100..1000 and stored as the last point's low value. If target and
	 * measured end up on opposite sides of 0..100, the measured value is forced to 100 or 0.
	 * clampMeasured with 100 or 0 meets neither of its own conditions, so there is at most one
	 * nested call.
	 */
	private void clampTarget(float target) {
		// Example: a target of -150 is stored as -100, and because -100 is below 0 a measured
		// value of 120 is then set to 100 through setMeasuredValue. Both sides of each
		// non-short-circuit & below are evaluated, so the measured value is read on every call.
		if (target < -100.0F)
			target = -100.0F;
		if (target > 1000.0F)
			target = 1000.0F;
		/* Set point values */
		setLowCurve(target, getPointCount());
		/* Clamp values into new range, if needed */
		if (target < 0.0F & getMeasuredValue() > 100.0F) {
			setMeasuredValue(100.0F);
		}
		if (target > 100.0F & getMeasuredValue() < 0.0F) {
			setMeasuredValue(0.0F);
		}
	}

	/**
	 * Same rule for the measured value (point 1's low value), which forces the target to 100 or 0
	 * instead.
	 */
	private void clampMeasured(float offset) {
		if (offset < -100.0F)
			offset = -100.0F;
		if (offset > 1000.0F)
			offset = 1000.0F;
		/* Set point values */
		setLowCurve(offset, 1);
		/* Clamp values into new range, if needed */
		if (offset < 0.0F & getTargetValue() > 100.0F) {
			// Example: a measured value of 1500 is stored as 1000, and with a target of -20 the
			// target is then raised to 0.
			setTargetTemperature(100.0F);
		}
		if (offset > 100.0F & getTargetValue() < 0.0F) {
			setTargetTemperature(0.0F);
		}
	}

	/** 
	 * Sets measured value.
	 * 
	 * @param offset Measured temperature .
	 */
	public void setMeasuredValue(float offset) {
		clampMeasured(offset);
	}

	/** 
	 * Gets measured value.
	 * 
	 * @return Measured temperature.
	 */
	public float getMeasuredValue() {
		// Point 1 is read here while getTargetValue reads the point at getPointCount, so with a
		// single point both read the same stored value.
		return getLowCurve(1);
	}

	/** 
	 * Gets target value modified flag.
	 * 
	 * @return Whether target points has been changed from server value.
	 */
	public boolean isTargetSet() {
		return isLowPointSet(getPointCount());
	}

	/** 
	 * Gets target value.
	 * 
	 * @return Low value of the last point.
	 */
	public float getTargetValue() {
		return getLowCurve(getPointCount());
	}

	/** 
	 * Sets target value.
	 * 
	 * @param offset New last point value.
	 */
	public void setTargetTemperature(float offset) {
		clampTarget(offset);
	}

	/** 
	 * Sets temperature measurement scale.
	 * 
	 * @param value New scale (1 - 50).
	 */
	public void setScale(int value) {
		// Example: 0 is stored as 1 and 75 as 50, and the result is written as a single byte at
		// scaleRegister.
		if (value < 1) {
			value = 1;
		} else if (value > 50) {
			value = 50;
		}
		setByte(scaleRegister, value);
	}

	/** 
	 * Gets temperature measurement scale.
	 * 
	 * @return Related value.
	 */
	public int getScale() {
		return getByte(scaleRegister);
	}

	/** 
	 * Gets temperature measurement scale modified flag.
	 * 
	 * @return Whether parameter has been changed from server value.
	 */
	public boolean isScaleEnabled() {
		return isByteSynced(scaleRegister);
	}

	/** 
	 * Gets temperature measurement scale in degrees.
	 * 
	 * @return Related value.
	 */
	public int getScaledRange() {
		// The scale of 1..50 gives 50..2500.
		return getScale() * 50;
	}

	/** 
	 * Gets range (ambient temperature) password limit.
	 * 
	 * @return Password limit.
	 */
	@Override
	public long getPasswordLimit() {
		// The 4-bit upper part comes from rangeRegister and the low 16 bits from rangeRegister +
		// 2, the reverse of ThermocoupleModule. For example, 0x000A and 0x0010 give 0xA0010.
		return ((long) (getShadowWord(rangeRegister) & 15) << 16) + (getShadowWord(rangeRegister + 2) & 0xffff);
	}

	/** 
	 * Builds control view to manipulate these settings.
	 * 
	 * @param context Context to build with.
	 * @return Control view.
	 */
	@Override
	public ModuleBaseView createView(Context context) {
		// Each call builds a new M819View and passes this data object to it.
		return new M819View(context, this);
	}

}
