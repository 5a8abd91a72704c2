/*
 * Holds a module's settings as offsets into the register storage inherited from
 * FlexAdvancedSettings, and builds its views from VoltageInputView. Construction maps fixed
 * offsets onto the inherited field names, registers matching read and write blocks and then starts
 * reading. The mode bit at modeReg sets a cap of 300 or 30, which setValue and setEndValue enforce
 * and setMode applies to value, maximum and both scale values. setValue also records the bounds
 * that toRegisters and clampToBounds use, so those two reflect the last setValue call rather than
 * the current mode.
 */
package wago.jumpflex.module.config;

import android.content.Context;

import wago.jumpflex.module.data.FlexAdvancedSettings;
import wago.jumpflex.module.common.view.ModuleBaseView;
import wago.jumpflex.module.analogoutput.DigitalOutputModuleView;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.analogoutput.AnalogOutputView;
import wago.jumpflex.module.analogoutput2.VoltageInputView;

/**
 * Settings whose value and maximum are limited to 0..300 in mode 0 and to 0..30 in mode 1. Its
 * view comes from VoltageInputView.
 */
public class M560Data extends FlexAdvancedSettings
{
    /**
     * These are the bounds for toRegisters and clampToBounds. Only setValue changes them, so
     * before the first setValue they stay at 0..30 even in mode 0.
     */
    private float minValue = 0.0F;
    private float maxValue = 30.0F;
    /**
     * Offsets such as speedReg, offsetReg, limitReg, gainReg, statusReg, maxValueReg, enableReg
     * and sensorIndexReg appear in no request. Altering a block's start or count can leave them
     * outside every block.
     */
    protected int angleReg = 62;
    protected int speedReg = 66;
    protected int torqueReg = 72;
    protected int offsetReg = 76;
    protected int limitReg = 80;
    protected int gainReg = 84;
    protected int statusReg = 88;
    protected int valueReg = 106;
    protected int maxValueReg = 110;
    protected int countReg = 134;
    protected int enableReg = 135;
    protected int sensorReg = 142;
    protected int sensorIndexReg = 146;
    protected int hysteresisReg = 152;
    protected int dampingReg = 154;
    protected int capacityReg = 156;
    protected int delayReg = 160;
    protected int durationReg = 162;
    protected int intervalReg = 168;
    protected int phaseReg = 170;
    protected int pulseReg = 174;
    protected int pulseWidthReg = 176;
    protected int cycleReg = 180;
    /**
     * getMode reads only bit 0 here. The bytes at 203 and 204 serve as presetMode and as
     * modeRegister for the mode flag bit.
     */
    protected int modeReg = 202;
    protected int typeReg = 203;
    protected int flagsReg = 204;
    protected int checksumReg = 206;

    public M560Data(DeviceData deviceData)
    {
        super(deviceData);
        // Subclass field initializers such as flagsReg = 204 only take effect after
        // super(deviceData), so the mapping has to happen here.
        initRegisters();
    }

    /**
     * Fills the inherited fields with the fixed offsets. Overrides here such as setModeFlag,
     * getType and setTimestampA pass those fields back as offsets.
     */
    private void initRegisters()
    {
        // The flag bit used by setModeFlag, hasModeFlag and isHalfScale is bit 0 of byte 204, kept
        // apart from the mode byte at 202.
        modeRegister = flagsReg;
        minRegister = angleReg;
        maxRegister = speedReg;
        stepRegister = torqueReg;
        rateRegister = offsetReg;
        durationRegister = limitReg;
        delayRegister = gainReg;
        // These are numeric values, not offsets.
        floorValue = -12.0F;
        ceilValue = 12.0F;
        scaleA = sensorReg;
        scaleB = sensorIndexReg;
        maxDelay = hysteresisReg;
        sensitivity = dampingReg;
        capacity = capacityReg;
        intervalMs = delayReg;
        timeoutMs = durationReg;
        typeIndex = intervalReg;
        scaleC = phaseReg;
        timestampA = pulseReg;
        scaleD = pulseWidthReg;
        timestampB = cycleReg;
        presetMode = typeReg;

        // Each call takes a start offset and a count. checksumReg has a read request but no
        // matching write request.
        addReadRequest(10, 16);
        // The blocks are listed out of offset order. Each start and count has to stay in step with
        // its addWriteRequest twin below.
        addReadRequest(this.angleReg, 4);
        addReadRequest(this.torqueReg, 13);
        addReadRequest(this.valueReg, 4);
        addReadRequest(this.countReg, 1);
        addReadRequest(this.sensorReg, 4);
        addReadRequest(this.hysteresisReg, 3);
        addReadRequest(this.delayReg, 2);
        addReadRequest(this.intervalReg, 1);
        addReadRequest(this.phaseReg, 3);
        addReadRequest(this.pulseWidthReg, 3);
        addReadRequest(this.modeReg, 2);
        // This block supplies the two words that getPasswordLimit combines.
        addReadRequest(this.checksumReg, 2);
        addWriteRequest(10, 16);
        addWriteRequest(this.angleReg, 4);
        addWriteRequest(this.torqueReg, 13);
        addWriteRequest(this.valueReg, 4);
        addWriteRequest(this.countReg, 1);
        addWriteRequest(this.sensorReg, 4);
        addWriteRequest(this.hysteresisReg, 3);
        addWriteRequest(this.delayReg, 2);
        addWriteRequest(this.intervalReg, 1);
        addWriteRequest(this.phaseReg, 3);
        addWriteRequest(this.pulseWidthReg, 3);
        addWriteRequest(this.modeReg, 2);

        // Runs only once both request lists have been filled.
        super.startReading();
    }

    @Override
    public boolean hasExtraMode()
    {
        // The sync state of byte 203, the one that getExtraMode decodes.
        return isByteSynced(presetMode);
    }

    @Override
    public int getExtraMode()
    {
        // Stored 1..3 are reported as is, a stored 4 (flasher) as 5 and a stored 5 (value and time)
        // as 6, the modes whose registers these settings map. Every other byte, 0 included, reads
        // as 0.
        int data = getByte(presetMode);
        switch (data)
        {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
                data = 5;
                break;
            case 5:
                data = 6;
                break;
            default:
                data = 0;
        }
        return data;
    }

    public float getMinimum()
    {
        // Returns the lower of value and maximum; value 8 with max 5 gives 5.
        return getEndValue() >= getValue() ? getValue() : getEndValue();
    }

    @Override
    protected float toRegisters(float maximum)
    {
        // Limits to the range recorded by setValue; in mode 0, 350 becomes 300.
        if (maximum > this.maxValue)
        {
            maximum = this.maxValue;
        }
        if (maximum < this.minValue)
        {
            maximum = this.minValue;
        }
        return maximum;
    }

    /**
     * VoltageInputView has to be assignable to each of the three view types returned below.
     */
    public VoltageInputView createModuleView(Context context){
        // Every call returns a fresh view that receives this object, so the three factories below
        // never share one instance.
        return new VoltageInputView(context, this);
    }

    @Override
    public ModuleBaseView createView(Context context) {
        return createModuleView(context);
    }

    @Override
    public DigitalOutputModuleView createAdvancedView(Context context) {
        return createModuleView(context);
    }

    @Override
    public AnalogOutputView createAnalogOutputView(Context context) {
        return createModuleView(context);
    }

    @Override
    public void setTimestampA(long time) {
        // Casting to int discards the high 32 bits of the long.
        setByte(timestampA, (int) time);
    }

    @Override
    public void setPresetMode(int mode) {
        // Modes 0..5 are stored directly; others go to the superclass.
        switch(mode)
        {
            case 0:
            case 1:
            case 2:
            case 3:
                setByte(presetMode, mode);
                break;
            case 4:
                setByte(presetMode, 4);
                break;
            case 5:
                setByte(presetMode, 5);
                break;
            default:
                // Reached only by values outside 0..5, such as 6 or -1.
                super.setPresetMode(mode);
                break;
        }
    }

    /**
     * Only 0..1023 can come back; 0xFFFF in the second word gives 1023.
     */
    @Override
    public long getPasswordLimit() {
        // the upper word is masked out; only the low 10 bits of the second word count
        return ((long) (getShadowWord(checksumReg) & 0x0) << 16) + (getShadowWord(checksumReg + 2) & 0x3FF);
    }

    /**
     * Any mode above 1 becomes 1 and any negative mode becomes 0.
     */
    public void setMode(int mode) {
        if (mode < 0) {
            mode = 0;
        } else if (mode > 1) {
            mode = 1;
        }
        // The mode is stored first because setValue and setEndValue read it back through getMode()
        // to choose their cap.
        setByte(modeReg, mode);

        // Values above the new cap are lowered but never raised again. After mode 1 then mode 0, a
        // former 200 stays at 30.
        switch (mode) {
            case 0:
                // Fields already inside the cap are read but not rewritten.
                if (getValue() > 300.0F) {
                    setValue(300.0F);
                }
                if (getEndValue() > 300.0F) {
                    setEndValue(300.0F);
                }
                // The two scale values share the cap applied to value and maximum.
                if (getScaleA() > 300.0F) {
                    setScaleA(300.0F);
                }
                if (getScaleB() > 300.0F) {
                    setScaleB(300.0F);
                }
                break;
            case 1:
                if (getValue() > 30.0F) {
                    setValue(30.0F);
                }
                if (getEndValue() > 30.0F) {
                    setEndValue(30.0F);
                }
                if (getScaleA() > 30.0F) {
                    setScaleA(30.0F);
                }
                if (getScaleB() > 30.0F) {
                    setScaleB(30.0F);
                }
                break;
        }
    }

    /**
     * Negative input becomes 0 and the upper cap follows the mode. The cap also becomes the bound
     * for toRegisters and clampToBounds.
     */
    public void setValue(float value) {
        // Example: setValue(-5) in mode 1 stores 0 and records the bounds 0..30.
        if (value < 0.0F) {
            value = 0.0F;
        }
        // getMode yields only 0 or 1, so each call lands in a case and refreshes both bounds.
        switch (getMode()) {
            case 0:
                if (value > 300.0F) {
                    value = 300.0F;
                }
                minValue = 0.0F;
                maxValue = 300.0F;
                break;
            case 1:
                if (value > 30.0F) {
                    value = 30.0F;
                }
                minValue = 0.0F;
                maxValue = 30.0F;
                break;
        }
        setFloat(valueReg, value);
    }

    /**
     * Caps like setValue but does not touch minValue or maxValue.
     */
    public void setEndValue(float maximum) {
        // Example: setEndValue(400) in mode 0 stores 300. Nothing here compares the maximum with
        // value, so it may fall below it, and getMinimum and getMaximum sort the pair on read.
        if (maximum < 0.0F) {
            maximum = 0.0F;
        }
        switch (getMode()) {
            case 0:
                if (maximum > 300.0F) {
                    maximum = 300.0F;
                }
                break;
            case 1:
                if (maximum > 30.0F) {
                    maximum = 30.0F;
                }
                break;
        }
        setFloat(maxValueReg, maximum);
    }

    /**
     * Example: 3 stores 1 and -4 stores 0.
     */
    public void setEnabledCode(int code) {
        if (code < 0) {
            code = 0;
        } else if (code > 1) {
            code = 1;
        }
        setByte(enableReg, code);
    }

    /**
     * Example: 99 stores 30 and -1 stores 0.
     */
    public void setCount(int count) {
        if (count < 0) {
            count = 0;
        } else if (count > 30) {
            count = 30;
        }
        setByte(countReg, count);
    }

    @Override
    protected void setModeFlag(boolean value) {
        // The stored bit is the inverse of value, so isHalfScale() returns what was passed in
        // here.
        setBit(modeRegister, (byte) 0, !value);
    }

    public boolean hasMode()
    {
        return isByteSynced(modeReg);
    }

    public int getMode()
    {
        // Masking with 0x1 keeps the result at 0 or 1.
        int data = getByte(modeReg);
        return data & 0x1;
    }

    /**
     * This returns the sync state of enableReg; the code itself comes from getEnabledCode().
     */
    public boolean isEnabled()
    {
        return isByteSynced(enableReg);
    }

    /**
     * Returns the byte as stored, without the 0 or 1 limit that setEnabledCode applies on writes.
     */
    public int getEnabledCode() {
        return getByte(enableReg);
    }

    public boolean hasValue()
    {
        return isFloatSynced(valueReg);
    }

    public float getValue()
    {
        return getFloat(valueReg);
    }

    public boolean hasEndValue()
    {
        return isFloatSynced(maxValueReg);
    }

    public float getEndValue()
    {
        return getFloat(maxValueReg);
    }

    @Override
    public boolean hasType() {
        return isByteSynced(typeIndex);
    }

    @Override
    public int getType() {
        // Returns the raw byte at offset 168, limited only when it is written through setType.
        return getByte(typeIndex);
    }

    @Override
    public void setType(int type) {
        // Limited to 1..2, so 0 becomes 1 and 5 becomes 2.
        if (type < 1) {
            type = 1;
        } else if (type > 2) {
            type = 2;
        }
        setByte(typeIndex, type);
    }

    @Override
    public boolean hasTimestampA() {
        return isByteSynced(timestampA);
    }

    @Override
    public long getTimestampA() {
        // Widens the byte in the slot that setTimestampA writes.
        return getByte(timestampA);
    }

    @Override
    public void setTimestampB(long time) {
        // The same narrowing to int as setTimestampA, then a byte write to offset 180.
        setByte(timestampB, (int) time);
    }

    @Override
    public boolean hasTimestampB() {
        return isByteSynced(timestampB);
    }

    @Override
    public long getTimestampB() {
        return getByte(timestampB);
    }

    public boolean hasCount() {
        return isByteSynced(countReg);
    }

    public int getCount() {
        // Returns the raw byte. Values written through setCount stay in 0..30, but those read from
        // the device are not checked here.
        int data = getByte(countReg);
        return data;
    }

    /**
     * No scaling is applied; both directions must remain inverses.
     */
    @Override
    protected float scaleForStorage(float val) {
        return val;
    }

    @Override
    protected float scaleForRead(float val) {
        return val;
    }

    @Override
    public boolean hasModeFlag() {
        // Checks bit 0 of modeRegister, the bit shared with setModeFlag and isHalfScale.
        return isSynced(modeRegister, (byte) 0);
    }

    @Override
    public boolean isHalfScale() {
        return !getBit(modeRegister, (byte) 0);
    }

    @Override
    protected float clampToBounds(float limitedValue) {
        // Mirrors toRegisters. With the initial bounds, 45 becomes 30 even in mode 0 until
        // setValue has run once.
        if (limitedValue > this.maxValue) {
            limitedValue = this.maxValue;
        }
        if (limitedValue < this.minValue) {
            limitedValue = this.minValue;
        }
        return limitedValue;
    }

    /**
     * Returns the higher of value and maximum; value 8 with max 5 gives 8.
     */
    public float getMaximum() {
        // If either value is NaN the comparison fails and getEndValue is returned.
        float maximum = this.getValue() >= this.getEndValue() ?
                        this.getValue() :
                        this.getEndValue();
        return maximum;
    }
}
