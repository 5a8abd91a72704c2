package wago.jumpflex.module.data;

import android.content.Context;

import wago.jumpflex.modbus.ModbusRequest;
import wago.jumpflex.module.analog.view.AdvancedSettingsView;
import wago.jumpflex.module.analog.view.ExpertSettingsView;
import wago.jumpflex.module.analogoutput.SensorInputView;
import wago.jumpflex.module.analog.view.SettingsView;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.context.ErrorCode;
import wago.jumpflex.module.common.view.ModuleBaseView;

public class SelectorModule extends FlexExpertSettings  {

    /**
     * These are parallel tables indexed by selectedIndex: lower bound and upper bound. They have
     * nine entries, so only selections 0 to 8 are valid. Example: selection 3 allows 250 to 1768.
     */
    private final int[] levelValues = {-210, -200, -200, 250, -200, -50, -200, 250, 0};
    private final int[] levelLimits = {1200, 1372, 1000, 1768, 1300, 1664, 400, 1820, 2320};
    private int selectedIndex = 0;
    protected int selectRegister = 508;
    protected int countRegister = 508;
    protected int enableRegister = 508;
    protected int baseRegister = 508;

    public SelectorModule(DeviceData deviceData) {
        super(deviceData);
        initRegisters();
    }

    private void initRegisters() {
        statusRegister = 508;
        inputRangeRegister = 508;
        inputRangeEndRegister = 508;
        outputRangeRegister = 508;
        outputRangeEndRegister = 508;
        limitRegister = 508;
        limitEndRegister = 508;
        baseRegister = 60;
        presetModeRegister = 68;
        scaleStartRegister = 192;
        scaleTargetStartRegister = 200;
        filterRegister = 184;
        filterTimeRegister = 186;
        filterOptionRegister = 188;
        filterExtraRegister = 508;
        errorModeRegister = 508;
        offsetRegister = 508;
        offsetEndRegister = 508;
        offsetModeRegister = 508;
        userScaleRegister = 214;
        userScaleStartRegister = 192;
        userScaleTargetStartRegister = 200;
        scaleEndRegister = 196;
        scaleTargetEndRegister = 204;
        userScaleOptionRegister = 508;
        typeSelector = 70;
        secondScaleStartRegister = 240;
        secondScaleTargetStartRegister = 248;
        secondFilterRegister = 232;
        secondFilterTimeRegister = 234;
        secondFilterOptionRegister = 236;
        secondUserScaleRegister = 262;
        secondUserScaleStartRegister = 240;
        secondUserScaleTargetStartRegister = 248;
        secondScaleEndRegister = 244;
        secondScaleTargetEndRegister = 252;
        secondUserScaleOptionRegister = 508;
        secondFilterExtraRegister = 508;
        secondErrorModeRegister = 508;

        selectRegister = 66;
        enableRegister = 128;
        countRegister = 130;

        addReadRequest(8, 16);
        addReadRequest(baseRegister, 2);
        addReadRequest(selectRegister, 3);
        addReadRequest(enableRegister, 2);
        addReadRequest(filterRegister, 3);
        addReadRequest(scaleStartRegister, 8);
        addReadRequest(userScaleRegister, 1);
        addReadRequest(secondFilterRegister, 3);
        addReadRequest(secondUserScaleStartRegister, 8);
        addReadRequest(secondUserScaleRegister, 1);

        // This class adds no write request for baseRegister here, so the words behind
        // getPasswordLimit are only written through the base request at 8 if they overlap it.
        addWriteRequest(8, 16);
        addWriteRequest(baseRegister, 2);
        addWriteRequest(selectRegister, 3);
        addWriteRequest(enableRegister, 2);
        addWriteRequest(filterRegister, 3);
        addWriteRequest(scaleStartRegister, 8);
        addWriteRequest(userScaleRegister, 1);
        addWriteRequest(secondFilterRegister, 3);
        addWriteRequest(secondUserScaleStartRegister, 8);
        addWriteRequest(secondUserScaleRegister, 1);
        startReading();
    }

    /**
     * No range check is made. A selection outside 0 to 8 makes getLevelLimit and initDefaults
     * throw ArrayIndexOutOfBoundsException.
     */
    public void setSelection(int selection) {
        selectedIndex = selection;
        setWordMasked(selectRegister, selectedIndex);
    }

    /**
     * Bit 0 of the word after enableRegister is the bit that isCountSet reads and isDisplayed
     * checks for sync.
     */
    public void setClosed(boolean closed) {
        setBit(enableRegister + 1, (byte)0, closed);
    }

    /**
     * Only 1 to 30 are kept.
     */
    public void setCount(int count) {
        if (count < 1) {
            count = 1;
        } else if (count > 30) {
            count = 30;
        }
        setWordMasked(countRegister, count);
    }

    public boolean isDisplayed() {
        return isSynced(enableRegister + 1, (byte)0);
    }

    public boolean isCountSet() {
        return getBit(enableRegister + 1, (byte)0);
    }

    public boolean isCountFlag() {
        return isWordSynced(countRegister);
    }

    public int getCountRaw() {
        return getWord(countRegister);
    }

    public int getLevelLimit() {
        return levelLimits[selectedIndex];
    }

    @Override
    public long getPasswordLimit() {
        // Same layout as ScalarModule: the high nibble comes from the second word and the low 16
        // bits from the first.
        return ((long)(getRawWord(baseRegister + 2) & 0x000f) << 16) + (getRawWord(baseRegister) & 0xffff);
    }

    public boolean isSelectionSet() {
        return isWordSynced(selectRegister);
    }

    public int getSelection() {
        return selectedIndex;
    }

    /**
     * Clamps into the table range for the current selection. With selection 0, 1500 becomes 1200
     * and -300 becomes -210.
     */
    @Override
    protected float toRegisters(float value) {
        if (value > getLevelLimit()) {
            value = getLevelLimit();
        }
        if (value < initDefaults()){
            value = initDefaults();
        }
        return value;
    }

    @Override
    protected float clampToBounds(float value) {
        return toRegisters(value);
    }

    public int initDefaults() {
        return levelValues[selectedIndex];
    }

    @Override
    protected float clampSecondLower(float value) {
        return toRegisters(value);
    }

    @Override
    protected float clampSecondUpper(float value) {
        return clampToBounds(value);
    }

    @Override
    public ErrorCode validate(byte[] data) {
        ErrorCode result = super.validate(data);
        if (result == ErrorCode.NO_ERROR) {
            updateSelection();
        }
        return result;
    }

    @Override
    protected void buildPacket(ModbusRequest packet) {
        super.buildPacket(packet);
        updateSelection();
    }

    @Override
    protected void notifyInitialized() {
        super.notifyInitialized();
        updateSelection();
    }

    /**
     * selectedIndex is taken unchecked from the register word. It runs after validation, packet
     * building and initialisation.
     */
    private void updateSelection() {
        int sensor = getWord(selectRegister);
        selectedIndex = sensor;
    }

    @Override
    public ModuleBaseView createView(final Context context) {
        return createModuleView(context);
    }

    public SensorInputView createModuleView(Context context) {
        return new SensorInputView(context, this);
    }

    @Override
    public SettingsView createSettingsView(Context context) {
        return createModuleView(context);
    }

    @Override
    public AdvancedSettingsView createAdvancedView(Context context) {
        return createModuleView(context);
    }

    @Override
    public ExpertSettingsView createExpertView(Context context) {
        return createModuleView(context);
    }
};
