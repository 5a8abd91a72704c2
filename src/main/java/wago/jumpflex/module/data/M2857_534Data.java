/*
 * Holds a module's settings in a register map, with a selection word that picks a pair of value
 * bounds from two fixed tables. setSelection writes both the word and a cached index. After a
 * validated response, a built packet and initialisation, the cached index is read back from the
 * register. Every clamp path, including both second-value clamps, ends in toRegisters, which
 * limits values to the selected table entry. The class also manages a cold-junction bit, a count
 * word and a password limit read from two shadow words.
 */
package wago.jumpflex.module.data;

import android.content.Context;

import wago.jumpflex.modbus.ModbusRequest;
import wago.jumpflex.module.analogoutput.DigitalOutputModuleView;
import wago.jumpflex.module.analogoutput.RelayOutputView;
import wago.jumpflex.module.analogoutput.M2857_534InputView;
import wago.jumpflex.module.analogoutput.AnalogOutputView;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.context.DataReadException.ErrorCode;
import wago.jumpflex.module.common.view.ModuleBaseView;

/**
 * Replaces the parent's bound checks with lookups in the two limit tables below.
 */
public class M2857_534Data extends FlexExpertSettings  {

    /**
     * These are parallel tables indexed by selectedIndex: lower bound and upper bound. They have
     * nine entries, so only selections 0 to 8 are valid. Example: selection 3 allows 250 to 1768.
     */
    private final int[] minLimits = {-210, -200, -200, 250, -200, -50, -200, 250, 0};
    private final int[] maxLimits = {1200, 1372, 1000, 1768, 1300, 1664, 400, 1820, 2320};
    /**
     * This is the cached selection that getMinLimit and getMaxLimit index with; it starts at 0,
     * which gives -210 to 1200 before any register is read.
     */
    private int selectedIndex = 0;
    /**
     * These start at 508 and get their real addresses in initRegisters.
     */
    protected int selectRegister = 508;
    protected int countRegister = 508;
    protected int enableRegister = 508;
    protected int baseRegister = 508;

    public M2857_534Data(DeviceData deviceData) {
        super(deviceData);
        initRegisters();
    }

    private void initRegisters() {
        // Every address left at 508 gets no read or write block below.
        modeRegister = 508;
        minRegister = 508;
        maxRegister = 508;
        stepRegister = 508;
        rateRegister = 508;
        durationRegister = 508;
        delayRegister = 508;
        baseRegister = 60;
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

        selectRegister = 66;
        enableRegister = 128;
        countRegister = 130;

        addReadRequest(8, 16);
        // baseRegister holds the two words that getPasswordLimit reads from the shadow copy.
        addReadRequest(baseRegister, 2);
        addReadRequest(selectRegister, 3);
        // The two-unit block from enableRegister also covers the cold-junction word at
        // enableRegister + 1.
        addReadRequest(enableRegister, 2);
        addReadRequest(intervalMs, 3);
        addReadRequest(scaleA, 8);
        addReadRequest(typeIndex, 1);
        addReadRequest(limitL, 3);
        addReadRequest(scaleP, 8);
        addReadRequest(modeO, 1);

        // This class adds no write request for baseRegister here, so the words behind
        // getPasswordLimit are only written through the base request at 8 if they overlap it.
        addWriteRequest(8, 16);
        addWriteRequest(baseRegister, 2);
        addWriteRequest(selectRegister, 3);
        addWriteRequest(enableRegister, 2);
        addWriteRequest(intervalMs, 3);
        addWriteRequest(scaleA, 8);
        addWriteRequest(typeIndex, 1);
        addWriteRequest(limitL, 3);
        addWriteRequest(scaleP, 8);
        addWriteRequest(modeO, 1);
        startReading();
    }

    /**
     * No range check is made. A selection outside 0 to 8 makes getMaxLimit and getMinLimit
     * throw ArrayIndexOutOfBoundsException.
     */
    public void setSelection(int selection) {
        // The cache is set before the word, so getMinLimit and getMaxLimit apply the new selection
        // at once, without waiting for updateSelection.
        selectedIndex = selection;
        setWordMasked(selectRegister, selectedIndex);
    }

    /**
     * Bit 0 of the word after enableRegister is the bit that isColdJunction reads and
     * hasColdJunction checks for sync.
     */
    public void setColdJunction(boolean enabled) {
        setBit(enableRegister + 1, (byte)0, enabled);
    }

    /**
     * Only 1 to 30 are kept.
     */
    public void setCount(int count) {
        // Example: 0 is stored as 1 and 50 as 30.
        if (count < 1) {
            count = 1;
        } else if (count > 30) {
            count = 30;
        }
        setWordMasked(countRegister, count);
    }

    public boolean hasColdJunction() {
        return isSynced(enableRegister + 1, (byte)0);
    }

    public boolean isColdJunction() {
        return getBit(enableRegister + 1, (byte)0);
    }

    public boolean isCountFlag() {
        return isWordSynced(countRegister);
    }

    public int getCountRaw() {
        return getWord(countRegister);
    }

    public int getMaxLimit() {
        // Example: selection 6 gives 400, the smallest upper bound in the table.
        return maxLimits[selectedIndex];
    }

    @Override
    public long getPasswordLimit() {
        // Same layout as M2857_533Data: the high nibble comes from the second word and the low 16
        // bits from the first.
        return ((long)(getShadowWord(baseRegister + 2) & 0x000f) << 16) + (getShadowWord(baseRegister) & 0xffff);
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
        // Example: with selection 8, 2500 becomes 2320 and -10 becomes 0.
        if (value > getMaxLimit()) {
            value = getMaxLimit();
        }
        if (value < getMinLimit()){
            value = getMinLimit();
        }
        return value;
    }

    @Override
    protected float clampToBounds(float value) {
        // The parent's bound checks use the same table limits as register conversion.
        return toRegisters(value);
    }

    public int getMinLimit() {
        return minLimits[selectedIndex];
    }

    @Override
    protected float clampSecondLower(float value) {
        // The lower and upper clamps for the second value both end in toRegisters, so each uses
        // the full table range of the current selection.
        return toRegisters(value);
    }

    @Override
    protected float clampSecondUpper(float value) {
        return clampToBounds(value);
    }

    @Override
    public ErrorCode validate(byte[] data) {
        // selectedIndex is reloaded only when the parent reports NO_ERROR; otherwise the previous
        // selection stays in the cache.
        ErrorCode result = super.validate(data);
        if (result == ErrorCode.NO_ERROR) {
            updateSelection();
        }
        return result;
    }

    @Override
    protected void buildPacket(ModbusRequest packet) {
        // After the parent builds the packet, the cache is read again from the register, so it
        // matches the selection word once more.
        super.buildPacket(packet);
        updateSelection();
    }

    @Override
    protected void notifyInitialized() {
        super.notifyInitialized();
        // The cache is loaded from the register once the parent has finished initialising.
        updateSelection();
    }

    /**
     * selectedIndex is taken unchecked from the register word. It runs after validation, packet
     * building and initialisation.
     */
    private void updateSelection() {
        int sensor = getWord(selectRegister);
        // Example: a register word of 5 sets the bounds to -50 and 1664.
        selectedIndex = sensor;
    }

    @Override
    public ModuleBaseView createView(final Context context) {
        return createModuleView(context);
    }

    public M2857_534InputView createModuleView(Context context) {
        // Each call builds a new view on this object, and all four view factories return this
        // type.
        return new M2857_534InputView(context, this);
    }

    @Override
    public AnalogOutputView createAnalogOutputView(Context context) {
        return createModuleView(context);
    }

    @Override
    public DigitalOutputModuleView createAdvancedView(Context context) {
        return createModuleView(context);
    }

    @Override
    public RelayOutputView createExpertView(Context context) {
        return createModuleView(context);
    }
};
