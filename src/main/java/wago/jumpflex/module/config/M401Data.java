/*
 * Keeps a module's A/B range pair and its mode byte consistent with each other. setMode turns a
 * preset index into a mode bit and an A/B pair, getModeIndex maps the stored mode and pair back to
 * that index, and setValueA/setValueB clamp each value by the current mode and may switch the mode
 * themselves. In mode 1, A and B are stored halved and read back doubled, and the inherited hooks
 * clampToScale and scaleValue do the same for other values. The enabled flag is shared by
 * getModeIndex, setMode and buildPacket, so the index a view sees depends on the order of those
 * calls. Offsets and read/write blocks are fixed once in the constructor, before reading starts.
 */
package wago.jumpflex.module.config;

import android.content.Context;
import wago.jumpflex.modbus.ModbusRequest;
import wago.jumpflex.module.analogoutput2.AnalogDigitalOutputView;
import wago.jumpflex.module.analogoutput2.M401InputView;
import wago.jumpflex.module.analogoutput2.ReplacementValueOutputView;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;

/**
 * Holds two values A and B (floats at minIndex and maxIndex) and a mode byte at modeIndex. The
 * modes are 0 (-11..11), 1 (-22..22, stored as half) and 2 (0..31).
 */
public class M401Data extends AltScaledInputData {
  // set when the current range does not match one of the preset ranges
  private boolean enabled = false;

  /**
   * Byte offsets into the register image; each stays -1 until initRegisters assigns it in the
   * constructor.
   */
  protected int minIndex = -1;
  protected int maxIndex = -1;
  protected int modeIndex = -1;
  protected int flagIndex = -1;

  /**
   * Writes only the raw mode byte, and A and B keep their stored floats, which are read back
   * doubled whenever the byte is 1.
   */
  private void setModeBit(int value) {
    this.setByte(this.modeIndex, value);
  }

  /**
   * The input, detail and base views all go through createInputTypeView, so each call returns a
   * new M401InputView bound to this data object.
   */
  @Override
  public ReplacementValueOutputView createInputView(Context context) {
    return this.createInputTypeView(context);
  }

  @Override
  public AnalogDigitalOutputView createDetailView(Context context) {
    return this.createInputTypeView(context);
  }

  /**
   * Maps the mode byte and the current A/B pair to a preset index from 0 to 13. Index 6 is the
   * custom entry for modes 0 and 2, and 13 is the custom entry for mode 1. Once no preset matches,
   * enabled latches, and every later call returns the custom entry until setMode or buildPacket
   * clears it.
   */
  public int getModeIndex() {
    switch (getMode()) {
    case 0:
      // The else below belongs to the inner if chain, so a latched flag falls straight through to
      // return 6.
      if (!enabled)
        if (getA() == -10 && getB() == 10)
          return 0;
        else if (getA() == 0 && getB() == 10)
          return 2;
        else if (getA() == 2 && getB() == 10)
          return 3;
        else if (getA() == 0 && getB() == 5)
          return 4;
        else if (getA() == 1 && getB() == 5)
          return 5;
        else
          enabled = true;
      return 6;

    case 1:
      // Unlike modes 0 and 2, A and B are compared here after getA/getB double them, so the
      // presets are full-scale numbers; for example, a stored -10 and 10 match index 7.
      if (enabled)
        return 13;
      else if (getA() == -20 && getB() == 20)
        return 7;
      else if (getA() == -10 && getB() == 10)
        return 8;
      else if (getA() == 0 && getB() == 20)
        return 9;
      else if (getA() == 4 && getB() == 20)
        return 10;
      else if (getA() == 0 && getB() == 10)
        return 11;
      else if (getA() == 2 && getB() == 10)
        return 12;
      else {
        enabled = true;
        return 13;
      }

    // This case also recognises 0..10, 2..10, 0..5 and 1..5 as presets, although setMode writes
    // mode bit 0 for those.
    case 2:
      if (!enabled)
        if (getA() == 0 && getB() == 30)
          return 1;
        else if (getA() == 0 && getB() == 10)
          return 2;
        else if (getA() == 2 && getB() == 10)
          return 3;
        else if (getA() == 0 && getB() == 5)
          return 4;
        else if (getA() == 1 && getB() == 5)
          return 5;
        else
          enabled = true;
      return 6;

    default:
      // Any other mode byte returns its low two bits; for example, 5 gives 1.
      return getMode() & 3;
    }
  }

  public void setMode(int value) {
    // Indices outside 0..13 are pulled to the nearest end, so -3 selects preset 0 and 20 selects
    // the mode 1 custom entry 13.
    if (value < 0)
      value = 0;
    else if (value > 13)
      value = 13;

    // Cleared here so that only the custom entries 6 and 13 set it again.
    enabled = false;

    switch (value) {
    case 0:
      // The mode bit goes in before A and B because setValueA/B clamp by the current mode and may
      // rewrite the bit.
      setModeBit(0x00);
      setValueA(-10);
      setValueB(10);
      break;

    case 1:
      // A B of 30 needs mode 2; setValueB(30) takes its above-11 branch, which writes mode 2
      // again, so the bit stays 2.
      setModeBit(0x02);
      setValueA(0);
      setValueB(30);
      break;

    case 2:
      setModeBit(0x00);
      setValueA(0);
      setValueB(10);
      break;

    case 3:
      setModeBit(0x00);
      setValueA(2);
      setValueB(10);
      break;

    case 4:
      setModeBit(0x00);
      setValueA(0);
      setValueB(5);
      break;

    case 5:
      setModeBit(0x00);
      setValueA(1);
      setValueB(5);
      break;

    case 6:
      enabled = true;
      // The current pair is kept, but each end is bounded to -11..31 before the mode is chosen
      // from it below.
      if (getA() < -11)
        setValueA(-11);
      else if (getA() > 31)
        setValueA(31);
      if (getB() < -11)
        setValueB(-11);
      else if (getB() > 31)
        setValueB(31);

      // The mode is chosen from the clamped pair. If both are at most 11, mode 0 applies; if both
      // are non-negative, mode 2. A mixed pair stays in mode 0 with its positive end cut to 11;
      // for example, A=-5, B=20 gives mode 0 and B=11.
      if (getA() <= 11 && getB() <= 11)
        setModeBit(0x00);
      else if (getA() >= 0 && getB() >= 0)
        setModeBit(0x02);
      else if (getA() < 0 && getB() > 11) {
        setModeBit(0x00);
        setValueB(11);
      } else if (getA() > 11 && getB() < 0) {
        // This is the mirrored case: A above 11 with a negative B keeps mode 0 and cuts A to 11.
        setModeBit(0x00);
        setValueA(11);
      }
      break;

    case 7:
      // Presets 7 to 12 all use mode 1, so each setter clamps to -22..22 and stores half; preset 7
      // stores -10 and 10.
      setModeBit(0x01);
      setValueA(-20);
      setValueB(20);
      break;

    case 8:
      setModeBit(0x01);
      setValueA(-10);
      setValueB(10);
      break;

    case 9:
      setModeBit(0x01);
      setValueA(0);
      setValueB(20);
      break;

    case 10:
      setModeBit(0x01);
      setValueA(4);
      setValueB(20);
      break;

    case 11:
      setModeBit(0x01);
      setValueA(0);
      setValueB(10);
      break;

    case 12:
      setModeBit(0x01);
      setValueA(2);
      setValueB(10);
      break;

    case 13:
      enabled = true;

      // Mode 1 is set before the clamps so that setValueA/B store the halved values.
      setModeBit(0x01);
      // getA and getB double the stored floats here, so the clamps compare full-scale numbers
      // against ±22.
      if (getA() < -22)
        setValueA(-22);
      else if (getA() > 22)
        setValueA(22);
      if (getB() < -22)
        setValueB(-22);
      else if (getB() > 22)
        setValueB(22);
      break;

    default:
      setMode(0);
      return;
    }

    // Re-applies the alternate values through their setters once the mode byte is final.
    setAltB(getAltB());
    setAltA(getAltA());
  }

  @Override
  protected void buildPacket(ModbusRequest request) {
    // Lets the next getModeIndex test the values against the presets again.
    enabled = false;
    super.buildPacket(request);
  }

  public M401Data(DeviceData device) {
    super(device);

    initRegisters();
  }

  private void initRegisters() {
    // Assigns the superclass's offsets; altA and altB, at 110 and 114, hold the values that
    // setMode re-applies at its end.
    this.rangeFlagBit = 122;
    this.startValue = 80;
    this.lowerBound = 84;
    this.upperBound = 90;
    this.midBound = 94;
    this.auxBound1 = 98;
    this.auxBound2 = 102;
    this.altA = 110;
    this.altB = 114;
    this.altFlagBit = 118;

    this.minIndex = 62;
    this.maxIndex = 66;
    this.modeIndex = 120;
    this.flagIndex = 124;

    // Start offsets are written as twice a number to match the byte offsets above; for example, 2
    // * 55 = 110 is altA.
    this.addReadRequest(10, 11);
    this.addReadRequest(2 * 16, 5);
    this.addReadRequest(2 * 31, 4);
    this.addReadRequest(2 * 40, 4);
    this.addReadRequest(2 * 45, 8);
    this.addReadRequest(2 * 55, 7);
    // The block covering flagIndex (124) is only read, never written back.
    this.addReadRequest(2 * 62, 2);

    this.addWriteRequest(10, 11);
    this.addWriteRequest(2 * 16, 5);
    this.addWriteRequest(2 * 31, 4);
    this.addWriteRequest(2 * 40, 4);
    this.addWriteRequest(2 * 45, 8);
    this.addWriteRequest(2 * 55, 7);

    // Called last, after all offsets and requests are set.
    super.startReading();
  }

  @Override
  protected float toRegisters(float input) {
    // Clamps to the current mode's limits without halving; in mode 2, for example, -3 becomes 0
    // and 40 becomes 31. A mode byte of 3 or more passes the value through unchanged.
    float clamped = input;

    switch (getMode()) {
    case 0:
      if (clamped < -11)
        clamped = -11;
      else if (clamped > 11)
        clamped = 11;
      break;

    case 1:
      if (clamped < -22)
        clamped = -22;
      else if (clamped > 22)
        clamped = 22;
      break;

    case 2:
      if (clamped < 0)
        clamped = 0;
      else if (clamped > 31)
        clamped = 31;
      break;
    }

    return clamped;
  }

  @Override
  protected float clampToScale(float value) {
    // This halves in mode 1 and scaleValue doubles back, so the pair round-trips only while the
    // mode stays the same: 20 becomes 10, then 20 again.
    if (this.isScaled())
      value *= 0.5F;

    return value;
  }

  @Override
  protected float scaleValue(float value) {
    if (this.isScaled())
      value /= 0.5F;

    return value;
  }

  protected int getMode() {
    return this.getByte(this.modeIndex);
  }

  /**
   * Only mode 1 is scaled; modes 0 and 2 and any other byte are used as stored.
   */
  public boolean isScaled() {
    switch (this.getMode()) {
    case 1:
      return true;
    }
    return false;
  }

  public boolean isFlagSet() {
    // Checks the mode byte at modeIndex, not the word at flagIndex.
    return this.isByteSynced(this.modeIndex);
  }

  // upper 4 bits from the first word, lower 16 bits from the second
  @Override
  public long getPasswordLimit() {
    // For example, a first word of 0x0003 and a second of 0x1234 give 0x31234.
    long value = this.getShadowWord(this.flagIndex) & 0x000F;
    value <<= 16;
    value |= this.getShadowWord(this.flagIndex + 2) & 0xFFFF;
    return value;
  }

  /**
   * A may be above B, so this returns the smaller of the two and getMaximum the larger.
   */
  public float getMinimum() {
    return this.getA() <= this.getB() ? this.getA() : this.getB();
  }

  public float getMaximum() {
    return this.getA() >= this.getB() ? this.getA() : this.getB();
  }

  @Override
  public ModuleBaseView createView(Context context) {
    return this.createInputTypeView(context);
  }

  public M401InputView createInputTypeView(Context context) {
    return new M401InputView(context, this);
  }

  public boolean isEnabledA() {
    // Checks the sync state of the float at minIndex, which holds A.
    return this.isFloatSynced(this.minIndex);
  }

  public float getA() {
    // In mode 1 the stored float is half the value, so a stored 10 reads as 20.
    return this.getMode() == 1 ? this.getFloat(this.minIndex) / 0.5F : this.getFloat(this.minIndex);
  }

  /**
   * In modes 0 and 2 the value itself selects the mode. A negative value forces mode 0 and caps B
   * at 11; a value above 11 forces mode 2 and raises B to at least 0. Values from 0 to 11 leave
   * the mode unchanged.
   */
  public void setValueA(float value) {
    switch (this.getMode()) {
    case 0:
    case 2:
      if (value < 0) {
        setModeBit(0x00);

        if (value < -11)
          value = -11;
        // The recursion with setValueB ends after one step, because 11 and 0 trigger neither
        // branch there.
        if (this.getB() > 11)
          this.setValueB(11);
      } else if (value > 11) {
        setModeBit(0x02);

        if (value > 31)
          value = 31;
        if (this.getB() < 0)
          this.setValueB(0);
      }
      break;

    // Mode 1 never changes the mode byte here, so a value outside -22..22 is only clamped.
    case 1:
      if (value < -22)
        value = -22;
      else if (value > 22)
        value = 22;

      // For example, 22 is stored as 11.
      value *= 0.5F;

      break;
    }

    // In modes 0 and 2, a value from 0 to 11 is stored as given, and a mode byte of 3 or more
    // skips all clamping.
    this.setFloat(this.minIndex, value);
  }

  public boolean isEnabledB() {
    return this.isFloatSynced(this.maxIndex);
  }

  public float getB() {
    // Doubles the stored float in mode 1, matching the halving in setValueB.
    return this.getMode() == 1 ? this.getFloat(this.maxIndex) / 0.5F : this.getFloat(this.maxIndex);
  }

  /**
   * Mirrors setValueA with the roles of A and B swapped.
   */
  public void setValueB(float value) {
    switch (this.getMode()) {
    case 0:
    case 2:
      if (value < 0) {
        setModeBit(0x00);

        if (value < -11)
          value = -11;
        if (this.getA() > 11)
          this.setValueA(11);
      } else if (value > 11) {
        // Raising B above 11 switches to mode 2 and lifts a negative A to 0; for example, B=20
        // with A=-5 gives mode 2, A=0 and B=20.
        setModeBit(0x02);

        if (value > 31)
          value = 31;
        if (this.getA() < 0)
          this.setValueA(0);
      }
      break;

    case 1:
      if (value < -22)
        value = -22;
      else if (value > 22)
        value = 22;

      value *= 0.5F;

      break;
    }

    this.setFloat(this.maxIndex, value);
  }
}
