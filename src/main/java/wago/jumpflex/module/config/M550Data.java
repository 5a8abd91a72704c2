/*
 * Keeps a module's min and max floats and two alternate values within a range set by a mode bit,
 * with min held at least 0.1 below max. setMinValue and setMaxValue each adjust the other when the
 * gap gets too small. setMode writes the bit first, then pulls any value that no longer fits into
 * the new range. The inherited scaling hooks are overridden so that no value is halved, while
 * toRegisters clamps by mode, and offsets and read/write blocks are fixed in the constructor
 * before reading starts.
 */
package wago.jumpflex.module.config;

import android.content.Context;
import wago.jumpflex.module.analogoutput2.AnalogDigitalOutputView;
import wago.jumpflex.module.analogoutput2.M550InputView;
import wago.jumpflex.module.analogoutput2.ReplacementValueOutputView;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;

/**
 * Holds min and max floats, with the mode in bit 0 of the byte at stateIndex. Mode 0 allows 0..5
 * and mode 1 allows 0..1, and min is kept at least 0.1 below max.
 */
public class M550Data extends AltScaledInputData {
  /**
   * Byte offsets into the register image; each stays -1 until initRegisters assigns it.
   */
  protected int minIndex = -1;
  protected int maxIndex = -1;
  protected int modeIndex = -1;
  protected int stateIndex = -1;
  protected int countIndex = -1;
  protected int packedIndex = -1;

  @Override
  public ReplacementValueOutputView createInputView(Context context) {
    return this.createLimitView(context);
  }

  public M550InputView createLimitView(Context context) {
    return new M550InputView(context, this);
  }

  @Override
  public AnalogDigitalOutputView createDetailView(Context context) {
    return this.createLimitView(context);
  }

  public M550Data(DeviceData device) {
    super(device);

    this.initRegisters();
  }

  private void initRegisters() {
    this.rangeFlagBit = 156;
    this.startValue = 98;
    this.lowerBound = 102;
    this.upperBound = 108;
    this.midBound = 112;
    this.auxBound1 = 116;
    this.auxBound2 = 120;
    this.altA = 144;
    this.altB = 148;
    this.altFlagBit = 152;

    this.minIndex = 62;
    this.maxIndex = 66;
    // modeIndex holds the byte used by setModeIndex and getCountValue, while the mode bit itself
    // is in stateIndex (154).
    this.modeIndex = 90;
    this.stateIndex = 154;
    this.countIndex = 89;
    this.packedIndex = 158;

    this.addReadRequest(10, 12);
    this.addReadRequest(2 * 17, 4);
    this.addReadRequest(2 * 77, 2);
    this.addReadRequest(2 * 31, 4);
    // countIndex (89) is an odd offset, so its block is given directly rather than as twice a
    // number.
    this.addReadRequest(89, 1);
    this.addReadRequest(2 * 49, 4);
    this.addReadRequest(2 * 54, 8);
    this.addReadRequest(0x90, 5);
    // This block covers packedIndex (158) and is only read, never written back.
    this.addReadRequest(2 * 79, 2);

    this.addWriteRequest(10, 12);
    this.addWriteRequest(2 * 17, 4);
    this.addWriteRequest(2 * 77, 2);
    this.addWriteRequest(2 * 31, 4);
    this.addWriteRequest(89, 1);
    this.addWriteRequest(2 * 49, 4);
    this.addWriteRequest(2 * 54, 8);
    this.addWriteRequest(0x90, 5);

    super.startReading();
  }

  public float getMinimum() {
    return this.getMinValue() <= this.getMaxValue() ? this.getMinValue() : this.getMaxValue();
  }

  @Override
  public ModuleBaseView createView(Context parent) {
    return this.createLimitView(parent);
  }

  /**
   * This override and clampToScale leave values unscaled, so no halving happens in this class.
   */
  @Override
  protected float scaleValue(float value) {
    return value;
  }

  public boolean isFlagSet() {
    return this.isByteSynced(this.modeIndex);
  }

  // the high word is masked out completely, only 10 bits of the second word remain
  @Override
  public long getPasswordLimit() {
    // The result therefore never exceeds 0x03FF (1023).
    long value = this.getShadowWord(this.packedIndex) & 0;
    value <<= 16;
    value |= this.getShadowWord(this.packedIndex + 2) & 0x03FF;
    return value;
  }

  public int getCountValue() {
    // Returns the byte at modeIndex, the one setModeIndex writes.
    return this.getByte(this.modeIndex);
  }

  /**
   * Clamped to 0..1, so 4 is written as 1.
   */
  public void setModeIndex(int value) {
    if (value < 0)
      value = 0;
    else if (value > 1)
      value = 1;

    this.setByte(this.modeIndex, value);
  }

  public boolean isStateSet() {
    return this.isByteSynced(this.stateIndex);
  }

  public int getModeValue() {
    // Only bit 0 counts, so a byte of 3 reads as mode 1.
    return this.getByte(this.stateIndex) & 1;
  }

  public void setMode(int value) {
    if (value < 0)
      value = 0;
    else if (value > 1)
      value = 1;

    // The bit goes in first so that the min/max setters below clamp by the new mode.
    this.setBit(this.stateIndex, (byte) 0, value == 1);

    switch (value) {
    case 0:
      // Values from mode 1 already fit in 0..5, so only max is raised to the 0.5 floor and the
      // alternates are capped at 5.
      if (this.getMaxValue() < 0.5F)
        this.setMaxValue(0.5F);
      if (this.getAltA() > 5)
        this.setAltA(5);
      if (this.getAltB() > 5)
        this.setAltB(5);
      break;

    case 1:
      // Min is lowered before max, so setMaxValue(1.0) then works from a min of at most 0.9.
      if (this.getMinValue() > 0.9f)
        this.setMinValue(0.9F);
      if (this.getMaxValue() > 1.0F)
        this.setMaxValue(1.0F);
      if (this.getAltA() > 1)
        this.setAltA(1);
      if (this.getAltB() > 1)
        this.setAltB(1);
      break;
    }
  }

  public boolean isMinSet() {
    return this.isFloatSynced(this.minIndex);
  }

  @Override
  protected float toRegisters(float value) {
    // Negative values become 0. Mode 0 caps at 5 and mode 1 at 1.
    if (value < 0)
      value = 0;
    else {
      // getModeValue returns only 0 or 1, so one of these caps always applies to a non-negative
      // value.
      switch (this.getModeValue()) {
      case 0:
        if (value > 5.0F)
          value = 5.0F;
        break;

      case 1:
        if (value > 1.0F)
          value = 1.0F;
        break;
      }
    }

    return value;
  }

  @Override
  protected float clampToScale(float value) {
    return value;
  }

  public float getMinValue() {
    return this.getFloat(this.minIndex);
  }

  /**
   * The caps of 4.9 and 0.9 leave room for max at value + 0.1. When min comes within 0.1 of max,
   * max is pushed up first. For example, with min 1 and max 2, setMinValue(2.5) makes max 2.6 and
   * then min 2.5.
   */
  public void setMinValue(float value) {
    if (value < 0)
      value = 0;

    switch (this.getModeValue()) {
    case 0:
      if (value > 4.9f)
        value = 4.9f;
      break;

    case 1:
      if (value > 0.9f)
        value = 0.9f;
      break;
    }

    // For example, in mode 1 a min of 0.9 asks for a max of 1.0, which is exactly the mode 1 cap.
    if (value > this.getMaxValue() - 0.1F)
      this.setMaxValue(value + 0.1F);

    setFloat(this.minIndex, value);
  }

  public boolean isMaxSet() {
    return this.isFloatSynced(this.maxIndex);
  }

  public float getMaxValue() {
    return this.getFloat(this.maxIndex);
  }

  public float getMaximum() {
    return this.getMinValue() >= this.getMaxValue() ? this.getMinValue() : this.getMaxValue();
  }

  /**
   * The floors of 0.5 and 0.1 keep clamped - 0.1 at 0 or above. When max drops below min + 0.1,
   * min is pulled down; for example, with min 3, setMaxValue(2) gives min 1.9 and max 2.
   */
  public void setMaxValue(float value) {
    float clamped = value;

    switch (this.getModeValue()) {
    case 0:
      if (clamped < 0.5f)
        clamped = 0.5f;
      if (clamped > 5.0F)
        clamped = 5.0F;
      break;

    case 1:
      if (clamped < 0.1f)
        clamped = 0.1f;
      if (clamped > 1.0F)
        clamped = 1.0F;
      break;
    }

    // At the mode 1 floor of 0.1, this pulls min down to 0, just at setMinValue's own floor.
    if (clamped < this.getMinValue() + 0.1F)
      this.setMinValue(clamped - 0.1F);

    this.setFloat(this.maxIndex, clamped);
  }

  public boolean isCountSet() {
    return this.isByteSynced(this.countIndex);
  }

  public int getCount() {
    return this.getByte(this.countIndex);
  }

  /**
   * countIndex is the single byte at 89, limited to 0..30.
   */
  public void setCount(int value) {
    if (value < 0)
      value = 0;
    else if (value > 30)
      value = 30;

    this.setByte(this.countIndex, value);
  }
}
