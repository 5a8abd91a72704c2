/*
 * Holds ramp-style settings on top of AltScaledInputData. The constructor maps fixed offsets onto
 * inherited names and onto this class's index fields, registers the read and write blocks and
 * starts reading. A mode byte at modeIndex selects one of three caps, and setMode lowers the two
 * limits and both alt values to fit the new mode. setLowerLimit and setUpperLimit call each other
 * to keep the 100 gap, and toRegisters applies only the mode cap. All three view factories return
 * one M552InputView.
 */
package wago.jumpflex.module.config;

import android.content.Context;
import wago.jumpflex.module.analogoutput2.AnalogDigitalOutputView;
import wago.jumpflex.module.analogoutput2.M552InputView;
import wago.jumpflex.module.analogoutput2.ReplacementValueOutputView;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;

/**
 * Ramp settings with two float limits that the setters keep at least 100 apart, each capped by the
 * range the mode byte selects.
 */
public class M552Data extends AltScaledInputData {
    /**
     * These all start at -1 and are replaced in initRegisters during construction, before any read
     * or write request refers to them.
     */
    protected int lowIndex = -1;
    protected int highIndex = -1;
    protected int stepIndex = -1;
    protected int modeIndex = -1;
    protected int delayIndex = -1;
    protected int flagIndex = -1;

    public M552Data(DeviceData bundle) {
        super(bundle);
        initRegisters();
    }

    private void initRegisters() {
        // Some offsets have no request of their own, among them lowerBound, midBound, auxBound1,
        // auxBound2, altB, altFlagBit, rangeFlagBit, highIndex and stepIndex. Changing a block's
        // start or count can leave one of them outside every block.
        rangeFlagBit = 156;
        startValue = 98;
        lowerBound = 102;
        upperBound = 108;
        midBound = 112;
        auxBound1 = 116;
        auxBound2 = 120;
        altA = 144;
        altB = 148;
        altFlagBit = 152;
        lowIndex = 62;
        highIndex = 66;
        stepIndex = 90;
        modeIndex = 154;
        delayIndex = 89;
        flagIndex = 158;
        // Every block read here is also written back, except the word pair at flagIndex, which is
        // only read. Reading starts only after all requests are registered.
        addReadRequest(10, 12);
        addReadRequest(34, 4);
        addReadRequest(modeIndex, 2);
        addReadRequest(lowIndex, 4);
        addReadRequest(delayIndex, 1);
        addReadRequest(startValue, 4);
        addReadRequest(upperBound, 8);
        addReadRequest(altA, 5);
        addReadRequest(flagIndex, 2);
        addWriteRequest(10, 12);
        addWriteRequest(34, 4);
        addWriteRequest(modeIndex, 2);
        addWriteRequest(lowIndex, 4);
        addWriteRequest(delayIndex, 1);
        addWriteRequest(startValue, 4);
        addWriteRequest(upperBound, 8);
        addWriteRequest(altA, 5);
        super.startReading();
    }

    /**
     * Both scaleValue and clampToScale pass their value through unchanged.
     */
    @Override
    protected float scaleValue(float value) {
        return value;
    }

    @Override
    protected float clampToScale(float value) {
        return value;
    }

    @Override
    protected float toRegisters(float value) {
        // Negative values become 0. The upper cap depends on the mode: 500, 5000 or 1000 for modes
        // 0, 1 and 2.
        if (value < 0) {
            value = 0;
        } else {
            // getModeIndex only returns 0..2, so one of the cases applies to every non-negative
            // value.
            switch (getModeIndex()) {
                case 0:
                    if (value > 500) value = 500;
                    break;
                case 1:
                    if (value > 5000) value = 5000;
                    break;
                case 2:
                    if (value > 1000) value = 1000;
                    break;
            }
        }
        return value;
    }

    @Override
    public ReplacementValueOutputView createInputView(Context context) {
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

    /**
     * Each call builds a new M552InputView that receives this object. The three overrides above
     * need it to be assignable to each of their return types.
     */
    public M552InputView createModuleView(Context context) {
        return new M552InputView(context, this);
    }

    @Override
    public long getPasswordLimit() {
        return ((long) (getShadowWord(flagIndex) & 0) << 16) + (getShadowWord(flagIndex + 2) & 0x3ff);
    }

    /**
     * Reports whether the mode byte is synced, not any enable flag.
     */
    public boolean isEnabled() {
        return isByteSynced(modeIndex);
    }

    /**
     * Stores at highIndex, kept between 100 and the mode cap. If that would come within 100 of the
     * value at lowIndex, that value is pushed down first. Example in mode 0 with low 300 and high
     * 600: setLowerLimit(350) sets low to 250, then high to 350.
     */
    public void setLowerLimit(float value) {
        if (value < 100) {
            value = 100;
        }
        switch (getModeIndex()) {
            case 0:
                if (value > 500) value = 500;
                break;
            case 1:
                if (value > 5000) value = 5000;
                break;
            case 2:
                if (value > 1000) value = 1000;
                break;
        }
        // keep at least 100 between the low and the high value
        if (value < getLowValue() + 100) {
            // This runs before the new value is written, so the partner's own gap check still sees
            // the old value at highIndex.
            setUpperLimit(value - 100);
        }
        setFloat(highIndex, value);
    }

    /**
     * Stores at lowIndex. The caps sit 100 below setLowerLimit's caps, which leaves room for the
     * required gap.
     */
    public void setUpperLimit(float value) {
        // Example in mode 0 with low 200 and high 350: setUpperLimit(300) exceeds 250, so
        // setLowerLimit(400) runs first. It stores high 400, because 400 is not below the old low
        // plus 100, which is 300. Then low is stored as 300.
        if (value < 0) {
            value = 0;
        }
        switch (getModeIndex()) {
            case 0:
                if (value > 400) value = 400;
                break;
            case 1:
                if (value > 4900) value = 4900;
                break;
            case 2:
                if (value > 900) value = 900;
                break;
        }
        // This mirrors setLowerLimit: the value at highIndex is raised to keep the 100 gap before
        // this value is written.
        if (value > getHighValue() - 100) {
            setLowerLimit(value + 100);
        }
        setFloat(lowIndex, value);
    }

    /**
     * Checks the sync state of stepIndex, the byte that setSpeedLevel writes.
     */
    public boolean isFlagSet() {
        return isByteSynced(stepIndex);
    }

    public boolean isLowSet() {
        return isFloatSynced(lowIndex);
    }

    public float getLowValue() {
        return getFloat(lowIndex);
    }

    public boolean isHighSet() {
        return isFloatSynced(highIndex);
    }

    public float getHighValue() {
        return getFloat(highIndex);
    }

    public boolean isDelaySet() {
        return isByteSynced(delayIndex);
    }

    /**
     * Returns the smaller of the two limits, whichever slot holds it.
     */
    public float getMinimum() {
        return getLowValue() <= getHighValue() ? getLowValue() : getHighValue();
    }

    /**
     * Example: low 300 with high 200 returns 300.
     */
    public float getMaximum() {
        return getLowValue() >= getHighValue() ? getLowValue() : getHighValue();
    }

    /**
     * The delay is kept in 0..30.
     */
    public void setDelay(int value) {
        if (value < 0)
            value = 0;
        else if (value > 30) {
            value = 30;
        }
        setByte(delayIndex, value);
    }

    public int getModeIndex() {
        // Masking leaves 0..3, so the lower check never fires. Code 3, which is how mode 2 is
        // stored, reads back as 2.
        int value = getByte(modeIndex) & 0x03;
        if (value < 0)
            value = 0;
        else if (value >= 3)
            value = 2;

        return value;
    }

    /**
     * Returns the raw byte at stepIndex, which setSpeedLevel writes as 0 or 1.
     */
    public int getStepIndex() {
        return getByte(stepIndex);
    }

    /**
     * Returns the raw byte that setDelay keeps within 0..30.
     */
    public int getDelayIndex() {
        return getByte(delayIndex);
    }

    /**
     * Only 0 and 1 are stored.
     */
    public void setSpeedLevel(int value) {
        if (value < 0)
            value = 0;
        else if (value > 1) {
            value = 1;
        }

        setByte(stepIndex, value);
    }

    /**
     * Input is clamped to 0..2 first, so 9 selects mode 2 and -1 selects mode 0.
     */
    public void setMode(int value) {
        if (value < 0)
            value = 0;
        else if (value > 2) {
            value = 2;
        }

        switch (value) {
            case 0:
                // The mode byte is written first so the limit setters below cap against the new
                // mode. In each mode the low side is pulled 100 under the high side's target, so
                // both values fit with the gap.
                setByte(modeIndex, value);
                // Low is adjusted before high. Example in mode 0 with low 450 and high 600: low
                // becomes 400 without touching high, then high becomes 500 because 500 is not
                // below 400 + 100.
                if (getLowValue() > 400)
                    setUpperLimit(400);
                if (getHighValue() > 500)
                    setLowerLimit(500);
                // The alt values get the same target as the high side.
                if (getAltA() > 500)
                    setAltA(500);
                if (getAltB() > 500)
                    setAltB(500);
                break;
            case 1:
                setByte(modeIndex, value);
                // Mode 1 pulls the values to 1900 and 2000, below the 4900 and 5000 caps the
                // setters allow in this mode.
                if (getLowValue() > 1900)
                    setUpperLimit(1900);
                if (getHighValue() > 2000)
                    setLowerLimit(2000);
                if (getAltA() > 2000)
                    setAltA(2000);
                if (getAltB() > 2000)
                    setAltB(2000);
                break;
            case 2:
                // mode 2 is stored as code 3
                setByte(modeIndex, value + 1);
                if (getLowValue() > 900)
                    setUpperLimit(900);
                if (getHighValue() > 1000)
                    setLowerLimit(1000);
                if (getAltA() > 1000)
                    setAltA(1000);
                if (getAltB() > 1000)
                    setAltB(1000);
                break;
        }
    }
}
