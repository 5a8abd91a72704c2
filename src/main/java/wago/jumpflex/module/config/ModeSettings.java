/*
 * Keeps a module's mode configuration in the ModuleData image: an auto-scale bit, a lock bit and
 * six float values at fixed indices. Each value setter clamps its input to a range chosen by the
 * auto bit and, when that bit is set, stores it at half scale; the getters divide by 0.5, so
 * callers always see full-scale numbers. setMode writes the auto bit first and then values A to E,
 * because every clamp and getter reads the bit currently held. getModeCode maps A and B back to a
 * preset number, and pendingMode marks the custom presets until buildPacket or setMode clears it.
 */
package wago.jumpflex.module.config;

import android.content.Context;
import wago.jumpflex.modbus.ModbusRequest;
import wago.jumpflex.module.analogoutput2.FaultValueOutputView;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.context.ModuleData;
import wago.jumpflex.module.common.view.ModuleBaseView;

public class ModeSettings extends ModuleData {
    /**
     * Bit positions passed with bit index 0 to setBit, getBit and isSynced.
     */
    protected int autoModeBit = 70;
    protected int lockBit = 71;
    /**
     * Float offsets passed to setFloat and getFloat; D sits between B and C rather than in letter
     * order.
     */
    protected int valueAIndex = 46;
    protected int valueBIndex = 50;
    protected int valueCIndex = 58;
    protected int valueDIndex = 54;
    protected int valueEIndex = 62;
    protected int valueFIndex = 66;
    /**
     * Gates F: while false, setValueF does nothing, getValueF returns -1 and isValueFSet returns
     * true.
     */
    private boolean valueFEnabled = false;
    /**
     * True for the custom presets 4 and 9, either chosen in setMode or inferred when getModeCode
     * finds no preset match.
     */
    private boolean pendingMode = false;

    protected ModeSettings(DeviceData bundle) {
        super(bundle);
    }

    /**
     * Must run before the value setters, since their clamping and scaling read this bit.
     */
    private void setAutoMode(boolean value) {
        setBit(autoModeBit, (byte) 0, value);
    }

    // in auto mode the values are stored at half scale
    private float clampLevel(float value) {
        // Auto example: 6 becomes 3 when stored, and anything above 10 becomes 5, which reads back
        // as 10.
        if (isAutoFlagSet()) {
            if (value < 0.0)
                value = 0;
            else if (value > 10.0)
                value = 5;
            else {
                value *= 0.5f;
            }
        } else {
            // Manual: the value is only clamped to 0..5 and stored unscaled.
            if (value < 0.0)
                value = 0;
            else if (value > 5.0)
                value = 5;
        }
        return value;
    }

    private float clampRange(float value) {
        // Auto accepts 10..21 and halves it: 8 is stored as 5 (reads back 10), 21.5 as 10.5 (reads
        // back 21).
        if (isAutoFlagSet()) {
            if (value < 10.0)
                value = 5;
            else if (value > 21.0)
                value = 10.5f;
            else {
                value *= 0.5f;
            }
        } else {
            // Manual range is 5..10.5, stored unscaled.
            if (value < 5.0)
                value = 5;
            else if (value > 10.5)
                value = 10.5f;
        }
        return value;
    }

    public boolean isValueFEnabled() {
        return valueFEnabled;
    }

    @Override
    protected void buildPacket(ModbusRequest packet) {
        // Cleared before each packet, so the next getModeCode re-derives the mode from A and B
        // instead of sticking at a custom mode.
        pendingMode = false;
        super.buildPacket(packet);
    }

    @Override
    public ModuleBaseView createView(Context context) {
        return new FaultValueOutputView(context, this);
    }

    public void setValueA(float value) {
        setFloat(valueAIndex, clampLevel(value));
    }

    public void setValueFEnabled(boolean set) {
        valueFEnabled = set;
    }

    public void setLock(boolean set) {
        setBit(lockBit, (byte) 0, set);
    }

    public void setMode(int mode) {
        // Calling getModeCode here may itself set pendingMode. A mode outside 0..9 matches no case
        // and only clears pendingMode.
        if (mode == getModeCode()) return;
        pendingMode = false;
        switch (mode) {
            case 0:
                // A is written before C and B before D, because setValueC clamps against A and
                // setValueD against B.
                setAutoMode(false);
                setValueA(0);
                setValueB(10);
                setValueC(0);
                setValueD(10.25f);
                setValueE(10.5f);
                break;
            case 1:
                setAutoMode(false);
                setValueA(2);
                setValueB(10);
                setValueC(1.9f);
                setValueD(10.25f);
                setValueE(10.5f);
                break;
            case 2:
                setAutoMode(false);
                setValueA(0);
                setValueB(5);
                setValueC(0);
                setValueD(5.125f);
                setValueE(5.25f);
                break;
            case 3:
                setAutoMode(false);
                setValueA(1);
                setValueB(5);
                setValueC(0.95f);
                setValueD(5.125f);
                setValueE(5.25f);
                break;
            case 4:
                // Custom: each value is read and rewritten through its setter, so it is clamped to
                // the new ranges; the getters run after setAutoMode and read the stored numbers
                // under the new flag.
                pendingMode = true;
                setAutoMode(false);
                setValueA(getValueA());
                setValueB(getValueB());
                setValueC(getValueC());
                setValueD(getValueD());
                setValueE(getValueE());
                break;
            case 5:
                // Mode 5 example: B=20 passes clampRange and is stored as 10; D=20.5 lies in [20,
                // 21] and is stored as 10.25.
                setAutoMode(true);
                setValueA(0);
                setValueB(20);
                setValueC(0);
                setValueD(20.5f);
                setValueE(21);
                break;
            case 6:
                setAutoMode(true);
                setValueA(4);
                setValueB(20);
                setValueC(3.8f);
                setValueD(20.5f);
                setValueE(21);
                break;
            case 7:
                setAutoMode(true);
                setValueA(0);
                setValueB(10);
                setValueC(0);
                setValueD(10.25f);
                setValueE(10.5f);
                break;
            case 8:
                setAutoMode(true);
                setValueA(2);
                setValueB(10);
                setValueC(1.9f);
                setValueD(10.25f);
                setValueE(10.5f);
                break;
            case 9:
                pendingMode = true;
                setAutoMode(true);
                setValueA(getValueA());
                setValueB(getValueB());
                setValueC(getValueC());
                setValueD(getValueD());
                setValueE(getValueE());
                break;
        }
    }

    public void setValueB(float value) {
        setFloat(valueBIndex, clampRange(value));
    }

    public void setValueC(float value) {
        // Auto keeps C within [A-1, A] and at least 0, then halves it: with A=4, an input of 2 is
        // raised to 3 and stored as 1.5.
        if (isAutoFlagSet()) {
            if (value < getValueA() - 1)
                value = getValueA() - 1;
            if (value < 0)
                value = 0;
            if (value > getValueA())
                value = getValueA();
            setFloat(valueCIndex, value * 0.5f);
        } else {
            // Manual uses a 0.5-wide window below A; the upper bound is checked last, so C never
            // exceeds A.
            if (value < getValueA() - 0.5f)
                value = getValueA() - 0.5f;
            if (value < 0)
                value = 0;
            if (value > getValueA())
                value = getValueA();
            setFloat(valueCIndex, value);
        }
    }

    public void setValueD(float value) {
        // Auto keeps D in [B, B+1], capped at 22, then halves it.
        if (isAutoFlagSet()) {
            if (value < getValueB())
                value = getValueB();
            if (value > getValueB() + 1)
                value = getValueB() + 1;
            if (value > 22.0f)
                value = 22.0f;
            setFloat(valueDIndex, value * 0.5f);
        } else {
            // Manual example: with B=10, an input of 12 is cut to 10.5 and stored unscaled.
            if (value < getValueB())
                value = getValueB();
            if (value > getValueB() + 0.5f)
                value = getValueB() + 0.5f;
            if (value > 11.0f)
                value = 11.0f;
            setFloat(valueDIndex, value);
        }
    }

    public void setValueE(float value) {
        // Auto accepts 0..21 and stores half; manual accepts 0..10.5 unscaled.
        if (isAutoFlagSet()) {
            if (value < 0)
                value = 0;
            if (value > 21.0f)
                value = 21.0f;
            setFloat(valueEIndex, value * 0.5f);
        } else {
            if (value < 0)
                value = 0;
            if (value > 10.5f)
                value = 10.5f;
            setFloat(valueEIndex, value);
        }
    }

    public void setValueF(float value) {
        // F is only written after setValueFEnabled(true) enables it; otherwise the call is ignored.
        if (!isValueFEnabled())
            return;
        // Same ranges and scaling as E.
        if (isAutoFlagSet()) {
            if (value < 0)
                value = 0;
            if (value > 21.0f)
                value = 21.0f;
            setFloat(valueFIndex, value * 0.5f);
        } else {
            if (value < 0)
                value = 0;
            if (value > 10.5f)
                value = 10.5f;
            setFloat(valueFIndex, value);
        }
    }

    public boolean isAutoMode() {
        // Reports the base class's sync state for the auto bit, unlike isAutoFlagSet, which
        // returns the bit value that drives scaling.
        return isSynced(autoModeBit, (byte) 0);
    }

    public boolean isAutoFlagSet() {
        return getBit(autoModeBit, (byte) 0);
    }

    public boolean isLockSet() {
        return isSynced(lockBit, (byte) 0);
    }

    public boolean isLockFlagSet() {
        return getBit(lockBit, (byte) 0);
    }

    public boolean isValueASet() {
        return isFloatSynced(valueAIndex);
    }

    public float getValueA() {
        // Undoes the half-scale storage: a stored 3 reads as 6 while the auto bit is set.
        if (isAutoFlagSet())
            return getFloat(valueAIndex) / 0.5f;
        return getFloat(valueAIndex);
    }

    public boolean isValueBSet() {
        return isFloatSynced(valueBIndex);
    }

    public float getValueB() {
        if (isAutoFlagSet())
            return getFloat(valueBIndex) / 0.5f;
        return getFloat(valueBIndex);
    }

    public boolean isValueCSet() {
        return isFloatSynced(valueCIndex);
    }

    public float getValueC() {
        if (isAutoFlagSet())
            return getFloat(valueCIndex) / 0.5f;
        return getFloat(valueCIndex);
    }

    public boolean isValueDSet() {
        return isFloatSynced(valueDIndex);
    }

    public float getValueD() {
        if (isAutoFlagSet())
            return getFloat(valueDIndex) / 0.5f;
        return getFloat(valueDIndex);
    }

    public boolean isValueESet() {
        return isFloatSynced(valueEIndex);
    }

    public float getValueE() {
        if (isAutoFlagSet())
            return getFloat(valueEIndex) / 0.5f;
        return getFloat(valueEIndex);
    }

    public boolean isValueFSet() {
        // A disabled F counts as set.
        if (!isValueFEnabled())
            return true;
        return isFloatSynced(valueFIndex);
    }

    public float getValueF() {
        if (!isValueFEnabled())
            return -1;
        else if (isAutoFlagSet())
            return getFloat(valueFIndex) / 0.5f;
        return getFloat(valueFIndex);
    }

    public boolean isValid() {
        // Requires the auto bit to be synced and A to E to be synced; F is not checked.
        return isAutoMode() && isValueASet() && isValueBSet() && isValueCSet() && isValueDSet() && isValueESet();
    }

    // modes 0-4 are the manual-scale presets, 5-9 the auto-scale ones; 4 and 9 are custom
    public int getModeCode() {
        // Only A and B pick the preset, compared by exact float equality; C, D and E play no part.
        // Auto example: A=4, B=20 gives 6.
        if (isAutoFlagSet()) {
            if (pendingMode)
                return 9;
            else if (getValueA() == 0 & getValueB() == 20) {
                return 5;
            } else if (getValueA() == 4 & getValueB() == 20) {
                return 6;
            } else if (getValueA() == 0 & getValueB() == 10) {
                return 7;
            } else if (getValueA() == 2 & getValueB() == 10) {
                return 8;
            } else {
                // With no match, pendingMode is set as a side effect, so later calls keep
                // returning 9 even if A and B match a preset again, until buildPacket or setMode
                // clears it.
                pendingMode = true;
                return 9;
            }
        } else {
            if (pendingMode)
                return 4;
            else if (getValueA() == 0 & getValueB() == 10) {
                return 0;
            } else if (getValueA() == 2 & getValueB() == 10) {
                return 1;
            } else if (getValueA() == 0 & getValueB() == 5) {
                return 2;
            } else if (getValueA() == 1 & getValueB() == 5) {
                return 3;
            } else {
                // Same side effect for the manual set, fixing the result at 4.
                pendingMode = true;
                return 4;
            }
        }
    }
}
