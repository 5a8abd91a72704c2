/*
 * Holds a module's settings for a dose mode, a signed time and count pair, a scale, a unit, a rate
 * and a repeat count, on top of ModeSettings. The constructor points the inherited value slots at
 * this module's offsets, queues read and write blocks and starts reading. updateMode derives
 * currentMode from the code byte and the scale after a validated read, after a packet build, at
 * initialization and before each data read is announced, while setDoseMode sets it directly.
 * minLimit and maxLimit follow the mode. After every time or count write, enforceLimits keeps
 * count a fixed gap above time and both inside those limits.
 */
package wago.jumpflex.module.config;

import android.content.Context;
import wago.jumpflex.modbus.ModbusRequest;
import wago.jumpflex.module.analogoutput2.M801InputView;
import wago.jumpflex.module.common.context.DataReadException;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;

/**
 * The selected mode (currentMode) can differ from the code byte stored at doseIndex.
 */
public class M801Data extends ModeSettings {
    /**
     * Together with maxLimit this bounds the time and count words: -200..850 in most modes,
     * 0..1000 in mode 4 and 0..4500 in mode 5.
     */
    private int minLimit = 0;
    /**
     * maxLimit is 100 until setDoseMode or a read of the settings sets a range.
     */
    private int maxLimit = 1000 / 10;
    /**
     * This is what getMode returns. Mode 6 is the custom mode, used when the scale does not match
     * the preset of the stored code.
     */
    private int currentMode = 0;
    /**
     * These offsets stay -1 until initRegisters assigns them.
     */
    protected int timeIndex = -1;
    protected int countIndex = -1;
    protected int doseIndex = -1;
    protected int unitIndex = -1;
    protected int rateIndex = -1;
    protected int repeatIndex = -1;
    protected int scaleIndex = -1;
    protected int codeIndex = -1;

    public M801Data(DeviceData bundle) {
        super(bundle);
        initRegisters();
    }

    /**
     * These fields are reassigned after the parent constructor has run with its own defaults.
     * setValueFEnabled(true) enables value F. The code words at codeIndex are read but never
     * written.
     */
    private void initRegisters() {
        autoModeBit = 78;
        lockBit = 79;
        valueAIndex = 46;
        valueBIndex = 50;
        valueCIndex = 58;
        valueDIndex = 54;
        valueEIndex = 62;
        valueFIndex = 66;
        super.setValueFEnabled(true);
        timeIndex = 42;
        countIndex = 44;
        rateIndex = 70;
        unitIndex = 75;
        doseIndex = 76;
        repeatIndex = 77;
        scaleIndex = 80;
        codeIndex = 88;
        addReadRequest(10, 16);
        // Fourteen units from timeIndex at 42 end at 55, so this block also covers countIndex at
        // 44 and the value slots at 46, 50 and 54.
        addReadRequest(timeIndex, 14);
        addReadRequest(rateIndex, 5);
        addReadRequest(scaleIndex, 2);
        addReadRequest(codeIndex, 2);
        addWriteRequest(10, 16);
        addWriteRequest(timeIndex, 14);
        addWriteRequest(rateIndex, 5);
        addWriteRequest(scaleIndex, 2);
        super.startReading();
    }

    /**
     * Time is kept in minLimit up to maxLimit minus a gap: 100 in modes 4 and 5, otherwise 50.
     * Count is then kept in time+gap up to maxLimit. Capping time first keeps the count range from
     * being empty. Example in mode 0 (-200..850): a time of 900 becomes 800, and count becomes
     * 850.
     */
    private void enforceLimits() {
        if (getTimeValue() < minLimit) {
            // The setters call back into this method; the second pass finds the values in range
            // and changes nothing.
            setTimeValue(minLimit, false);
        } else {
            switch (getMode()) {
                case 4:
                case 5:
                    if (getTimeValue() > maxLimit - 100)
                        setTimeValue(maxLimit - 100, false);
                    break;
                default:
                    if (getTimeValue() > maxLimit - 50)
                        setTimeValue(maxLimit - 50, false);
                    break;
            }
        }
        switch (getMode()) {
            case 4:
            case 5:
                if (getCountValue() < getTimeValue() + 100)
                    setCountValue(getTimeValue() + 100, false);
                break;
            default:
                if (getCountValue() < getTimeValue() + 50)
                    setCountValue(getTimeValue() + 50, false);
        }
        // Count is capped last, so when time sits at its own cap the count ends exactly at
        // maxLimit. In mode 4 that gives a time of 900 and a count of 1000.
        if (getCountValue() > maxLimit)
            setCountValue(maxLimit, false);
    }

    // codes 0 and 2 only keep their preset while the scale matches, otherwise the mode is custom;
    // the limits follow the mode as setDoseMode sets them
    private void updateMode() {
        int scaleValue = getScale();
        int doseValue = getByte(doseIndex);
        switch (doseValue) {
            case 0:
                // Example: code 0 with a stored scale of 1.5 (getScale 150) gives mode 6, while a
                // scale of 1.0 keeps mode 0.
                currentMode = scaleValue == 100 ? 0 : 6;
                break;
            case 2:
                currentMode = scaleValue == 500 ? 2 : 6;
                break;
            default:
                currentMode = doseValue;
        }
        // Any code other than 4 or 5, unknown codes included, gets -200..850.
        minLimit = (currentMode == 4 || currentMode == 5) ? 0 : -200;
        maxLimit = currentMode == 4 ? 1000 : currentMode == 5 ? 4500 : 850;
    }

    private void setTimeValue(int value, boolean sync) {
        // The word is written first and the limits are applied afterwards. In mode 0,
        // setTime(-500) therefore ends as -200.
        setWord(timeIndex, value);
        enforceLimits();
    }

    private void setCountValue(int value, boolean sync) {
        // Example in mode 0 with a time of 100: setCount(0) is raised to 150 by the gap rule.
        setWord(countIndex, value);
        enforceLimits();
    }

    @Override
    public DataReadException.ErrorCode validate(byte[] buffer) {
        DataReadException.ErrorCode result = super.validate(buffer);
        if (result == DataReadException.ErrorCode.NO_ERROR) {
            // The mode is only rederived after a read that validated without error.
            updateMode();
        }
        return result;
    }

    @Override
    protected void buildPacket(ModbusRequest packet) {
        super.buildPacket(packet);
        // Because the mode is rederived here, a setDoseMode(6) choice lasts only while the scale
        // differs from the stored code's preset. At scale 100 the stored code is 0 and the mode
        // reverts to 0, while at scale 200 it stays 6.
        updateMode();
    }

    @Override
    protected void notifyInitialized() {
        super.notifyInitialized();
        // The mode and limits are derived once the parent reports initialization, so getMode
        // reflects the device before any user change.
        updateMode();
    }

    @Override
    protected void notifyDataRead(ModbusRequest request) {
        // The mode is derived before the read is announced, so the view shows the device's mode.
        updateMode();
        super.notifyDataRead(request);
    }

    @Override
    public long getPasswordLimit() {
        // Builds a 20-bit value. The low 4 bits of the word at codeIndex+2 become bits 16 to 19,
        // and the word at codeIndex gives the low 16 bits. Example: 0x0012 and 0x1234 give
        // 0x21234.
        return (0x00000000000f0000L & ((long) ((0x0000000f & (long) getShadowWord(this.codeIndex + 2)) << 16)))
                + (0x000000000000ffffL & ((long) getShadowWord(this.codeIndex)));
    }

    @Override
    public ModuleBaseView createView(Context context) {
        return new M801InputView(context, this);
    }

    public void setUnit(int value) {
        if (value < 0) {
            value = 0;
        } else if (value > 2) {
            value = 2;
        }
        // Clamped to 0..2, so 5 is stored as 2 and -1 as 0.
        setByte(unitIndex, value);
    }

    public void setTime(int value) {
        setTimeValue(value, true);
    }

    public void setCount(int value) {
        setCountValue(value, true);
    }

    public void setDose(int scale) {
        if (scale < 10) {
            scale = 10;
        } else if (scale > 2000) {
            scale = 2000;
        }
        // The scale is rounded to the nearest 10 and stored divided by 100. Example: 1234 becomes
        // 1230, stored as 12.3; 1235 becomes 1240.
        scale = Math.round(scale / 10.0f) * 10;
        setFloat(scaleIndex, scale / 100.0f);
        // A preset scale leaves currentMode and the code byte untouched. setDose(500) while in
        // mode 0 stores 5.0, but getMode stays 0 until updateMode next runs, finds code 0 with
        // scale 500, and reports 6.
        switch (scale) {
            case 100:
                break;
            case 200:
                break;
            case 500:
                break;
            case 1000:
                break;
            // Any scale other than the four presets switches to the custom mode 6.
            default:
                // setDoseMode(6) never calls setDose, and setDoseMode(0..3) passes only preset
                // scales, so these two methods cannot call each other in a loop.
                setDoseMode(6);
                break;
        }
    }

    public void clampLevel(float value) {
        if (value < 0) {
            value = 0;
        } else if (value > 50.0f) {
            value = 50.0f;
        }
        // This stores the same float register that getRate and isRateSet read.
        setFloat(rateIndex, value);
    }

    /**
     * Clamped to 1..50, so 0 becomes 1 and 80 becomes 50.
     */
    public void setRepeatCount(int value) {
        if (value < 1) {
            value = 1;
        } else if (value > 50) {
            value = 50;
        }
        setByte(repeatIndex, value);
    }

    public boolean isUnitSet() {
        return isByteSynced(unitIndex);
    }

    public int getUnit() {
        return getByte(unitIndex);
    }

    public boolean isTimeSet() {
        return isWordSynced(timeIndex);
    }

    public int getTimeValue() {
        // The word is read as signed, so a time at the -200 floor reads back negative.
        return getSignedWord(timeIndex);
    }

    public boolean isCountSet() {
        return isWordSynced(countIndex);
    }

    public int getCountValue() {
        // Read signed like the time, so counts down to -150 (the -200 floor plus the gap of 50)
        // come back negative.
        return getSignedWord(countIndex);
    }

    public boolean isRateSet() {
        return isFloatSynced(rateIndex);
    }

    public float getRate() {
        return getFloat(rateIndex);
    }

    public boolean isRepeatSet() {
        return isByteSynced(repeatIndex);
    }

    public int getRepeatCount() {
        return getByte(repeatIndex);
    }

    public int getRepeatMinutes() {
        // Example: a count of 50 gives 3000.
        return getRepeatCount() * 60;
    }

    public boolean isScaleSet() {
        return isFloatSynced(scaleIndex);
    }

    public int getScale() {
        // This undoes setDose's division by 100, so 12.3 gives 1230. The cast truncates toward
        // zero instead of rounding.
        return (int) (getFloat(scaleIndex) * 100.0f);
    }

    public boolean isCodeSet() {
        // This reports on the code byte at doseIndex, not on currentMode.
        return isByteSynced(doseIndex);
    }

    public void setDoseMode(int mode) {
        // currentMode is set first because enforceLimits reads it through getMode. Modes 0 to 3
        // rewrite the scale; modes 4 and 5 leave it as it is.
        currentMode = mode;
        switch (mode) {
            case 0:
                setDose(100);
                minLimit = -200;
                maxLimit = 850;
                break;
            case 1:
                setDose(200);
                minLimit = -200;
                maxLimit = 850;
                break;
            case 2:
                setDose(500);
                minLimit = -200;
                maxLimit = 850;
                break;
            case 3:
                setDose(1000);
                minLimit = -200;
                maxLimit = 850;
                break;
            case 4:
                minLimit = 0;
                maxLimit = 1000;
                break;
            case 5:
                minLimit = 0;
                maxLimit = 4500;
                break;
            case 6:
                minLimit = -200;
                maxLimit = 850;
                // the stored code follows the scale while the selected mode stays custom
                mode = getScale() <= 200 ? 0 : 2;
                break;
            default:
                // An unknown mode falls back to 0 and returns, so the unknown value never reaches
                // the code byte.
                setDoseMode(0);
                return;
        }
        // Limits are enforced only after the new range is in place.
        setByte(doseIndex, mode);
        enforceLimits();
    }

    public int getMode() {
        // After setDoseMode(6) this stays 6, even though the code byte holds 0 or 2.
        return currentMode;
    }
}
