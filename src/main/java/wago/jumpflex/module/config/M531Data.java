/*
 * Keeps min and max floats for a module whose mode byte selects the allowed range, storing them
 * halved in mode 1 and reading them back doubled. setMode writes the byte and updates the cached
 * minLimit and maxLimit, which the min/max setters clamp against and which getMinLimit/getMaxLimit
 * hand to the superclass. Those limits live only in this object, so buildPacket re-applies the
 * stored mode to bring them in line with what was read before a request is built. The remaining
 * byte fields are simple clamped settings, and all offsets and read/write blocks are fixed in the
 * constructor.
 */
package wago.jumpflex.module.config;

import android.content.Context;
import wago.jumpflex.modbus.ModbusRequest;
import wago.jumpflex.module.analogoutput2.M531InputView;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;

/**
 * Uses modes 0, 1 and 2 with limits -11..11, -22..22 and 0..31; mode 1 stores halved floats.
 */
public class M531Data extends BaseRangeConfig {
  /**
   * These keep the mode 0 limits until setMode runs.
   */
  private float minLimit = -11F;
  private float maxLimit = 11F;

  /**
   * Byte offsets into the register image; each stays -1 until initRegisters assigns it.
   */
  protected int modeIndex = -1;
  protected int limitIndex = -1;
  protected int subIndex = -1;
  protected int minIndex = -1;
  protected int maxIndex = -1;
  protected int flagIndex = -1;
  protected int stateIndex = -1;
  protected int levelIndex = -1;
  protected int extraIndex = -1;

  @Override
  public ModuleBaseView createView(Context parent) {
    return new M531InputView(parent, this);
  }

  public M531Data(DeviceData device) {
    super(device);

    this.initRegisters();
  }

  private void initRegisters() {
    // These are the superclass's positions; modePos (106) is a different offset from the mode byte
    // at modeIndex (108).
    this.minPos = 62;
    this.maxPos = 66;
    this.modePos = 106;

    this.modeIndex = 108;
    this.limitIndex = 112;
    this.subIndex = 80;
    this.minIndex = 82;
    this.maxIndex = 86;
    this.flagIndex = 88;
    this.stateIndex = 92;
    this.levelIndex = 98;
    this.extraIndex = 99;

    this.addReadRequest(10, 12);
    this.addReadRequest(2 * 17, 4);
    this.addReadRequest(2 * 31, 4);
    this.addReadRequest(2 * 40, 7);
    this.addReadRequest(2 * 49, 1);
    this.addReadRequest(2 * 53, 2);
    // The read at 2 * 55 has no matching write block, so it is only read.
    this.addReadRequest(2 * 55, 2);

    this.addWriteRequest(10, 12);
    this.addWriteRequest(2 * 17, 4);
    this.addWriteRequest(2 * 31, 4);
    this.addWriteRequest(2 * 40, 7);
    this.addWriteRequest(2 * 49, 1);
    this.addWriteRequest(2 * 53, 2);

    super.startReading();
  }

  @Override
  protected void buildPacket(ModbusRequest request) {
    // Re-applies the mode byte as read so that minLimit and maxLimit match it before sending.
    this.setMode(this.getMode());

    super.buildPacket(request);
  }

  private void setMinInternal(float value, boolean setup) {
    if (this.isScaled())
      this.setFloat(this.minIndex, 0.5F * value);
    else
      this.setFloat(this.minIndex, value);

    // An out-of-range value is written again at the limit, which is in range, so the recursion
    // stops after one level. For example, in mode 1 a value of 30 is stored as 15, then corrected
    // to 22, stored as 11.
    this.clampMin();
  }

  public void setMinValue(float value) {
    this.setMinInternal(value, true);
  }

  private void clampMin() {
    // Compares the doubled value from getMinValue against the cached limits, so min is bounded on
    // its own and may still end up above max.
    if (this.getMinValue() < minLimit)
      this.setMinValue(minLimit);
    else if (this.getMinValue() > maxLimit)
      this.setMinValue(maxLimit);
  }

  /**
   * The maximum float lives at flagIndex, while maxIndex holds the byte written by setFlag.
   */
  private void setMaxInternal(float value, boolean setup) {
    // Halved before storing in mode 1, as min is, so getMaxValue doubles it back.
    if (this.isScaled())
      this.setFloat(this.flagIndex, 0.5F * value);
    else
      this.setFloat(this.flagIndex, value);
    this.clampMax();
  }

  public void setMaxValue(float value) {
    this.setMaxInternal(value, true);
  }

  private void clampMax() {
    if (this.getMaxValue() < minLimit)
      this.setMaxValue(minLimit);
    else if (this.getMaxValue() > maxLimit)
      this.setMaxValue(maxLimit);
  }

  /**
   * levelIndex (98) and extraIndex (99) are adjacent bytes, each limited to 0..30.
   */
  private void setLevelInternal(int value, boolean setup) {
    // For example, -4 is written as 0 and 45 as 30.
    if (value < 0)
      value = 0;
    else if (value > 30)
      value = 30;

    this.setByte(this.levelIndex, value);
  }

  public void setLevel(int value) {
    this.setLevelInternal(value, true);
  }

  private void setExtraInternal(int value, boolean setup) {
    if (value < 0)
      value = 0;
    else if (value > 30)
      value = 30;

    this.setByte(this.extraIndex, value);
  }

  public void setExtra(int value) {
    this.setExtraInternal(value, true);
  }

  public boolean isModeSet() {
    return this.isByteSynced(this.modeIndex);
  }

  @Override
  public boolean isScaled() {
    // Only mode 1 halves; a mode byte above 2 read from the device counts as unscaled.
    switch (this.getMode()) {
    case 1:
      return true;
    }

    return false;
  }

  public int getMode() {
    return this.getByte(this.modeIndex);
  }

  public void setMode(int value) {
    // Out-of-range input is clamped first, so 5 selects mode 2 with limits 0..31.
    if (value < 0)
      value = 0;
    else if (value > 2)
      value = 2;

    // The byte is written before the limits change. Stored min and max are not clamped again here.
    this.setByte(this.modeIndex, value);

    switch (value) {
    case 0:
      minLimit = -11F;
      maxLimit = 11F;
      break;

    case 1:
      minLimit = -22F;
      maxLimit = 22F;
      break;

    case 2:
      minLimit = 0F;
      maxLimit = 31F;
      break;

    default:
      this.setMode(0); // -11 - 11
      break;
    }
  }

  public boolean isLimitSet() {
    return this.isByteSynced(this.subIndex);
  }

  public int getLimit() {
    return this.getByte(this.subIndex);
  }

  @Override
  public long getPasswordLimit() {
    // Only the low 10 bits count, giving 0..1023.
    return this.getShadowWord(this.limitIndex) & 0x03FF;
  }

  public boolean isMinSet() {
    return this.isFloatSynced(this.minIndex);
  }

  /**
   * Together with getMaxLimit, this overrides the base bounds, so setMinPos and setMaxPos clamp to
   * the current mode's limits.
   */
  @Override
  public float getMinLimit() {
    return minLimit;
  }

  public float getMinValue() {
    return this.isScaled() ? this.getFloat(this.minIndex) / 0.5F : this.getFloat(this.minIndex);
  }

  /**
   * Clamped to 1..2, so 0 is never written from here.
   */
  public void setSubIndex(int value) {
    if (value < 1)
      value = 1;
    else if (value > 2)
      value = 2;

    this.setByte(this.subIndex, value);
  }

  public boolean isMaxSet() {
    // Checks the byte at maxIndex, the one setFlag writes, not the max float at flagIndex.
    return this.isByteSynced(this.maxIndex);
  }

  public int getMax() {
    return this.getByte(this.maxIndex);
  }

  public void setFlag(int value) {
    if (value < 0)
      value = 0;
    else if (value > 1)
      value = 1;

    this.setByte(this.maxIndex, value);
  }

  public boolean isFlagSet() {
    return this.isFloatSynced(this.flagIndex);
  }

  public float getMaxValue() {
    // Reads the max float at flagIndex and doubles it in mode 1.
    return this.isScaled() ? this.getFloat(this.flagIndex) / 0.5F : this.getFloat(this.flagIndex);
  }

  public boolean isStateSet() {
    return this.isByteSynced(this.stateIndex);
  }

  public int getState() {
    return this.getByte(this.stateIndex);
  }

  public void setState(int value) {
    if (value < 0)
      value = 0;
    else if (value > 1)
      value = 1;

    // Clamped to 0..1 before the byte at stateIndex is written.
    this.setByte(this.stateIndex, value);
  }

  public boolean isLevelSet() {
    return this.isByteSynced(this.levelIndex);
  }

  public int getLevel() {
    return this.getByte(this.levelIndex);
  }

  public boolean isExtraSet() {
    return this.isByteSynced(this.extraIndex);
  }

  public int getExtra() {
    return this.getByte(this.extraIndex);
  }

  @Override
  public float getMaxLimit() {
    // Returns the cached upper limit for the last mode applied; for example, 31 after setMode(2).
    return maxLimit;
  }
}
