/*
 * Holds one module's settings as a register map on top of FlexAdvancedSettings. The constructor
 * points the inherited register slots at this module's offsets, queues matching read and write
 * blocks and starts reading. The getters and setters then read and write bytes, words and floats
 * at those offsets, and each has- method reports whether that register has been synced. The mode
 * byte picks a pair of bounds from rangeMins and rangeMaxs. setMode writes the mode and caps the
 * stored values, and setValue and setEndValue copy that mode's bounds into minValue and maxValue,
 * which toRegisters and clampToBounds then use.
 */
package wago.jumpflex.module.config;

import android.content.Context;

import wago.jumpflex.module.data.FlexAdvancedSettings;
import wago.jumpflex.module.common.view.ModuleBaseView;
import wago.jumpflex.module.analogoutput.DigitalOutputModuleView;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.analogoutput.AnalogOutputView;
import wago.jumpflex.module.analogoutput2.M569InputView;

/**
 * Settings with four ranges chosen by the mode byte: modes 0..2 allow -1500..1500 and mode 3
 * allows -1..1.
 */
public class M569Data extends FlexAdvancedSettings
{
    /**
     * Both arrays are indexed by mode and must keep the same length, because setMode takes its
     * highest mode from rangeMaxs.length.
     */
    private static final float[] rangeMins = { -1500.0F, -1500.0F, -1500.0F, -1.0F };
    private static final float[] rangeMaxs = { 1500.0F, 1500.0F, 1500.0F, 1.0F };
    /**
     * These start at range 0. setValue and setEndValue replace them with the current mode's range.
     */
    private float minValue = rangeMins[0];
    private float maxValue = rangeMaxs[0];
    /**
     * These are register offsets. initRegisters copies most of them into inherited slots, while
     * valueReg, maxValueReg, countReg, enableReg, modeReg and checksumReg are used directly by the
     * accessors below.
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
    protected int modeReg = 202;
    protected int typeReg = 203;
    protected int flagsReg = 204;
    protected int checksumReg = 206;

    public M569Data(DeviceData deviceData)
    {
        super(deviceData);
        // The offset fields are set only after super(deviceData) completes, so the mapping runs
        // here.
        initRegisters();
    }

    /**
     * Runs once, from the constructor. Every inherited slot is assigned before any block is
     * queued, and startReading is called only after all read and write blocks are in place.
     */
    private void initRegisters()
    {
        modeRegister = flagsReg;
        minRegister = angleReg;
        maxRegister = speedReg;
        stepRegister = torqueReg;
        rateRegister = offsetReg;
        durationRegister = limitReg;
        delayRegister = gainReg;
        // These two bounds are set only here, and nothing in this class reads them back.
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

        // Each request is a start offset and a count. checksumReg is read but never written.
        addReadRequest(10, 16);
        addReadRequest(this.angleReg, 4);
        // Thirteen units from torqueReg at 72 end at 84, so this one block also covers offsetReg
        // at 76, limitReg at 80 and gainReg at 84.
        addReadRequest(this.torqueReg, 13);
        addReadRequest(this.valueReg, 4);
        addReadRequest(this.countReg, 1);
        addReadRequest(this.sensorReg, 4);
        // Three units from hysteresisReg at 152 end at 154 and so include dampingReg. Likewise,
        // the block of two at modeReg 202 includes typeReg at 203.
        addReadRequest(this.hysteresisReg, 3);
        addReadRequest(this.delayReg, 2);
        addReadRequest(this.intervalReg, 1);
        addReadRequest(this.phaseReg, 3);
        addReadRequest(this.pulseWidthReg, 3);
        addReadRequest(this.modeReg, 2);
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

        super.startReading();
    }

    @Override
    public boolean hasExtraMode()
    {
        // After initRegisters, presetMode holds typeReg's offset, so this method and getExtraMode
        // both work on the byte at 203.
        return isByteSynced(presetMode);
    }

    @Override
    public int getExtraMode()
    {
        // 1..3 pass through, 4 (flasher) is reported as 5 and 5 (value and time) as 6. Any other
        // byte is reported as 0.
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
        // Returns the smaller of value and maximum; value -20 with max 40 gives -20.
        return getEndValue() >= getValue() ? getValue() : getEndValue();
    }

    @Override
    protected float toRegisters(float maximum)
    {
        // Clamps into the current bounds; with mode-3 bounds, 2.5 becomes 1.0 and -7 becomes -1.0.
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
     * M569InputView must be assignable to all three view types returned below.
     */
    public M569InputView createModuleView(Context context){
        return new M569InputView(context, this);
    }

    @Override
    public ModuleBaseView createView(Context context) {
        // All three factory methods go through createModuleView, so each call builds a new
        // M569InputView that is bound to this settings object.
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
        // The cast keeps only the low 32 bits of time.
        setByte(timestampA, (int) time);
    }

    @Override
    public void setPresetMode(int mode) {
        // Modes 0..5 are stored unchanged, and getExtraMode remaps them on the way out, so
        // setPresetMode(4) reads back as 5 and setPresetMode(5) as 6.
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
                // Off, as the superclass stores it, but in this byte register: the superclass
                // writes a word, which would clear the flags byte after it.
                setByte(presetMode, 0);
                break;
        }
    }

    /**
     * The result is always 0..1023; a second word of 0x0ABC gives 700.
     */
    @Override
    public long getPasswordLimit() {
        // the upper word is masked out; only the low 10 bits of the second word count
        return ((long) (getShadowWord(checksumReg) & 0x0) << 16) + (getShadowWord(checksumReg + 2) & 0x3FF);
    }

    /**
     * Clamped to 0..3, so 9 becomes 3.
     */
    public void setMode(int mode) {
        if (mode < 0) {
            mode = 0;
        } else if (mode > rangeMaxs.length - 1) {
            mode = rangeMaxs.length - 1;
        }
        // The mode is written before the caps because setValue and setEndValue index the arrays
        // with getMode().
        setByte(modeReg, mode);

        // Only the upper limit is enforced. Going from mode 0 to mode 3 turns 800 into 1.0, but
        // -800 stays below the new minimum of -1.
        if (getValue() > rangeMaxs[mode]) {
            setValue(rangeMaxs[mode]);
        }
        if (getEndValue() > rangeMaxs[mode]) {
            setEndValue(rangeMaxs[mode]);
        }
        // ScaleA and scaleB are capped the same way, against the new mode's upper limit only. In
        // mode 3, a scaleA of 12 becomes 1.
        if (getScaleA() > rangeMaxs[mode]) {
            setScaleA(rangeMaxs[mode]);
        }
        if (getScaleB() > rangeMaxs[mode]) {
            setScaleB(rangeMaxs[mode]);
        }
    }

    /**
     * Clamps to the current mode's range and stores it as the bounds; in mode 3, -4 becomes -1.
     */
    public void setValue(float value) {
        // Example: in mode 0, a value of 2000 is stored as 1500 and the bounds become -1500..1500.
        // The bounds are copied even when the value is already in range.
        int mode = getMode();

        if (value < rangeMins[mode]) {
            value = rangeMins[mode];
        }
        if (value > rangeMaxs[mode]) {
            value = rangeMaxs[mode];
        }

        minValue = rangeMins[mode];
        maxValue = rangeMaxs[mode];
        setFloat(valueReg, value);
    }

    /**
     * Clamped to 0..30, so -3 is stored as 0 and 45 as 30.
     */
    public void setCount(int count) {
        if (count < 0) {
            count = 0;
        } else if (count > 30) {
            count = 30;
        }
        setByte(countReg, count);
    }

    /**
     * This also updates the bounds, so either setter leaves toRegisters and clampToBounds on the
     * current mode's range.
     */
    public void setEndValue(float maximum) {
        // Example in mode 3: 0.5 is stored unchanged, 2 becomes 1, and the bounds become -1..1.
        int mode = getMode();

        if (maximum < rangeMins[mode]) {
            maximum = rangeMins[mode];
        }
        if (maximum > rangeMaxs[mode]) {
            maximum = rangeMaxs[mode];
        }

        minValue = rangeMins[mode];
        maxValue = rangeMaxs[mode];
        setFloat(maxValueReg, maximum);
    }

    @Override
    protected void setModeFlag(boolean value) {
        // Stored inverted: true clears bit 0 and makes isHalfScale() true.
        setBit(modeRegister, (byte) 0, !value);
    }

    public boolean hasMode()
    {
        return isByteSynced(modeReg);
    }

    /**
     * The raw byte is used as an array index, so it must be 0..3; any other value throws
     * ArrayIndexOutOfBoundsException in the setters.
     */
    public int getMode()
    {
        return getByte(modeReg);
    }

    /**
     * This reports whether enableReg is synced, not its value.
     */
    public boolean isEnabled()
    {
        return isByteSynced(enableReg);
    }

    public boolean hasValue()
    {
        return isFloatSynced(valueReg);
    }

    public float getValue()
    {
        // Values written through setValue are already clamped to the mode's range, but this getter
        // applies no clamp of its own.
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

    /**
     * After initRegisters, typeIndex holds intervalReg's offset, so the type is the byte at 168,
     * which the one-unit intervalReg block covers.
     */
    @Override
    public boolean hasType() {
        return isByteSynced(typeIndex);
    }

    @Override
    public int getType() {
        return getByte(typeIndex);
    }

    @Override
    public void setType(int type) {
        // Limited to 1..2.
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
        // Only the byte at timestampA (pulseReg, 174) is returned, widened to long. Whatever
        // setByte kept from setTimestampA is what comes back.
        return getByte(timestampA);
    }

    @Override
    public void setTimestampB(long time) {
        // The same narrowing cast as setTimestampA, applied here at timestampB, which
        // initRegisters points at cycleReg (180).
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
        // setCount keeps this in 0..30 when it writes, but a byte read from the device is returned
        // without that check.
        int data = getByte(countReg);
        return data;
    }

    /**
     * Values are stored unscaled; the two methods must stay inverses.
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
        // After initRegisters, modeRegister is flagsReg (204), not modeReg (202), so this flag bit
        // and the mode byte used by getMode are separate registers.
        return isSynced(modeRegister, (byte) 0);
    }

    @Override
    public boolean isHalfScale() {
        return !getBit(modeRegister, (byte) 0);
    }

    /**
     * This is the same clamp as toRegisters, against the same bounds. With the starting range,
     * 2000 gives 1500 and -1600 gives -1500.
     */
    @Override
    protected float clampToBounds(float limitedValue) {
        if (limitedValue > this.maxValue) {
            limitedValue = this.maxValue;
        }
        if (limitedValue < this.minValue) {
            limitedValue = this.minValue;
        }
        return limitedValue;
    }

    /**
     * Returns the larger of value and maximum; value -20 with max 40 gives 40.
     */
    public float getMaximum() {
        float maximum = this.getValue() >= this.getEndValue() ?
                        this.getValue() :
                        this.getEndValue();
        return maximum;
    }
}
