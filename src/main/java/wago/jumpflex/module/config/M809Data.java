/*
 * Holds low and high level settings on top of AltScaledInputData. The constructor points the
 * inherited slots at this module's offsets, queues read and write blocks and starts reading. Both
 * levels are floats clamped to 0..100000, by their setters and by toRegisters. The mode is bit 0
 * of a flag word, poti detection is bit 0 of the byte after pressureModeIndex, and all three view
 * factories return a new PotiInputView.
 */
package wago.jumpflex.module.config;

import android.content.Context;
import wago.jumpflex.module.analogoutput2.AnalogDigitalOutputView;
import wago.jumpflex.module.analogoutput2.PotiInputView;
import wago.jumpflex.module.analogoutput2.ReplacementValueOutputView;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;

/**
 * Pressure settings with low and high floats clamped to 0..100000, and a mode held in bit 0 of the
 * flag word.
 */
public class M809Data extends AltScaledInputData {
    /**
     * These offsets stay -1 until initRegisters assigns them.
     */
    protected int pressureLowIndex = -1;
    protected int pressureHighIndex = -1;
    protected int pressureMidIndex = -1;
    protected int pressureModeIndex = -1;
    protected int pressureFlagIndex = -1;
    protected int pressureCodeIndex = -1;

    public M809Data(DeviceData bundle) {
        super(bundle);
        initRegisters();
    }

    private void initRegisters() {
        // The inherited slots get this module's offsets before any block is queued, and
        // startReading comes last.
        rangeFlagBit = 159;
        startValue = 92;
        lowerBound = 96;
        upperBound = 102;
        midBound = 106;
        auxBound1 = 110;
        auxBound2 = 114;
        altA = 146;
        altB = 150;
        altFlagBit = 145;
        pressureLowIndex = 62;
        pressureHighIndex = 66;
        pressureModeIndex = 80;
        pressureFlagIndex = 156;
        pressureCodeIndex = 160;
        // Every block read here is also written back, except the code words at pressureCodeIndex,
        // which are only read.
        addReadRequest(10, 11);
        addReadRequest(32, 5);
        addReadRequest(pressureLowIndex, 4);
        addReadRequest(pressureModeIndex, 1);
        addReadRequest(startValue, 4);
        // Eight units from upperBound at 102 end at 109 and so cover midBound at 106. The block of
        // five from 144 covers altFlagBit 145 and altA 146.
        addReadRequest(upperBound, 8);
        addReadRequest(144, 5);
        addReadRequest(pressureFlagIndex, 2);
        addReadRequest(pressureCodeIndex, 2);
        addWriteRequest(10, 11);
        addWriteRequest(32, 5);
        addWriteRequest(pressureLowIndex, 4);
        addWriteRequest(pressureModeIndex, 1);
        addWriteRequest(startValue, 4);
        addWriteRequest(upperBound, 8);
        addWriteRequest(144, 5);
        addWriteRequest(pressureFlagIndex, 2);
        super.startReading();
    }

    private void setPressureLevel(int value) {
        // The level goes through setWordMasked, so the final word depends on that method's
        // masking. setMode only ever passes 0 or 1.
        setWordMasked(pressureFlagIndex, value);
    }

    @Override
    protected float toRegisters(float val) {
        // This is the same 0..100000 clamp as the two setters: -5 gives 0 and 250000 gives 100000.
        // The assignments inside the conditional change only the parameter.
        return val < 0 ? val = 0 : val > 100000 ? val = 100000 : val;
    }

    @Override
    public ReplacementValueOutputView createInputView(Context context) {
        // All three factories share createModuleView, so a PotiInputView must fit
        // ReplacementValueOutputView, ModuleBaseView and AnalogDigitalOutputView alike.
        return createModuleView(context);
    }

    @Override
    public ModuleBaseView createView(Context context) {
        return createModuleView(context);
    }

    @Override
    public AnalogDigitalOutputView createDetailView(Context context) {
        return createModuleView(context);
    }

    public PotiInputView createModuleView(Context context) {
        return new PotiInputView(context, this);
    }

    @Override
    public long getPasswordLimit() {
        // The word order is the reverse of M801Data: the 4-bit part comes from
        // pressureCodeIndex and the low 16 bits from the word 2 after it. Example: 0x0003 and
        // 0xABCD give 0x3ABCD.
        return (0x00000000000f0000L & ((long) ((0x0000000f & (long) getShadowWord(
                this.pressureCodeIndex)) << 16)))
                + (0x000000000000ffffL & ((long) getShadowWord(this.pressureCodeIndex + 2)));
    }

    public void setLowValue(float newLevel) {
        if (newLevel < 0) {
            newLevel = 0;
        } else if (newLevel > 100000) {
            newLevel = 100000;
        }
        setFloat(pressureLowIndex, newLevel);
    }

    /**
     * This is clamped like setLowValue. Nothing keeps high above low, which is why getMinimum and
     * getMaximum compare the two values.
     */
    public void setHighValue(float newLevel) {
        if (newLevel < 0) {
            newLevel = 0;
        } else if (newLevel > 100000) {
            newLevel = 100000;
        }
        setFloat(pressureHighIndex, newLevel);
    }

    /**
     * Only 0 and 1 are stored. The value is written masked into the flag word, and getPressureMode
     * reads bit 0 back.
     */
    public void setMode(int range) {
        if (range < 0) {
            range = 0;
        } else if (range > 1) {
            range = 1;
        }
        setPressureLevel(range);
    }

    public void setPotiDetection(boolean set) {
        // This uses bit 0 of the byte after pressureModeIndex; hasPotiDetection and
        // isPotiDetection read the same bit.
        setBit(pressureModeIndex + 1, (byte) 0, set);
    }

    /**
     * This reports whether the whole flag word is synced, the same word getPressureMode reads.
     */
    public boolean isFlagSet() {
        return isWordSynced(pressureFlagIndex);
    }

    protected int getFlagIndex() {
        return getWord(pressureFlagIndex);
    }

    public int getPressureMode() {
        // Only bit 0 counts, so a flag word of 3 gives mode 1 and a word of 2 gives 0.
        return (getFlagIndex() & 0x01);
    }

    public boolean isLowSet() {
        return isFloatSynced(pressureLowIndex);
    }

    public float getLowValue() {
        return getFloat(pressureLowIndex);
    }

    public boolean isHighSet() {
        return isFloatSynced(pressureHighIndex);
    }

    public boolean hasPotiDetection() {
        return isSynced(pressureModeIndex + 1, (byte) 0);
    }

    public boolean isPotiDetection() {
        return getBit(pressureModeIndex + 1, (byte) 0);
    }

    public float getHighValue() {
        return getFloat(pressureHighIndex);
    }

    /**
     * Returns the smaller of the two values, whichever slot holds it.
     */
    public float getMinimum() {
        return getLowValue() <= getHighValue() ? getLowValue() : getHighValue();
    }

    public float getMaximum() {
        // Returns the larger value, so low 500 with high 200 gives 500.
        return getLowValue() >= getHighValue() ? getLowValue() : getHighValue();
    }

}
