/*
 * Adds two float values and a two-bit flag register to the scaled input data. The floats are read
 * and written through this class's own pass-through conversion, not the parent's half-scale
 * handling. Both createView and createInputView return an AnalogDigitalOutputView.
 */
package wago.jumpflex.module.config;

import android.content.Context;

import wago.jumpflex.module.analogoutput2.AnalogDigitalOutputView;
import wago.jumpflex.module.analogoutput2.ReplacementValueOutputView;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;

public class AltScaledInputData extends ScaledInputData {
    /**
     * Register offsets for the two floats and the flag register, used with getFloat, setFloat,
     * getBit and setBit like the parent's offsets.
     */
    protected int altA = 110;
    protected int altB = 114;
    protected int altFlagBit = 118;

    protected AltScaledInputData(DeviceData dataSource) {
        super(dataSource);
    }

    /**
     * setAltFlag writes bit 1 inverted, so this returns the last value passed there:
     * setAltFlag(true) clears the bit and this then returns true.
     */
    public boolean isAltFlagClear() {
        return !getBit(altFlagBit, (byte) 1);
    }

    public boolean hasAltA() {
        return isFloatSynced(altA);
    }

    public float getAltA() {
        return scaleValue(getFloat(altA));
    }

    public boolean hasAltB() {
        return isFloatSynced(altB);
    }

    public float getAltB() {
        return scaleValue(getFloat(altB));
    }

    // Values are read without conversion here.
    protected float scaleValue(float value) {
            return value;
    }

    // Values are written without conversion here.
    protected float clampToScale(float value) {
            return value;
    }

    // Values are written without limits here.
    protected float toRegisters(float value) {
        return value;
    }

    public AnalogDigitalOutputView createDetailView(Context context) {
        return new AnalogDigitalOutputView(context, this);
    }

    /**
     * Returns the detail view, which the declared return type requires to be a
     * ReplacementValueOutputView.
     */
    @Override
    public ReplacementValueOutputView createInputView(Context context) {
        return createDetailView(context);
    }


    public void setAltFlag(boolean value) {
        setBit(altFlagBit, (byte) 1, !value);
    }

    @Override
    public ModuleBaseView createView(Context context) {
        return createDetailView(context);
    }

    /**
     * Out-of-range positions are pinned first, so -3 acts as 0 and 5 as 1. Position 1 sets bit 0,
     * which getAltFlagValue then reads as 1.
     */
    public void setAltMode(int position) {
        if (position < 0) {
            position = 0;
        } else if (position > 1) {
            position = 1;
        }
        switch (position) {
            case 0:
                setBit(altFlagBit, (byte) 0, false);
                break;
            case 1:
                setBit(altFlagBit, (byte) 0, true);
                break;
        }
    }

    /**
     * Runs the value through this class's clampToScale and toRegisters, which return it unchanged,
     * so setAltA(20f) stores 20. The parent's private methods of the same names are not called
     * here.
     */
    public void setAltA(float value) {
        value = clampToScale(value);
        setFloat(altA, toRegisters(value));
    }

    public void setAltB(float value) {
        value = clampToScale(value);
        setFloat(altB, toRegisters(value));
    }

    public boolean isAltFlagSet() {
        return isSynced(altFlagBit, (byte) 0);
    }

    public int getAltFlagValue() {
        return getBit(altFlagBit, (byte) 0) ? 1 : 0;
    }

    public boolean isAltFlagLatched() {
        return isSynced(altFlagBit, (byte) 1);
    }
}
