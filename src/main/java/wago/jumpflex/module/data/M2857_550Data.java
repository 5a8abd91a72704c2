/*
 * Keeps the register layout of one module type, and keeps its lower/upper pair, mode and step
 * within range before they go to the word and float store of FlexExpertSettings. The constructor
 * assigns inherited register fields and this class's own offsets, registers matching read and
 * write requests, and then starts reading. setLowerValue and setUpperValue call each other to keep
 * the gap. The clamp overrides give the base class the same limits for its second lower and upper
 * values. All four view factories return a new M2857_550InputView bound to this data object.
 */
package wago.jumpflex.module.data;

import android.content.Context;

import wago.jumpflex.module.analogoutput.DigitalOutputModuleView;
import wago.jumpflex.module.analogoutput.RelayOutputView;
import wago.jumpflex.module.analogoutput.M2857_550InputView;
import wago.jumpflex.module.analogoutput.AnalogOutputView;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;

/**
 * Module with a lower/upper pair kept at least 10 apart. In mode 0 lower is 0 to 90 and upper is
 * 10 to 100. In mode 1 lower is -100 to 90 and upper is -90 to 100.
 */
public class M2857_550Data extends FlexExpertSettings {
    protected int modeIndex = -1;
    protected int lowerIndex = -1;
    protected int upperIndex = -1;
    protected int stepIndex = -1;
    protected int presetIndex = -1;

    public M2857_550Data(DeviceData deviceData) {
        super(deviceData);
        initRegisters();
    }

    private void initRegisters() {
        descriptionOffset = 8;
        modeRegister = 62;
        minRegister = 112;
        maxRegister = 116;
        stepRegister = 124;
        rateRegister = 128;
        durationRegister = 132;
        delayRegister = 136;
        presetMode = 64;
        scaleA = 228;
        scaleB = 232;
        intervalMs = 250;
        timeoutMs = 252;
        sensitivity = 254;
        capacity = 246;
        maxCount = 508;
        angleDegrees = 508;
        thresholdPercent = 508;
        typeIndex = 260;
        scaleC = 264;
        scaleD = 272;
        timestampA = 268;
        timestampB = 276;
        maxDelay = 508;
        typeSelector = 68;
        scaleE = 300;
        scaleF = 304;
        limitL = 322;
        limitM = 324;
        modeO = 332;
        scaleP = 336;
        scaleQ = 344;
        timestampR = 340;
        timestampS = 348;
        countT = 314;
        countU = 326;
        countV = 318;

        lowerIndex = 168;
        upperIndex = 172;
        modeIndex = 190;
        stepIndex = 188;

        // presetIndex is read but gets no write request. Its two words feed getPasswordLimit.
        presetIndex = 72;

        // Lengths are in words, and offsets advance two per word: the two words read at
        // presetIndex are used at +0 and +2. So one request spans neighbouring fields. 4 words
        // from lowerIndex 168 end at 175 and take in upperIndex 172. 2 words from stepIndex 188
        // take in modeIndex 190. 4 words from modeRegister 62 take in presetMode 64 and
        // typeSelector 68. Fields without a request of their own, such as maxRegister or scaleD,
        // are covered the same way.
        addReadRequest(descriptionOffset, 16);
        addReadRequest(modeRegister, 4);
        addReadRequest(minRegister, 4);
        addReadRequest(stepRegister, 8);
        addReadRequest(lowerIndex, 4);
        addReadRequest(stepIndex, 2);
        addReadRequest(scaleA, 4);
        addReadRequest(capacity, 1);
        addReadRequest(intervalMs, 3);
        addReadRequest(typeIndex, 1);
        addReadRequest(scaleC, 8);
        addReadRequest(scaleE, 4);
        addReadRequest(countV, 1);
        addReadRequest(limitL, 3);
        addReadRequest(countT, 1);
        addReadRequest(modeO, 1);
        addReadRequest(scaleP, 8);
        addReadRequest(presetIndex, 2);

        // The write list repeats the read list in the same order, less presetIndex, so each field
        // read here can be written back through the request that covers it.
        addWriteRequest(descriptionOffset, 16);
        addWriteRequest(modeRegister, 4);
        addWriteRequest(minRegister, 4);
        addWriteRequest(stepRegister, 8);

        addWriteRequest(lowerIndex, 4);
        addWriteRequest(stepIndex, 2);
        addWriteRequest(scaleA, 4);
        addWriteRequest(capacity, 1);
        addWriteRequest(intervalMs, 3);
        addWriteRequest(typeIndex, 1);
        addWriteRequest(scaleC, 8);
        addWriteRequest(scaleE, 4);
        addWriteRequest(countV, 1);
        addWriteRequest(limitL, 3);
        addWriteRequest(countT, 1);
        addWriteRequest(modeO, 1);
        addWriteRequest(scaleP, 8);

        // Called only after both request lists are complete.
        startReading();
    }

    /**
     * Cases 0, 1, 2 and 4 write the value itself as the selector word. All other values go to the
     * base class.
     */
    @Override
    public void setTypeSelector(int value) {
        switch (value) {
            case 0:
                setWordMasked(typeSelector, 0b0000000000000000);
                break;
            case 1:
                setWordMasked(typeSelector, 0b0000000000000001);
                break;
            case 2:
                setWordMasked(typeSelector, 0b0000000000000010);
                break;
            case 3:
                super.setTypeSelector(value);
                break;
            case 4:
                setWordMasked(typeSelector, 0b0000000000000100);
                break;
            case 5:
                super.setTypeSelector(value);
                break;
            case 6:
                super.setTypeSelector(value);
                break;
            case 7:
                super.setTypeSelector(value);
                break;
            default:
                super.setTypeSelector(value);
                break;
        }
    }

    /**
     * Cases 0 to 3 and 6 write the value itself. Cases 4, 5 and any other value go to the base
     * class.
     */
    @Override
    public void setPresetMode(int value) {
        switch (value) {
            case 0:
                setWordMasked(presetMode, 0b0000000000000000);
                break;
            case 1:
                setWordMasked(presetMode, 0b0000000000000001);
                break;
            case 2:
                setWordMasked(presetMode, 0b0000000000000010);
                break;
            case 3:
                setWordMasked(presetMode, 0b0000000000000011);
                break;
            case 4:
                super.setPresetMode(value);

                break;
            case 5:
                super.setPresetMode(value);
                break;
            case 6:
                setWordMasked(presetMode, 6);
                break;
            default:
                super.setPresetMode(value);
                break;
        }
    }
    /**
     * Returns the smaller of lower and upper. If they are equal, lower is returned.
     */
    public float getMinimum() {
        // Example: lower 30 and upper 20 give 20. A NaN in either field makes the comparison
        // false, so upper is returned.
        return (getLowerRaw() <= getUpperRaw()) ? getLowerRaw() : getUpperRaw();
    }


    @Override
    protected float toRegisters(float value){
        // Uses the lower-value limits. A mode word other than 0 or 1 leaves the value unclamped.
        switch (getMode()) {
            // Example: mode 0 turns -5 into 0 and 95 into 90. Mode 1 keeps -5 and turns -120 into
            // -100.
            case 0:
                if (value < 0.0f) {
                    value = 0.0f;
                } else if (value > 90.0f) {
                    value = 90.0f;
                }
                break;
            case 1:
                if (value < -100.0f) {
                    value = -100.0f;
                } else if (value > 90.0f) {
                    value = 90.0f;
                }
                break;
        }
        return value;
    }

    /**
     * The second lower value shares the lower-value limits.
     */
    @Override
    protected float clampSecondLower(float value) {
        return toRegisters(value);
    }

    /**
     * The second upper value shares the upper-value limits of clampToBounds.
     */
    @Override
    protected float clampSecondUpper(float value) {
        return clampToBounds(value);
    }
    public boolean isLowerSet() {
        return isFloatSynced(lowerIndex);
    }

    public boolean isUpperSet() {
        return isFloatSynced(upperIndex);
    }

    public boolean isModeSet() {
        return isWordSynced(modeIndex);
    }

    public boolean isStepSet() {
        return isWordSynced(stepIndex);
    }

    /**
     * Only the mode word changes here. Stored lower and upper values are not clamped again.
     */
    public void setMode(int mode) {
        // Example: 5 is stored as 1 and -3 as 0. getMode still returns whatever word is stored,
        // including one read from the module outside 0 and 1.
        if (mode < 0) {
            mode = 0;
        } else if (mode > 1) {
            mode = 1;
        }
        setWordMasked(modeIndex, mode);
    }

    public int getMode() {
        return getWord(modeIndex);
    }

    public float getLowerRaw() {
        return getFloat(lowerIndex);
    }
    public float getUpperRaw() {
        return getFloat(upperIndex);
    }

    // keeps the upper value at least 10 above the lower value
    public void setLowerValue(float value) {
        // Lower limits are the upper limits minus 10, so pushing the upper value never clamps it.
        // This value is written first and the partner then. Example in mode 0: with upper 50, a
        // lower of 45 moves upper to 55. The nested call then finds the new lower 10 below and
        // does not call back, even when the stored pair was less than 10 apart.
        switch (getMode()) {
            case 0:
                if (value < 0.0f) {
                    value = 0.0f;
                } else if (value > 90.0f) {
                    value = 90.0f;
                }
                break;
            case 1:
                if (value < -100.0f) {
                    value = -100.0f;
                } else if (value > 90.0f) {
                    value = 90.0f;
                }
                break;
        }
        setFloat(lowerIndex, value);
        // Equality keeps the gap. With upper 50, a lower of 40 leaves upper alone, while 40.5
        // pushes it to 50.5. In a mode other than 0 or 1 neither setter clamps, but the gap is
        // still kept.
        if (value > (getUpperRaw() - 10.0f)) {
            setUpperValue(value + 10.0f);
        }
    }

    public int getStepRaw() {
        return getWord(stepIndex);
    }

    /**
     * Unlike the other modules, 0 is allowed. The range is 0 to 30.
     */
    public void setStep(int step) {
        // Example: 45 is stored as 30 and -2 as 0.
        if (step < 0) {
            step = 0;
        } else if (step > 30) {
            step = 30;
        }
        setWordMasked(stepIndex, step);
    }

    // keeps the lower value at least 10 below the upper value
    public void setUpperValue(float value) {
        // Upper limits are the lower limits plus 10, so pushing the lower value never clamps it.
        // Example in mode 0: with lower 40, an upper of 45 moves lower to 35 before upper is
        // written.
        switch (getMode()) {
            case 0:
                if (value < 10.0f) {
                    value = 10.0f;
                } else if (value > 100.0f) {
                    value = 100.0f;
                }
                break;
            case 1:
                if (value < -90.0f) {
                    value = -90.0f;
                } else if (value > 100.0f) {
                    value = 100.0f;
                }
                break;
        }
        // Upper is written only after this call, so the nested setLowerValue compares against the
        // old upper. Example in mode 0: stored lower 40 and upper 42, new upper 45. Lower becomes
        // 35. Since 35 > 42 - 10, setUpperValue(45) runs once more, finds 45 not below 35 + 10,
        // and writes 45. Back here, 45 is written again and the recursion ends.
        if (value < (getLowerRaw() + 10.0f)) {
            setLowerValue(value - 10.0f);
        }
        setFloat(upperIndex, value);
    }

    /**
     * Returns the larger of lower and upper, whichever field holds it.
     */
    public float getMaximum() {
        // As in getMinimum, a NaN in either field makes the comparison false and picks upper.
        return getLowerRaw() >= getUpperRaw() ? getLowerRaw() : getUpperRaw();
    }

    @Override
    protected float clampToBounds(final float value) {
        float result = value;
        // Uses the upper-value limits. A mode word other than 0 or 1 passes the value through.
        switch (getMode()) {
            // Example: mode 0 turns 5 into 10 and 120 into 100. Mode 1 keeps 5 and turns -95 into
            // -90.
            case 0:
                if (result < 10.0f) {
                    result = 10.0f;
                } else if (result > 100.0f) {
                    result = 100.0f;
                }
                break;
            case 1:
                if (result < -90.0f) {
                    result = -90.0f;
                } else if (result > 100.0f) {
                    result = 100.0f;
                }
                break;
        }
        return result;
    }

    /**
     * Only four bits of the first word count, so the result runs from 0 to 0xFFFFF (1048575). The
     * 0xffff mask keeps the second word non-negative even if getShadowWord returns a sign-extended
     * value.
     */
    @Override
    public long getPasswordLimit() {
        // The high nibble comes from the first word and the low 16 bits from the word two index
        // units later. Example: 0x0003 and 0x1234 give 201268.
        return ((long)(getShadowWord(presetIndex + 0) & 0x000f) << 16) + (getShadowWord(presetIndex + 2) & 0xffff);
    }

    @Override
    public ModuleBaseView createView(final Context context) {
        // Each of the four overrides compiles only because M2857_550InputView is assignable to
        // ModuleBaseView, AnalogOutputView, DigitalOutputModuleView and RelayOutputView.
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
    public M2857_550InputView createModuleView(Context context) {
        return new M2857_550InputView(context, this);
    }
}
