/*
 * Holds a module's settings in a register map: a mode word, a range word, a step word, two float
 * bounds and several scale values inherited from FlexAdvancedSettings. The constructor assigns
 * every address, queues the read and write blocks and then starts reading. Every value write
 * passes through clampRange, whose limit depends on the mode word. For that reason setMode
 * rewrites both bounds and four scale values right after storing the new mode. All three view
 * factories return a new M2857_401InputView.
 */
package wago.jumpflex.module.data;

import android.content.Context;

import wago.jumpflex.module.analogoutput.DigitalOutputModuleView;
import wago.jumpflex.module.analogoutput.M2857_401InputView;
import wago.jumpflex.module.analogoutput.AnalogOutputView;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;

/**
 * Module whose values are limited to ±120 in mode 0 and to ±220 in any other mode.
 */
public class M2857_401Data extends FlexAdvancedSettings {
    /**
     * These address fields start at -1 and are assigned in initRegisters; every getter, setter and
     * sync check below reads the assigned values.
     */
    protected int minIndex = -1;
    protected int maxIndex = -1;
    protected int modeIndex = -1;
    protected int rangeIndex = -1;
    protected int stepIndex = -1;
    protected int extraIndex = -1;

    public M2857_401Data(DeviceData deviceData) {
        super(deviceData);
        initRegisters();
    }

    /**
     * Every address has to be set before the requests below use it. startReading comes last so
     * that it sees every request.
     */
    private void initRegisters() {
        // Fields not declared in this class are inherited. Several of them share the address 508,
        // and scaleC and scaleD repeat the addresses of scaleA and scaleB.
        descriptionOffset = 8;
        modeRegister = 62;
        minRegister = 108;
        maxRegister = 112;
        stepRegister = 120;
        rateRegister = 124;
        durationRegister = 128;
        delayRegister = 132;
        presetMode = 64;
        scaleA = 224;
        scaleB = 232;
        intervalMs = 246;
        timeoutMs = 248;
        maxCount = 508;
        angleDegrees = 508;
        thresholdPercent = 508;
        typeIndex = 220;
        scaleC = 224;
        scaleD = 232;
        timestampA = 228;
        timestampB = 236;
        maxDelay = 508;
        minIndex = 164;
        maxIndex = 168;
        modeIndex = 60;
        rangeIndex = 182;
        stepIndex = 184;
        extraIndex = 68;
        // floorValue and ceilValue are stored for the parent class; the clamps in this class use
        // their own fixed limits of ±120 and ±220 instead.
        floorValue = -12;
        ceilValue = 12;
        // This class adds no write request for extraIndex, so the words behind getPasswordLimit
        // are only ever read here.
        addReadRequest(descriptionOffset, 16);
        addReadRequest(modeIndex, 3);
        addReadRequest(minRegister, 4);
        // 120 equals stepRegister. Eight words reach past rateRegister at 124.
        addReadRequest(120, 8);
        addReadRequest(minIndex, 4);
        addReadRequest(rangeIndex, 2);
        addReadRequest(typeIndex, 1);
        addReadRequest(scaleC, 8);
        addReadRequest(250, 2);
        addReadRequest(extraIndex, 2);

        addWriteRequest(descriptionOffset, 16);
        addWriteRequest(modeIndex, 3);
        addWriteRequest(minRegister, 4);
        addWriteRequest(120, 8);
        addWriteRequest(minIndex, 4);
        addWriteRequest(rangeIndex, 2);
        addWriteRequest(typeIndex, 1);
        addWriteRequest(scaleC, 8);
        addWriteRequest(250, 2);

        startReading();
    }

    /**
     * Example: 150 becomes 120 in mode 0 and stays 150 in mode 1. -300 becomes -220 in mode 1.
     */
    private float clampRange(final float value) {
        float result = value;
        // Example: -130 in mode 0 takes this branch and becomes -120; in mode 1 it lies inside
        // ±220 and stays -130.
        if (isNegativeMode()) {
            if (result < -120.0F) {
                result = -120.0F;
            } else if (result > 120.0F) {
                result = 120.0F;
            }
        } else {
            if (result < -220.0F) {
                result = -220.0F;
            } else if (result > 220.0F) {
                result = 220.0F;
            }
        }
        return result;
    }

    /**
     * Returns the smaller of min and max. If they are equal, min is returned.
     */
    public float getMinimum() {
        // Example: a min of 50 and a max of 10 give 10, so callers get the lower bound even when
        // the two floats were stored in reverse order.
        return (getMinRaw() <= getMaxRaw()) ? getMinRaw() : getMaxRaw();
    }

    /**
     * Register writes and clampToBounds use the same mode-dependent limits.
     */
    @Override
    protected float toRegisters(float value) {
        // A value already inside the current mode's limit is returned unchanged; anything outside
        // is pinned to the nearer end.
        return clampRange(value);
    }

    public boolean isMaxFlagSet() {
        return isFloatSynced(maxIndex);
    }
    public boolean isMinFlagSet() {
        return isFloatSynced(minIndex);
    }
    public boolean isRangeFlagSet() {
        return isWordSynced(rangeIndex);
    }
    public boolean isStepSet() {
        return isWordSynced(stepIndex);
    }

    /**
     * The mode word must be written before the values are rewritten, because clampRange reads the
     * new mode. Example: a min of 200 becomes 120 after switching to mode 0.
     */
    public void setMode(int mode) {
        // Example: -1 becomes mode 0 and 5 becomes mode 1, so only the two modes that clampRange
        // tells apart are ever stored.
        if (mode < 0) {
            mode = 0;
        } else if (mode > 1) {
            mode = 1;
        }
        setWordMasked(modeIndex, mode);
        // Each value is read back and written again so that clampRange applies the new limit; for
        // example, a max of -200 becomes -120 after switching to mode 0.
        setStartValue(getMinRaw());
        setEndValue(getMaxRaw());
        setScaleC(getScaleC());
        setScaleA(getScaleA());
        setScaleB(getScaleB());
        setScaleD(getScaleD());
    }

    /**
     * Only 0 to 3 are kept. Anything outside is pinned to the nearest end.
     */
    public void setRange(int range) {
        // Example: 7 is stored as 3 and -2 as 0.
        if (range < 0) {
            range = 0;
        } else if (range > 3) {
            range = 3;
        }
        setWordMasked(rangeIndex, range);
    }

    /**
     * Only 1 to 32 are kept.
     */
    public void setStep(int step) {
        // Example: 0 is stored as 1 and 40 as 32.
        if (step < 1) {
            step = 1;
        } else if (step > 32) {
            step = 32;
        }

        setWordMasked(stepIndex, step);
    }

    public int getRangeRaw() {
        return getWord(rangeIndex);
    }

    public int getStepRaw() {
        return getWord(stepIndex);
    }

    public int getModeValue() {
        return getWord(modeIndex);
    }

    /**
     * Mode 0 is the narrower ±120 range in clampRange.
     */
    public boolean isNegativeMode() {
        return getModeValue() == 0;
    }

    /**
     * Example: a first word of 0x0003 and a second word of 0x1234 give 0x31234, which is 201268.
     */
    @Override
    public long getPasswordLimit() {
        // lower 4 bits of the first word form the high part, the second word the low part
        return ((long)(getShadowWord(extraIndex + 0) & 0x000f) << 16) + (getShadowWord(extraIndex + 2) & 0xffff);
    }

    public boolean isModeSet(){
        return isWordSynced(modeIndex);
    }

    public float getMinRaw(){
        return getFloat(minIndex);
    }

    public float getMaxRaw(){
        return getFloat(maxIndex);
    }

    /**
     * Example: a min of 300 is stored as 220 in mode 1 and as 120 in mode 0. It is not checked
     * against the max, so getMinimum and getMaximum compare the two fields.
     */
    public void setStartValue(float value){
        value = clampRange(value);
        setFloat(minIndex, value);
    }
    public void setEndValue(float value){
        value = clampRange(value);
        setFloat(maxIndex, value);
    }

    /**
     * Returns the larger of min and max, whichever field holds it.
     */
    public float getMaximum() {
        // Example: a min of 80 and a max of -40 give 80.
        return getMinRaw() >= getMaxRaw() ? getMinRaw() : getMaxRaw();
    }

    @Override
    protected float clampToBounds(final float value) {
        // Bound checks made by the parent class get the same mode-dependent limit as register
        // writes.
        return clampRange(value);
    }

    /**
     * All three views are a new M2857_401InputView on this module.
     */
    @Override
    public ModuleBaseView createView(final Context context) {
        return createModuleView(context);
    }

    @Override
    public AnalogOutputView createAnalogOutputView(final Context context) {
        return createModuleView(context);
    }

    @Override
    public DigitalOutputModuleView createAdvancedView(final Context context) {
        return createModuleView(context);
    }

    public M2857_401InputView createModuleView(Context context) {
        // Each call builds a new view on this object; no view is kept.
        return new M2857_401InputView(context, this);
    }
}
