/*
 * Stores a range setting in the device data: a minimum and a maximum float at minPos and maxPos,
 * plus a mode flag and an output-active flag in bits 0 and 1 of the byte at modePos. Both setters
 * clamp through toRegisters before writing. When isScaled() is true, they store half the value and
 * the getters divide by 0.5 to restore it.
 */
package wago.jumpflex.module.config;

import android.content.Context;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.context.ModuleData;
import wago.jumpflex.module.common.view.ModuleBaseView;
import wago.jumpflex.module.analogoutput2.DigitalOutputView;

/**
 * Holds a min/max pair and a bit-coded mode byte at modePos. The values are clamped to
 * [getMinLimit(), getMaxLimit()], which is -11..11 unless a subclass overrides those methods.
 */
public class BaseRangeConfig extends ModuleData {
  public float getMinLimit() {
    return minValue;
  }

  @Override
  public ModuleBaseView createView(Context context) {
    return new DigitalOutputView(context, this);
  }

  /**
   * These defaults back getMinLimit and getMaxLimit, so both bounds are clamped to -11..11.
   */
  private float minValue = -11;
  private float maxValue = 11;

  /**
   * The float offsets 62 and 66 are four bytes apart, one float each.
   */
  protected int minPos = 62;
  protected int maxPos = 66;
  protected int modePos = 106;

  protected BaseRangeConfig(DeviceData device) {
    super(device);
  }

  public boolean isScaled() {
    return false;
  }

  /**
   * With the default limits, 15 becomes 11 and -20 becomes -11.
   */
  private float toRegisters(float value) {
    if (value < getMinLimit())
      value = getMinLimit();
    else if (value > getMaxLimit())
      value = getMaxLimit();

    return value;
  }

  /**
   * Any value below 0 maps to 0 and any above 1 maps to 1, so only bit 0 of the mode byte ever
   * changes.
   */
  public void setModeIndex(int value) {
    if (value < 0)
      value = 0;
    else if (value > 1)
      value = 1;

    switch (value) {
    case 0:
      this.setBit(this.modePos, (byte) 0, false);
      break;
    case 1:
      this.setBit(this.modePos, (byte) 0, true);
      break;
    }
  }

  public boolean isModeOff() {
    return this.isSynced(this.modePos, (byte) 0);
  }

  public int getModeIndex() {
    return this.getBit(this.modePos, (byte) 0) ? 1 : 0;
  }

  public boolean hasOutputActive() {
    return this.isSynced(this.modePos, (byte) 1);
  }

  /**
   * Reads true when bit 1 is clear, which is the state after setOutputActive(true).
   */
  public boolean isOutputActive() {
    return !this.getBit(this.modePos, (byte) 1);
  }

  public void setOutputActive(boolean value) {
    // The flag is stored inverted: true clears bit 1 and false sets it.
    this.setBit(this.modePos, (byte) 1, !value);
  }

  public boolean isMinFlag() {
    return this.isFloatSynced(this.minPos);
  }

  public float getScaledMin() {
    return this.isScaled() ? this.getFloat(this.minPos) / 0.5F : this.getFloat(this.minPos);
  }

  public void setMinPos(float value) {
    value = this.toRegisters(value);

    // Halving here matches the division by 0.5 in getScaledMin, so 8 is stored as 4 and read back
    // as 8.
    if (this.isScaled())
      this.setFloat(this.minPos, value * 0.5f);
    else
      this.setFloat(this.minPos, value);
  }

  public boolean isMaxFlag() {
    return this.isFloatSynced(this.maxPos);
  }

  public float getScaledMax() {
    return this.isScaled() ? this.getFloat(this.maxPos) / 0.5F : this.getFloat(this.maxPos);
  }

  public float getMaxLimit() {
    return this.maxValue;
  }

  public void setMaxPos(float value) {
    value = this.toRegisters(value);

    if (this.isScaled())
      this.setFloat(this.maxPos, value * 0.5f);
    else
      this.setFloat(this.maxPos, value);
  }
}
