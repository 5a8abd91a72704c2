/*
 * Holds a module's settings in a register map, with a preset selection that decides the bounds
 * values are clamped to. applyPreset writes the preset word, and either a scaled value at
 * gainRegister or the scale word, then sets minValue and maxValue. updatePreset works the other
 * way, deriving presetIndex from the preset word and the scaled value. It runs after a validated
 * response, after each packet is built and after initialisation. toRegisters, clampToBounds and
 * both second-value clamps all end in the same preset bounds, and one M2857_533InputView class
 * serves all four view factories.
 */
package wago.jumpflex.module.data;

import android.content.Context;

import wago.jumpflex.modbus.ModbusRequest;
import wago.jumpflex.module.analogoutput.DigitalOutputModuleView;
import wago.jumpflex.module.analogoutput.RelayOutputView;
import wago.jumpflex.module.analogoutput.M2857_533InputView;
import wago.jumpflex.module.analogoutput.AnalogOutputView;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.context.DataReadException.ErrorCode;
import wago.jumpflex.module.common.view.ModuleBaseView;

/**
 * Module whose value bounds come from a preset and are held only in minValue and maxValue, not in
 * a register.
 */
public class M2857_533Data extends FlexExpertSettings {
    /**
     * These bounds start at 0 and 100, the same as preset 7. They change only in applyPreset,
     * which updatePreset calls only for a preset word other than 0, 1 or 2.
     */
    private int minValue = 0;
    private int maxValue = 100;
    /**
     * Set by applyPreset and derived again by updatePreset; it starts at 0 even though the
     * starting bounds match preset 7.
     */
    private int presetIndex = 0;

    /**
     * These placeholders stay at 508 until initRegisters assigns the addresses.
     */
    protected int presetRegister = 508;
    protected int scaleRegister = 508;
    protected int enableRegister = 508;
    protected int stepRegister = 508;
    protected int gainRegister = 508;
    /**
     * baseRegister and the word two further on hold the values that getPasswordLimit combines.
     */
    protected int baseRegister = 508;

    public M2857_533Data(DeviceData deviceData) {
        super(deviceData);
        initRegisters();
    }

    private void initRegisters() {
        // Every address left at 508 gets no read or write block below.
        modeRegister = 508;
        minRegister = 508;
        maxRegister = 508;
        // stepRegister is assigned again further down, and the later value 130 is the one in
        // effect.
        stepRegister = 508;
        rateRegister = 508;
        durationRegister = 508;
        delayRegister = 508;
        presetMode = 68;
        scaleA = 192;
        scaleB = 200;
        intervalMs = 184;
        timeoutMs = 186;
        strengthPercent = 188;
        sensitivity = 508;
        capacity = 508;
        maxCount = 508;
        angleDegrees = 508;
        thresholdPercent = 508;
        typeIndex = 214;
        // scaleC and scaleD repeat the addresses of scaleA and scaleB, and scaleP and scaleQ
        // repeat those of scaleE and scaleF, so each pair names the same registers.
        scaleC = 192;
        scaleD = 200;
        timestampA = 196;
        timestampB = 204;
        maxDelay = 508;
        typeSelector = 70;
        scaleE = 240;
        scaleF = 248;
        limitL = 232;
        limitM = 234;
        percentN = 236;
        modeO = 262;
        scaleP = 240;
        scaleQ = 248;
        timestampR = 244;
        timestampS = 252;
        countT = 508;
        countU = 508;
        countV = 508;

        // This class's own addresses are set before the requests below, which take them as block
        // starts.
        enableRegister = 124;
        scaleRegister = 64;
        presetRegister = 66;
        stepRegister = 130;
        gainRegister = 162;
        baseRegister = 60;

        addReadRequest(8, 16);
        // The four-unit block from scaleRegister at 64 also covers presetRegister at 66.
        addReadRequest(scaleRegister, 4);
        addReadRequest(enableRegister, 2);
        addReadRequest(stepRegister, 1);
        addReadRequest(gainRegister, 1);
        addReadRequest(intervalMs, 3);
        addReadRequest(scaleA, 8);
        addReadRequest(typeIndex, 1);
        addReadRequest(limitL, 3);
        addReadRequest(scaleP, 8);
        addReadRequest(modeO, 1);
        // baseRegister is read but has no write request, so the words behind getPasswordLimit are
        // not written back.
        addReadRequest(baseRegister, 2);

        addWriteRequest(8, 16);
        addWriteRequest(scaleRegister, 4);
        addWriteRequest(enableRegister, 2);
        addWriteRequest(stepRegister, 1);
        addWriteRequest(gainRegister, 1);
        addWriteRequest(intervalMs, 3);
        addWriteRequest(scaleA, 8);
        addWriteRequest(typeIndex, 1);
        addWriteRequest(limitL, 3);
        addWriteRequest(scaleP, 8);
        addWriteRequest(modeO, 1);
        startReading();
    }

    /**
     * Presets 0 to 5 write preset word 0 plus scaled values 100 to 10000, with bounds -200 to 850.
     * Preset 6 writes word 1 with bounds 0 to 100000. Preset 7 writes word 2 and scale 0, with
     * bounds 0 to 100. Preset 8 writes word 0 and keeps the scaled value. Any other number falls
     * back to preset 0, so presetIndex ends as 0.
     */
    public void applyPreset(int preset) {
        // Example: applyPreset(2) writes preset word 0, sets the scaled value to 500 and the
        // bounds to -200 and 850; updatePreset later maps word 0 with 500 back to index 2.
        presetIndex = preset;
        switch (preset) {
            case 0:
                setWordMasked(presetRegister, 0);
                setScaledValue(100);
                minValue = -200;
                maxValue = 850;
                break;
            case 1:
                setWordMasked(presetRegister, 0);
                setScaledValue(200);
                minValue = -200;
                maxValue = 850;
                break;
            case 2:
                setWordMasked(presetRegister, 0);
                setScaledValue(500);
                minValue = -200;
                maxValue = 850;
                break;
            case 3:
                setWordMasked(presetRegister, 0);
                setScaledValue(1000);
                minValue = -200;
                maxValue = 850;
                break;
            case 4:
                setWordMasked(presetRegister, 0);
                setScaledValue(5000);
                minValue = -200;
                maxValue = 850;
                break;
            case 5:
                setWordMasked(presetRegister, 0);
                setScaledValue(10000);
                minValue = -200;
                maxValue = 850;
                break;
            case 6:
                // Preset 6 leaves both the scaled value and the scale word as they were.
                setWordMasked(presetRegister, 1);
                minValue = 0;
                maxValue = 100000;
                break;
            case 7:
                setWordMasked(presetRegister, 2);
                // setScale(0) writes scale word 0, while the scaled value at gainRegister is left
                // untouched.
                setScale(0);
                minValue = 0;
                maxValue = 100;
                break;
            case 8:
                // Unlike presets 0 to 5, no scaled value is written, so the word at gainRegister
                // keeps its content; updatePreset maps any value other than the six listed ones to
                // 8.
                setWordMasked(presetRegister, 0);

                minValue = -200;
                maxValue = 850;
                break;
            default:
                // The recursive call happens at most once, because 0 is a handled case.
                applyPreset(0);
                break;
        }

    }

    /**
     * Clamps into the current preset's bounds, upper bound first. With preset 0, 900 becomes 850
     * and -300 becomes -200.
     */
    @Override
    protected float toRegisters(float value){
        // Both bounds are ints widened to float for the comparison; a value lying exactly on a
        // bound is returned as it is.
        if (value > getMaxLimit()){
            value = getMaxLimit();
        }
        if (value < getMinLimit()){
            value = getMinLimit();
        }
        return value;
    }

    @Override
    protected float clampToBounds(float value) {
        // The parent's bound checks and register conversion use one rule here, so both clamp to
        // the same preset range.
        return toRegisters(value);
    }

    /**
     * Returns the lower bound that toRegisters clamps against. It stays 0 until a preset is
     * applied.
     */
    public int getMinLimit() {
        return minValue;
    }

    public void setScale(int scale) {
        // Example: -1 is stored as 0 and 9 as 3.
        if (scale < 0) {
            scale = 0;
        } else if (scale > 3) {
            scale = 3;
        }
        setWordMasked(scaleRegister, scale);
    }

    public int getScaleRaw() {
        return getWord(scaleRegister);
    }

    /**
     * Both the preset word and the gain value must be synced.
     */
    public boolean isPresetSet() {
        return isWordSynced(presetRegister) && isGainSet();
    }

    public int getMaxLimit() {
        return maxValue;
    }

    @Override
    protected float clampSecondLower(float value) {
        // The lower and upper clamps for the second value both end in toRegisters, so each uses
        // the full preset range rather than a separate limit.
        return toRegisters(value);
    }

    @Override
    protected float clampSecondUpper(float value) {
        return clampToBounds(value);
    }

    /**
     * presetIndex is re-derived only from a response that passed validation.
     */
    @Override
    public ErrorCode validate(byte[] data) {
        // The parent checks the response first; for any other error code presetIndex keeps its
        // previous value.
        ErrorCode result = super.validate(data);
        if (result == ErrorCode.NO_ERROR) {
            updatePreset();
        }
        return result;
    }

    @Override
    protected void buildPacket(ModbusRequest packet) {
        super.buildPacket(packet);
        // After a packet is built, presetIndex is derived again from the register contents.
        updatePreset();
    }

    @Override
    protected void notifyInitialized() {
        // The parent finishes initialising first; presetIndex is then derived from the register
        // contents present at that point.
        super.notifyInitialized();
        updatePreset();
    }

    // derives the preset index from the register contents
    private void updatePreset() {
        // getEnableRaw returns the word at gainRegister, which setScaledValue writes. Example:
        // preset word 0 with 300 gives index 8.
        int maxVal = getEnableRaw();
        // The preset word picks the outer case; only word 0 needs the scaled value to tell presets
        // 0 to 5 apart from 8.
        int scale = getWord(presetRegister);
        // Only presetIndex changes here for words 0 to 2. minValue and maxValue keep what
        // applyPreset last set. Any other word calls applyPreset(8), which writes preset word 0.
        switch (scale) {
            case 0:
                switch (maxVal) {
                    case 100:
                        presetIndex = 0;
                        break;
                    case 200:
                        presetIndex = 1;
                        break;
                    case 500:
                        presetIndex = 2;
                        break;
                    case 1000:
                        presetIndex = 3;
                        break;
                    case 5000:
                        presetIndex = 4;
                        break;
                    case 10000:
                        presetIndex = 5;
                        break;
                    default:
                        // Index 8 is the catch-all for word 0, matching applyPreset(8), which
                        // writes word 0 without a scaled value.
                        presetIndex = 8;
                        break;
                }
                break;
            case 1:
                presetIndex = 6;
                break;
            case 2:
                presetIndex = 7;
                break;
            default:
                // Example: a preset word of 5 calls applyPreset(8), which writes word 0 and the
                // bounds -200 and 850 and leaves presetIndex at 8.
                applyPreset(8);
                break;
        }

    }

    public int getPresetIndex() {
        return presetIndex;
    }

    public boolean isScaleSet() {
        return isWordSynced(scaleRegister);
    }

    /**
     * Here the high nibble comes from the second word and the low 16 bits from the first. Example:
     * words 0x1234 and 0x0003 give 201268.
     */
    @Override
    public long getPasswordLimit() {
        return ((long)(getShadowWord(baseRegister + 2) & 0x000f) << 16) + (getShadowWord(baseRegister + 0) & 0xffff);
    }

    public boolean isGainSet() {
        return isWordSynced(gainRegister);
    }

    public int getEnableRaw() {
        return getWord(gainRegister);
    }

    /**
     * Clamps to 10 to 20000, then rounds to the nearest multiple of 10, with halves going up. 1234
     * becomes 1230 and 1235 becomes 1240.
     */
    public void setScaledValue(int interval) {
        // Example: 5 becomes 10 and 25000 becomes 20000 before rounding.
        if (interval < 10) {
            interval = 10;
        } else if (interval > 20000) {
            interval = 20000;
        }
        // Dividing by 10f keeps the fraction for Math.round, where an int division would drop it.
        // The ends 10 and 20000 round to themselves, so the stored value stays within 10 to 20000.
        interval = Math.round(interval / 10f) * 10;
        setWordMasked(gainRegister, interval);
    }

    public boolean isEnableSet() {
        return isFloatSynced(enableRegister);
    }

    public float getGainRaw() {
        return getFloat(enableRegister);
    }

    /**
     * The value is limited to 0 to 100 and stored as a float at enableRegister, which getGainRaw
     * reads.
     */
    public void setGain(float value) {
        // Example: -5 is stored as 0 and 140 as 100.
        if (value < 0) {
            value = 0;
        } else if (value > 100) {
            value = 100;
        }
        setFloat(enableRegister, value);
    }

    public boolean isStepSet() {
        return isWordSynced(stepRegister);
    }

    public int getStepRaw() {
        return getWord(stepRegister);
    }

    /**
     * Only 1 to 30 are kept.
     */
    public void setStep(int step) {
        // Example: 0 is stored as 1 and 45 as 30.
        if (step < 1) {
            step = 1;
        } else if (step > 30) {
            step = 30;
        }
        setWordMasked(stepRegister, step);
    }

    @Override
    public ModuleBaseView createView(final Context context) {
        // Every view factory delegates to createModuleView, so all of them return the same view
        // type built on this object.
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

    @Override
    public RelayOutputView createExpertView(final Context context) {
        return createModuleView(context);
    }

    /**
     * One view class serves all four view kinds. Each call creates a new view.
     */
    public M2857_533InputView createModuleView(Context context) {
        return new M2857_533InputView(context, this);
    }
};
