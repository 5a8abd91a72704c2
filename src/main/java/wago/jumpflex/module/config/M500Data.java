/*
 * Keeps a timer module's min and max floats and its small word settings within the limits that the
 * current mode and sub mode allow. Every setter clamps its input before writing it with setFloat
 * or setWordMasked. Changing the mode word or the sub mode word stores min and max again through
 * their own setters, so they take the new caps. Offsets and read/write blocks are fixed in the
 * constructor, which starts reading last, and getPasswordLimit combines two shadow words into a
 * 20-bit number.
 */
package wago.jumpflex.module.config;

import android.content.Context;
import wago.jumpflex.module.analogoutput2.M500InputView;
import wago.jumpflex.module.analogoutput2.ReplacementValueOutputView;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;

/**
 * Holds the timer minimum and maximum floats together with word settings for mode, sub mode,
 * level, extra and count.
 */
public class M500Data extends ScaledInputData {
  /**
   * Byte offsets into the register image, -1 until initRegisters runs; the mode word itself sits
   * at modeFlag (74).
   */
  protected int minIndex = -1;
  protected int maxIndex = -1;
  protected int modeIndex = -1;
  protected int modeFlag = -1;
  protected int countIndex = -1;
  protected int packedIndex = -1;
  protected int subModeIndex = -1;
  protected int levelIndex = -1;
  protected int extraIndex = -1;

  @Override
  public ReplacementValueOutputView createInputView(Context context) {
    return this.createTimerView(context);
  }

  public M500InputView createTimerView(Context context) {
    return new M500InputView(context, this);
  }

  public M500Data(DeviceData device) {
    super(device);

    this.initRegisters();
  }

  private void initRegisters() {
    // Assigns the superclass's offsets; the timer's own floats and words follow from 62 upward.
    this.rangeFlagBit = 145;
    this.startValue = 94;
    this.lowerBound = 98;
    this.upperBound = 104;
    this.midBound = 108;
    this.auxBound1 = 112;
    this.auxBound2 = 116;

    this.minIndex = 62;
    this.maxIndex = 66;
    this.modeFlag = 74;
    this.subModeIndex = 70;
    this.levelIndex = 76;
    this.countIndex = 82;
    this.extraIndex = 78;
    this.packedIndex = 146;

    this.addReadRequest(10, 12);
    this.addReadRequest(2 * 17, 4);
    this.addReadRequest(2 * 31, 5);
    this.addReadRequest(2 * 37, 3);
    this.addReadRequest(2 * 41, 1);
    this.addReadRequest(2 * 47, 4);
    this.addReadRequest(2 * 52, 8);
    this.addReadRequest(0x90, 1);
    // This block covers packedIndex (146) and is only read, never written back.
    this.addReadRequest(0x92, 2);

    this.addWriteRequest(10, 12);
    this.addWriteRequest(2 * 17, 4);
    this.addWriteRequest(2 * 31, 5);
    this.addWriteRequest(2 * 37, 3);
    this.addWriteRequest(2 * 41, 1);
    this.addWriteRequest(2 * 47, 4);
    this.addWriteRequest(2 * 52, 8);
    this.addWriteRequest(0x90, 1);

    super.startReading();
  }

  /**
   * Returns the smaller of min and max; getMaximum returns the larger.
   */
  public float getMinimum() {
    return this.getMinValue() <= this.getMaxValue() ? this.getMinValue() : this.getMaxValue();
  }

  @Override
  public ModuleBaseView createView(Context parent) {
    return this.createTimerView(parent);
  }

  /**
   * Checks the sync state of the mode word at modeFlag.
   */
  public boolean isModeFlagSet() {
    return this.isWordSynced(this.modeFlag);
  }

  // upper 4 bits from the first word, lower 16 bits from the second
  @Override
  public long getPasswordLimit() {
    // For example, a first word of 0xFFF2 and a second of 0x00A0 give 0x200A0, because only the
    // low four bits of the first word count.
    long value = this.getShadowWord(this.packedIndex) & 0x000F;
    value <<= 16;
    value |= this.getShadowWord(this.packedIndex + 2) & 0xFFFF;
    return value;
  }

  public int getModeValue() {
    // Only the low two bits are used, so a word of 7 reads as mode 3, which the min/max setters
    // give no mode cap.
    return this.getWord(this.modeFlag) & 3;
  }

  /**
   * After the mode word is written, min and max are stored again so they take the new cap; for
   * example, 50000 becomes 20000 in mode 2.
   */
  public void setModeValue(int value) {
    // Values outside 0..2 are pulled to the nearest end, so mode 3 is never written from here.
    if (value < 0)
      value = 0;
    else if (value > 2)
      value = 2;

    setWordMasked(this.modeFlag, value);

    setMinValue(getMinValue());
    setMaxValue(getMaxValue());
  }

  public boolean isSubModeSet() {
    return isWordSynced(subModeIndex);
  }

  public int getSubMode() {
    // Returns the whole word, while the min/max setters add their cap only when it equals 1.
    return getWord(subModeIndex);
  }

  /**
   * Sub mode 1 caps both min and max at 20000 in every mode, so they are stored again here.
   */
  public void setSubMode(int value) {
    if (value < 0)
      value = 0;
    else if (value > 1)
      value = 1;

    setWordMasked(subModeIndex, value);

    setMinValue(getMinValue());
    setMaxValue(getMaxValue());
  }

  public boolean isLevelSet() {
    return isWordSynced(levelIndex);
  }

  public int getLevel() {
    return getWord(levelIndex);
  }

  public void setLevel(int value) {
    if (value < 0)
      value = 0;
    else if (value > 1)
      value = 1;

    setWordMasked(levelIndex, value);
  }

  public boolean isExtraSet() {
    return isWordSynced(extraIndex);
  }

  public int getExtra() {
    return getWord(extraIndex);
  }

  public void setExtra(int value) {
    if (value < 0)
      value = 0;
    else if (value > 2)
      value = 2;

    setWordMasked(extraIndex, value);
  }

  public boolean isMinSet() {
    return this.isFloatSynced(this.minIndex);
  }

  public float getMinValue() {
    return this.getFloat(this.minIndex);
  }

  /**
   * The floor is 0.1. The mode caps are 120000, 1000 and 20000, and sub mode 1 caps at 20000 on
   * top of that, so the lower cap wins: mode 0 with sub mode 1 allows at most 20000. A mode value
   * of 3 adds no mode cap.
   */
  public void setMinValue(float value) {
    float clamped = value;

    // The floor is applied before the caps, so a negative input is stored as 0.1.
    if (clamped < 0.1F)
      clamped = 0.1F;

    switch (getModeValue()) {
    case 0:
      if (clamped > 120000)
        clamped = 120000;
      break;

    case 1:
      if (clamped > 1000)
        clamped = 1000;
      break;

    case 2:
      if (clamped > 20000)
        clamped = 20000;
      break;
    }

    // Checked after the mode cap, so the lower of the two caps wins; mode 1 with sub mode 1 keeps
    // its cap of 1000.
    switch (getSubMode()) {
    case 1:
      if (clamped > 20000)
        clamped = 20000;
      break;
    }

    setFloat(this.minIndex, clamped);
  }

  public boolean isMaxSet() {
    return this.isFloatSynced(this.maxIndex);
  }

  public float getMaxValue() {
    return this.getFloat(this.maxIndex);
  }

  public float getMaximum() {
    // Min is not kept below max, so this picks whichever stored float is larger.
    return this.getMinValue() >= this.getMaxValue() ? this.getMinValue() : this.getMaxValue();
  }

  /**
   * Uses the same caps as setMinValue but has no lower floor.
   */
  public void setMaxValue(float value) {
    // With no floor, a zero or negative max is stored as given unless a cap applies.
    float clamped = value;

    switch (getModeValue()) {
    case 0:
      if (clamped > 120000)
        clamped = 120000;
      break;

    case 1:
      if (clamped > 1000)
        clamped = 1000;
      break;

    case 2:
      if (clamped > 20000)
        clamped = 20000;
      break;
    }

    switch (getSubMode()) {
    case 1:
      if (clamped > 20000)
        clamped = 20000;
      break;
    }

    this.setFloat(this.maxIndex, clamped);
  }

  public boolean isCountSet() {
    return this.isWordSynced(this.countIndex);
  }

  public int getCount() {
    return this.getWord(this.countIndex);
  }

  public void setCount(int value) {
    if (value < 0)
      value = 0;
    else if (value > 10)
      value = 10;

    setWordMasked(this.countIndex, value);
  }
}
