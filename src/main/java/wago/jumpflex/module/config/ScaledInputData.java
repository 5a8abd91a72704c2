/*
 * Keeps an analog module's scaling settings as floats at fixed register offsets: a start value,
 * lower, upper and mid bounds, and two auxiliary bounds. Bit 0 of a range flag picks full or half
 * scale. In half scale every getter doubles the stored float and every setter halves it before
 * writing, so callers work in displayed units. setPreset writes one of ten presets, and getPreset
 * recognizes them again from the start value and lower bound. The endSynced flag decides whether
 * writes to the upper and mid bounds are copied into the auxiliary bounds; it is recomputed after
 * a successful validate and before each packet is built.
 */
package wago.jumpflex.module.config;

import android.content.Context;

import wago.jumpflex.module.analogoutput2.ReplacementValueOutputView;
import wago.jumpflex.module.common.context.DataReadException;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.context.ModuleData;
import wago.jumpflex.module.common.view.ModuleBaseView;
import wago.jumpflex.modbus.ModbusRequest;

public class ScaledInputData extends ModuleData {
    /**
     * Bit 0 of this register selects the scale. setHalfScale writes it inverted, and presets 5 to 9
     * are the half-scale ones.
     */
    protected int rangeFlagBit = 122;
    /**
     * Register offsets of the six floats, passed to getFloat, setFloat and isFloatSynced.
     */
    protected int startValue = 80;
    protected int lowerBound = 84;
    protected int upperBound = 90;
    protected int midBound = 94;
    protected int auxBound1 = 98;
    protected int auxBound2 = 102;
    /**
     * Range that toRegisters applies to the start value and lower bound once limitsEnabled is
     * true. Each fixed preset replaces it, and presets 4 and 9 copy minScale and maxScale into it.
     */
    private float minLimit = -11f;
    private float maxLimit = 11f;
    /**
     * Range, in stored register units, that clampToScale pins the upper, mid and auxiliary bounds
     * to.
     */
    protected float minScale = 0;
    protected float maxScale = 11;
    /**
     * Stays false until setPreset first changes the preset, so before that the start value and
     * lower bound are written without limits.
     */
    private boolean limitsEnabled = false;
    /**
     * Makes getPreset report 4 or 9 without comparing values. getPreset sets it when no fixed
     * preset matches; setPreset, validate and buildPacket clear it.
     */
    private boolean customPreset = false;
    /**
     * When false, setUpperBound and setMidBound also copy their value into the first and second
     * auxiliary bound.
     */
    private boolean endSynced = false;

    protected ScaledInputData(DeviceData dataSource) {
        super(dataSource);
    }

    /**
     * Works on the already halved value. In preset 6 (limits 2 to 10), setStartValue(3f) stores
     * 1.5, clamps it to 2, and getStartValue reads that back as 4.
     */
    private float toRegisters(float value) {
        if (limitsEnabled) {
            if (value < minLimit)
                value = minLimit;
            else if (value > maxLimit)
                value = maxLimit;
        }
        return value;
    }

    /**
     * Half scale clears the bit, and isHalfScale reads a cleared bit as half scale.
     */
    private void setHalfScale(boolean halfScale) {
        setBit(rangeFlagBit, (byte) 0, !halfScale);
    }

    /**
     * Also applied after halving, so in half scale the largest displayed value that survives is
     * 22, stored as 11.
     */
    private float clampToScale(float value) {
        if (value < minScale) {
            value = minScale;
        }
        if (value > maxScale) {
            value = maxScale;
        }
        return value;
    }

    /**
     * Dividing by 0.5 doubles the register, so a stored 10 reads as 20 in half scale.
     */
    public float getLowerBound()
    {
        if(isHalfScale())
        {
            return getFloat(lowerBound)/0.5f;
        }
        else
        {
            return getFloat(lowerBound);
        }
    }

    public boolean hasUpperBound() {
        return isFloatSynced(upperBound);
    }
    public float getUpperBound()
    {
        if(isHalfScale())
        {
            return getFloat(upperBound)/0.5f;
        }
        else
        {
            return getFloat(upperBound);
        }
    }

    public boolean hasMidBound() {
        return isFloatSynced(midBound);
    }
    public float getMidBound()
    {
        if(isHalfScale())
        {
            return getFloat(midBound)/0.5f;
        }
        else
        {
            return getFloat(midBound);
        }
    }

    public boolean hasAuxBound1() {
        return isFloatSynced(auxBound1);
    }
    public float getAuxBound1()
    {
        if(isHalfScale())
        {
            return getFloat(auxBound1)/0.5f;
        }
        else
        {
            return getFloat(auxBound1);
        }

    }

    public boolean hasAuxBound2() {
        return isFloatSynced(auxBound2);
    }
    public float getAuxBound2()
    {
        if(isHalfScale())
        {
            return getFloat(auxBound2)/0.5f;
        }
        else
        {
            return getFloat(auxBound2);
        }
    }
    public boolean isEndSynced() { return endSynced; }

    public boolean hasBothAuxBounds() {
        return hasAuxBound2() && hasAuxBound1();
    }
    @Override
    public DataReadException.ErrorCode validate(byte[] receivedPacket) {
        DataReadException.ErrorCode result = super.validate(receivedPacket);
        if (result == DataReadException.ErrorCode.NO_ERROR)
        {
            customPreset = false;
            endSynced = (getUpperBound() != getAuxBound1()) || (getMidBound() != getAuxBound2());
        }
        return result;
    }

    /**
     * Refreshes the same two flags from the values about to be sent, before the parent builds the
     * request.
     */
    @Override
    protected void buildPacket(ModbusRequest packetBuilder) {
        customPreset = false;
        endSynced = (getUpperBound() != getAuxBound1()) || (getMidBound() != getAuxBound2());
        super.buildPacket(packetBuilder);
    }

    /**
     * Turning syncing off copies the current upper and mid bounds into the auxiliary bounds at
     * once, matching what later bound writes keep doing.
     */
    public void setEndSynced(boolean endSynced)
    {
        this.endSynced = endSynced;
        if(!this.endSynced)
        {
            setAuxBound1(getUpperBound());
            setAuxBound2(getMidBound());
        }
    }
    public ReplacementValueOutputView createInputView(Context context) {return new ReplacementValueOutputView(context, this);}

    @Override
    public ModuleBaseView createView(Context context) {
        return createInputView(context);
    }

    /**
     * In half scale, dividing by 1 and then by 2 halves the value (4 becomes 2) before toRegisters
     * applies the limits.
     */
    public void setStartValue(float value) {
        if(isHalfScale())
        {
            setFloat(startValue, (toRegisters(value/1/2)));
        }
        else
        {
            setFloat(startValue, (toRegisters(value)));
        }
    }

    /**
     * Does nothing when the requested preset equals the current one. Presets 0 to 4 are full scale
     * and 5 to 9 half scale. In each case setHalfScale runs first and the limits are set before any
     * value, because every setter halves depending on the flag and toRegisters reads the limits.
     */
    public void setPreset(int preset) {
        // getPreset runs first and may itself set customPreset; the reset just below clears it
        // again before the new preset is written.
        if (preset != getPreset()) {
            customPreset = false;
            limitsEnabled = true;
            switch (preset) {
                case 0:
                    setHalfScale(false);
                    minLimit = 0f;
                    maxLimit = 10f;
                    setStartValue(0f);
                    setLowerBound(10f);
                    setUpperBound(0f);
                    setMidBound(10.25f);
                    // Auxiliary bounds are written here only when isDefaultPreset is false.
                    // Otherwise they keep their values unless setUpperBound or setMidBound copied
                    // into them because endSynced is false.
                    if (!isDefaultPreset()) {
                        setAuxBound1(0f);
                        setAuxBound2(10.25f);
                    }
                    break;
                case 1:
                    setHalfScale(false);
                    minLimit = 2f;
                    maxLimit = 10f;
                    setStartValue(2f);
                    setLowerBound(10f);
                    setUpperBound(1.9f);
                    setMidBound(10.25f);
                    if (!isDefaultPreset()) {
                        setAuxBound1(1.9f);
                        setAuxBound2(10.25f);
                    }
                    break;
                case 2:
                    setHalfScale(false);
                    minLimit = 0f;
                    maxLimit = 5f;
                    setStartValue(0f);
                    setLowerBound(5f);
                    setUpperBound(0f);
                    setMidBound(5.125f);
                    if (!isDefaultPreset()) {
                        setAuxBound1(0f);
                        setAuxBound2(5.125f);
                    }
                    break;
                case 3:
                    setHalfScale(false);
                    minLimit = 1f;
                    maxLimit = 5f;
                    setStartValue(1f);
                    setLowerBound(5f);
                    setUpperBound(0.95f);
                    setMidBound(5.125f);
                    if (!isDefaultPreset()) {
                        setAuxBound1(0.95f);
                        setAuxBound2(5.125f);
                    }
                    break;
                case 4:
                    // Custom full scale: after the flag is switched, each value is read and
                    // written back in the same scale. The stored floats therefore keep their
                    // values, except that toRegisters pins the start value and lower bound to
                    // 0..11 and clampToScale pins the other bounds to the same range.
                    customPreset = true;
                    setHalfScale(false);
                    minLimit = minScale;
                    maxLimit = maxScale;
                    setStartValue(getStartValue());
                    setLowerBound(getLowerBound());
                    setUpperBound(getUpperBound());
                    setMidBound(getMidBound());
                    setAuxBound1(getAuxBound1());
                    setAuxBound2(getAuxBound2());
                    break;
                case 5:
                    // The flag is cleared first so the setters halve. Start 0 and lower bound 20
                    // are stored as 0 and 10, and 10 sits exactly at maxLimit.
                    setHalfScale(true);
                    minLimit = 0f;
                    maxLimit = 10f;
                    setStartValue(0f);
                    setLowerBound(20f);
                    setUpperBound(0f);
                    setMidBound(20.5f);
                    if (!isDefaultPreset()) {
                        setAuxBound1(0f);
                        setAuxBound2(20.5f);
                    }
                    break;
                case 6:
                    setHalfScale(true);
                    minLimit = 2f;
                    maxLimit = 10f;
                    // Stored as 2, right at minLimit. getPreset reads it back as 4 and, with a
                    // lower bound of 20, reports 6.
                    setStartValue(4f);
                    setLowerBound(20f);
                    setUpperBound(3.8f);
                    setMidBound(20.5f);
                    if (!isDefaultPreset()) {
                        setAuxBound1(3.8f);
                        setAuxBound2(20.5f);
                    }
                    break;
                case 7:
                    setHalfScale(true);
                    minLimit = 0f;
                    maxLimit = 5f;
                    setStartValue(0f);
                    setLowerBound(10f);
                    setUpperBound(0f);
                    setMidBound(10.25f);
                    if (!isDefaultPreset()) {
                        setAuxBound1(0f);
                        setAuxBound2(10.25f);
                    }
                    break;
                case 8:
                    setHalfScale(true);
                    minLimit = 1f;
                    maxLimit = 5f;
                    setStartValue(2f);
                    setLowerBound(10f);
                    setUpperBound(1.9f);
                    setMidBound(10.25f);
                    if (!isDefaultPreset()) {
                        setAuxBound1(1.9f);
                        setAuxBound2(10.25f);
                    }
                    break;
                case 9:
                    // Same rewrite as preset 4, but the getters double and the setters halve, so
                    // the stored floats again keep their values apart from clamping to 0..11.
                    customPreset = true;
                    setHalfScale(true);
                    minLimit = minScale;
                    maxLimit = maxScale;
                    setStartValue(getStartValue());
                    setLowerBound(getLowerBound());
                    setUpperBound(getUpperBound());
                    setMidBound(getMidBound());
                    setAuxBound1(getAuxBound1());
                    setAuxBound2(getAuxBound2());
                    break;
            }
        }
    }

    public void setLowerBound(float value) {
        if(isHalfScale())
        {
            setFloat(lowerBound, (toRegisters(value/1/2)));
        }
        else
        {
            setFloat(lowerBound, (toRegisters(value)));
        }
    }

    public void setUpperBound(float value) {
        if(isHalfScale())
        {
            // Bounds use clampToScale instead of toRegisters, so preset limits do not apply to
            // them; a displayed 20.5 in half scale is stored as 10.25.
            setFloat(upperBound, (clampToScale(value/1/2)));
        }
        else
        {
            setFloat(upperBound, (clampToScale(value)));
        }
        // getUpperBound returns the displayed value and setAuxBound1 halves it again, so the first
        // auxiliary register ends up equal to the upper bound register.
        if (!isEndSynced()) {
            setAuxBound1(getUpperBound());
        }
    }

    public void setMidBound(float value) {
        if(isHalfScale())
        {
            setFloat(midBound, (clampToScale(value/1/2)));
        }
        else
        {
            setFloat(midBound, (clampToScale(value)));
        }
        if (!isEndSynced()) {
            setAuxBound2(getMidBound());
        }
    }

    public void setAuxBound1(float value) {
        if(isHalfScale())
        {
            setFloat(auxBound1, (clampToScale(value/1/2)));
        }
        else
        {
            setFloat(auxBound1, (clampToScale(value)));
        }
    }

    public void setAuxBound2(float value) {
        if(isHalfScale())
        {
            setFloat(auxBound2, (clampToScale(value/1/2)));
        }
        else
        {
            setFloat(auxBound2, (clampToScale(value)));
        }
    }

    public float getMinScale() {
        return minScale;
    }

    /**
     * True only when isSynced holds for the range flag bit and isFloatSynced holds for the start
     * value, lower, upper and mid bound registers.
     */
    public boolean isDefaultPreset() {
        return isRangeFlagSet() &&
                hasStartValue() &&
                hasLowerBound() &&
                hasUpperBound() &&
                hasMidBound();
    }

    /**
     * The non-short-circuit & evaluates both comparisons, and each must match exactly as floats.
     * For example, full scale with start 2 and lower bound 10 gives preset 1.
     */
    public int getPreset() {
        if(!isHalfScale())
        {
            if (customPreset) {
                return 4;
            }
            if (getStartValue() == 0f & getLowerBound() == 10f) {
                return 0;
            }
            if (getStartValue() == 2f & getLowerBound() == 10f) {
                return 1;
            }
            if (getStartValue() == 0f & getLowerBound() == 5f) {
                return 2;
            }
            if (getStartValue() == 1f & getLowerBound() == 5f) {
                return 3;
            }
            // When nothing matches, the data is marked custom, so later calls return 4 directly
            // until validate, buildPacket or setPreset clears the flag.
            customPreset = true;
            return 4;
        }
        else
        {
            if (customPreset) {
                return 9;
            }
            if (getStartValue() == 0f & getLowerBound() == 20f) {
                return 5;
            }
            if (getStartValue() == 4f & getLowerBound() == 20f) {
                return 6;
            }
            // Half-scale values are compared in displayed units, so preset 7 matches stored
            // registers of 0 and 5.
            if (getStartValue() == 0f & getLowerBound() == 10f) {
                return 7;
            }
            if (getStartValue() == 2f & getLowerBound() == 10f) {
                return 8;
            }
            customPreset = true;
            return 9;
        }
    }

    public boolean isRangeFlagSet() {
        return isSynced(rangeFlagBit, (byte) 0);
    }

    // In half scale the registers hold half of the displayed value.
    public boolean isHalfScale() {
        return !getBit(rangeFlagBit, (byte) 0);
    }
    public boolean hasStartValue() {
        return isFloatSynced(startValue);
    }
    /**
     * Same doubling as the bound getters. setPreset and getPreset rely on it to see presets 5 to 9
     * in displayed units.
     */
    public float getStartValue() {
        if(isHalfScale())
        {
            return getFloat(startValue)/0.5f;
        }
        else
        {
            return getFloat(startValue);
        }
    }
    public boolean hasLowerBound() {
        return isFloatSynced(lowerBound);
    }



}
