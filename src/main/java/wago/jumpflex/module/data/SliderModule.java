package wago.jumpflex.module.data;

import android.content.Context;

import wago.jumpflex.module.analog.view.AdvancedSettingsView;
import wago.jumpflex.module.analog.view.ExpertSettingsView;
import wago.jumpflex.module.analogoutput.InputModuleView;
import wago.jumpflex.module.analog.view.SettingsView;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;

/**
 * Module with a lower/upper pair kept at least 10 apart. In mode 0 lower is 0 to 90 and upper is
 * 10 to 100. In mode 1 lower is -100 to 90 and upper is -90 to 100.
 */
public class SliderModule extends FlexExpertSettings {
    protected int modeIndex = -1;
    protected int lowerIndex = -1;
    protected int upperIndex = -1;
    protected int stepIndex = -1;
    protected int presetIndex = -1;

    public SliderModule(DeviceData deviceData) {
        super(deviceData);
        initRegisters();
    }

    private void initRegisters() {
        baseSettingsRegister = 8;
        statusRegister = 62;
        inputRangeRegister = 112;
        inputRangeEndRegister = 116;
        outputRangeRegister = 124;
        outputRangeEndRegister = 128;
        limitRegister = 132;
        limitEndRegister = 136;
        presetModeRegister = 64;
        scaleStartRegister = 228;
        scaleTargetStartRegister = 232;
        filterRegister = 250;
        filterTimeRegister = 252;
        filterExtraRegister = 254;
        errorModeRegister = 246;
        offsetRegister = 508;
        offsetEndRegister = 508;
        offsetModeRegister = 508;
        userScaleRegister = 260;
        userScaleStartRegister = 264;
        userScaleTargetStartRegister = 272;
        scaleEndRegister = 268;
        scaleTargetEndRegister = 276;
        userScaleOptionRegister = 508;
        typeSelector = 68;
        secondScaleStartRegister = 300;
        secondScaleTargetStartRegister = 304;
        secondFilterRegister = 322;
        secondFilterTimeRegister = 324;
        secondUserScaleRegister = 332;
        secondUserScaleStartRegister = 336;
        secondUserScaleTargetStartRegister = 344;
        secondScaleEndRegister = 340;
        secondScaleTargetEndRegister = 348;
        secondUserScaleOptionRegister = 314;
        secondFilterExtraRegister = 326;
        secondErrorModeRegister = 318;

        lowerIndex = 168;
        upperIndex = 172;
        modeIndex = 190;
        stepIndex = 188;

        // presetIndex is read but gets no write request. Its two words feed getPasswordLimit.
        presetIndex = 72;

        addReadRequest(baseSettingsRegister, 16);
        addReadRequest(statusRegister, 4);
        addReadRequest(inputRangeRegister, 4);
        addReadRequest(outputRangeRegister, 8);
        addReadRequest(lowerIndex, 4);
        addReadRequest(stepIndex, 2);
        addReadRequest(scaleStartRegister, 4);
        addReadRequest(errorModeRegister, 1);
        addReadRequest(filterRegister, 3);
        addReadRequest(userScaleRegister, 1);
        addReadRequest(userScaleStartRegister, 8);
        addReadRequest(secondScaleStartRegister, 4);
        addReadRequest(secondErrorModeRegister, 1);
        addReadRequest(secondFilterRegister, 3);
        addReadRequest(secondUserScaleOptionRegister, 1);
        addReadRequest(secondUserScaleRegister, 1);
        addReadRequest(secondUserScaleStartRegister, 8);
        addReadRequest(presetIndex, 2);

        addWriteRequest(baseSettingsRegister, 16);
        addWriteRequest(statusRegister, 4);
        addWriteRequest(inputRangeRegister, 4);
        addWriteRequest(outputRangeRegister, 8);

        addWriteRequest(lowerIndex, 4);
        addWriteRequest(stepIndex, 2);
        addWriteRequest(scaleStartRegister, 4);
        addWriteRequest(errorModeRegister, 1);
        addWriteRequest(filterRegister, 3);
        addWriteRequest(userScaleRegister, 1);
        addWriteRequest(userScaleStartRegister, 8);
        addWriteRequest(secondScaleStartRegister, 4);
        addWriteRequest(secondErrorModeRegister, 1);
        addWriteRequest(secondFilterRegister, 3);
        addWriteRequest(secondUserScaleOptionRegister, 1);
        addWriteRequest(secondUserScaleRegister, 1);
        addWriteRequest(secondUserScaleStartRegister, 8);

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
                setWordMasked(presetModeRegister, 0b0000000000000000);
                break;
            case 1:
                setWordMasked(presetModeRegister, 0b0000000000000001);
                break;
            case 2:
                setWordMasked(presetModeRegister, 0b0000000000000010);
                break;
            case 3:
                setWordMasked(presetModeRegister, 0b0000000000000011);
                break;
            case 4:
                super.setPresetMode(value);

                break;
            case 5:
                super.setPresetMode(value);
                break;
            case 6:
                setWordMasked(presetModeRegister, 6);
                break;
            default:
                super.setPresetMode(value);
                break;
        }
    }
    /**
     * Returns the smaller of lower and upper. If they are equal, lower is returned.
     */
    public float initDefaults() {
        return (getLowerRaw() <= getUpperRaw()) ? getLowerRaw() : getUpperRaw();
    }


    @Override
    protected float toRegisters(float value){
        // Uses the lower-value limits. A mode word other than 0 or 1 leaves the value unclamped.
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
        // The partner is written first and this value last. Example in mode 0: with upper 50, a
        // lower of 45 moves upper to 55. When the stored pair is already 10 or more apart, the
        // nested call does not call back.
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
        if (value > (getUpperRaw() - 10.0f)) {
            setUpperValue(value + 10.0f);
        }
        setFloat(lowerIndex, value);
    }

    public int getStepRaw() {
        return getWord(stepIndex);
    }

    /**
     * Unlike the other modules, 0 is allowed. The range is 0 to 30.
     */
    public void setStep(int step) {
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
        if (value < (getLowerRaw() + 10.0f)) {
            setLowerValue(value - 10.0f);
        }
        setFloat(upperIndex, value);
    }

    /**
     * Returns the larger of lower and upper, whichever field holds it.
     */
    public float getUpperBound() {
        return getLowerRaw() >= getUpperRaw() ? getLowerRaw() : getUpperRaw();
    }

    @Override
    protected float clampToBounds(final float value) {
        float result = value;
        // Uses the upper-value limits. A mode word other than 0 or 1 passes the value through.
        switch (getMode()) {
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

    @Override
    public long getPasswordLimit() {
        // The high nibble comes from the first word and the low 16 bits from the word two index
        // units later. Example: 0x0003 and 0x1234 give 201268.
        return ((long)(getRawWord(presetIndex + 0) & 0x000f) << 16) + (getRawWord(presetIndex + 2) & 0xffff);
    }

    @Override
    public ModuleBaseView createView(final Context context) {
        return createModuleView(context);
    }

    @Override
    public SettingsView createSettingsView(final Context context) {
        return createModuleView(context);
    }

    @Override
    public AdvancedSettingsView createAdvancedView(final Context context) {
        return createModuleView(context);
    }

    @Override
    public ExpertSettingsView createExpertView(final Context context) {
        return createModuleView(context);
    }

    /**
     * One view class serves all four view kinds. Each call creates a new view.
     */
    public InputModuleView createModuleView(Context context) {
        return new InputModuleView(context, this);
    }
}
