package wago.jumpflex.module.data;

import android.content.Context;
import wago.common.util.ByteConverter;
import wago.jumpflex.module.analogoutput.AnalogOutputView;
import wago.jumpflex.module.analogoutput.DigitalOutputModuleView;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;

/**
 * Adds word, double word and float settings. Float setters apply toRegisters or clampToBounds and then
 * scaleForStorage; getters apply only scaleForRead.
 */
public class FlexAdvancedSettings extends FlexSettings {

  /**
   * Each field holds the register address that the accessors below pass to the word, double-word
   * or float helpers. They are protected, so a subclass can point them at other registers.
   */
  protected int presetMode       = 508;
  protected int scaleA           = 508;
  protected int scaleB           = 508;
  protected int intervalMs       = 508;
  protected int timeoutMs        = 508;
  protected int strengthPercent  = 508;
  protected int maxCount         = 508;
  protected int angleDegrees     = 508;
  protected int thresholdPercent = 508;
  protected int typeIndex        = 508;
  protected int scaleC           = 508;
  protected int scaleD           = 508;
  /**
   * These two are used only with the DWord helpers, so they address double-word values carried as
   * long.
   */
  protected int timestampA       = 508;
  protected int timestampB       = 508;
  protected int maxDelay         = 508;
  protected int sensitivity      = 508;
  protected int capacity         = 508;

  /**
   * These are the range that setMaxCount enforces. As fields rather than literals, a subclass can
   * change the accepted range. With these values, 0 is stored as 1 and 2500 as 2000.
   */
  protected int maxCountLimit    = 2000;
  protected int minCount         = 1;




  protected FlexAdvancedSettings(DeviceData device)
  {
    super(device);

  }

  /**
   * Reports on and reads the same register that setPresetMode writes.
   */
  public boolean hasExtraMode()
  {
    return this.isWordSynced(presetMode);
  }

  public int getExtraMode()
  {
    return this.getWord(presetMode);
  }

  /**
   * Identity hook used by setScaleA, setScaleC and computeUpperBound. Java does not override
   * private methods, so this method does not replace the private toRegisters of FlexSettings, and
   * FlexSettings' own setters keep their own clamping.
   */
  protected float toRegisters(float value)
  {
    return value;
  }

  public final boolean hasScaleA()
  {
    return this.isFloatSynced(scaleA);
  }
  public float getScaleA()
  {
    // Only the storage scaling is undone here. If a subclass's toRegisters changes a value on the
    // way in, the changed value is what reads back.
    return scaleForRead(this.getFloat(scaleA));
  }

  public final boolean hasScaleB()
  {
    return this.isFloatSynced(scaleB);
  }
  public float getScaleB()
  {
    return scaleForRead(this.getFloat(scaleB));
  }

  public final boolean hasInterval()
  {
    return this.isWordSynced(this.intervalMs);
  }

  public int getInterval()
  {
    return this.getWord(this.intervalMs);
  }

  public final boolean hasTimeout()
  {
    return this.isWordSynced(this.timeoutMs);
  }

  public int getTimeout()
  {
    return this.getWord(this.timeoutMs);
  }

  public final boolean hasStrength()
  {
    return this.isWordSynced(this.strengthPercent);
  }

  public int getStrength()
  {
    return this.getWord(this.strengthPercent);
  }

  public boolean hasAngle()
  {
    return this.isWordSynced(this.angleDegrees);
  }

  public int getAngle()
  {
    return this.getWord(this.angleDegrees);
  }

  public boolean hasThreshold()
  {
    return this.isWordSynced(this.thresholdPercent);
  }

  public int getThreshold()
  {
    return this.getWord(this.thresholdPercent);
  }


  /**
   * setTimestampA
   *
   * Sets timestamp A on the device.
   *
   * @param timestamp the timestamp
   */
  public void setTimestampA(long timestamp)
  {
    this.setDWordMasked(this.timestampA, timestamp);
  }

  // Accepts 0-3; any other index is stored as 0.
  public void setPresetMode(int index) {
    // For example, 2 is stored as 2, while 7 or -1 store 0, so this method never writes a value
    // outside 0-3.
    switch(index) {
      case 0:
      case 1:
      case 2:
      case 3:
        this.setWordMasked(this.presetMode, index);
        break;
      default:
        this.setWordMasked(presetMode, 0);
    }
  }


  public boolean hasMaxCount()
  {
    return this.isWordSynced(this.maxCount);
  }

  public int getMaxCount()
  {
    return this.getWord(this.maxCount);
  }

  public boolean hasType()
  {
    return this.isWordSynced(this.typeIndex);
  }


  public int getType()
  {
    return this.getWord(this.typeIndex);
  }


  /**
   * Delegates to computeUpperBound, so the result follows toRegisters and the two scaling hooks.
   */
  public final int maxCountValue()
  {
    return this.computeUpperBound();
  }

  public boolean hasScaleC()
  {
    return this.isFloatSynced(scaleC);
  }
  public float getScaleC()
  {
    return scaleForRead(this.getFloat(scaleC));
  }

  /**
   * Returns computeLowerBound's result, which is built from clampToBounds rather than toRegisters.
   */
  public final int maxLimitValue()
  {
    return this.computeLowerBound();
  }

  public boolean hasScaleD()
  {
    return this.isFloatSynced(scaleD);
  }
  public float getScaleD()
  {
    return scaleForRead(this.getFloat(scaleD));
  }


  public boolean hasTimestampA()
  {
    return this.isDWordSynced(this.timestampA);
  }

  public long getTimestampA()
  {
    return this.getDWord(this.timestampA);
  }


  public boolean hasTimestampB()
  {
    return this.isDWordSynced(this.timestampB);
  }

  public long getTimestampB()
  {
    return this.getDWord(this.timestampB);
  }


  public boolean hasMaxDelay()
  {
    return this.isWordSynced(this.maxDelay);
  }

  public int getMaxDelay()
  {
    return this.getWord(this.maxDelay);
  }

  public boolean hasSensitivity()
  {
    return this.isWordSynced(this.sensitivity);
  }

  public int getSensitivity()
  {
    return this.getWord(this.sensitivity);
  }

  public boolean hasCapacity()
  {
    return this.isWordSynced(this.capacity);
  }

  public int getCapacity()
  {
    return this.getWord(this.capacity);
  }


  /**
   * Passes both float extremes through toRegisters and the scaling and returns the larger result.
   */
  public final int computeUpperBound()
  {
    // Long.MAX_VALUE widens to the float 2^63 and the (long) cast saturates. With identity hooks a
    // is Long.MAX_VALUE and b is Long.MIN_VALUE before countDigits.
    long a = ByteConverter.countDigits((long) scaleForRead(scaleForStorage(toRegisters(Long.MAX_VALUE))));
    long b = ByteConverter.countDigits((long) scaleForRead(scaleForStorage(toRegisters(Long.MIN_VALUE))));

    // Whichever extreme yields the larger countDigits result wins, and that long is then narrowed
    // to int.
    return (int)((a > b) ? a : b);
  }

  /**
   * Passes both float extremes through clampToBounds and the scaling and returns the larger result.
   */
  public final int computeLowerBound()
  {
    // Same trace as computeUpperBound but through clampToBounds. With identity hooks,
    // Long.MAX_VALUE saturates back to itself after the float round trip, and Long.MIN_VALUE,
    // exactly -2^63 as a float, returns unchanged.
    long a = ByteConverter.countDigits((long) scaleForRead(scaleForStorage(clampToBounds(Long.MAX_VALUE))));
    long b = ByteConverter.countDigits((long) scaleForRead(scaleForStorage(clampToBounds(Long.MIN_VALUE))));

    return (int)((a > b) ? a : b);
  }

  /**
   * Identity hook used by setScaleB, setScaleD and computeLowerBound. Like toRegisters here, it is
   * separate from the private clampToBounds of FlexSettings.
   */
  protected float clampToBounds(float value)
  {
    return value;
  }

  /**
   * createView and createAnalogOutputView both return this method's result, so a subclass that
   * overrides it changes all three. Returning it as an AnalogOutputView requires
   * DigitalOutputModuleView to be a subtype of that class.
   */
  public DigitalOutputModuleView createAdvancedView(Context ctx)
  {
    return new DigitalOutputModuleView(ctx, this);
  }


  public void setTimestampB(long timestamp)
  {
    this.setDWordMasked(this.timestampB, timestamp);
  }

  @Override
  public AnalogOutputView createAnalogOutputView(Context ctx)
  {
    return createAdvancedView(ctx);
  }
  @Override
  public ModuleBaseView createView(Context ctx)
  {
    return createAdvancedView(ctx);
  }
  public void setInterval(int value) {
    // Clamped to 0-60000 before writing: -5 stores 0 and 70000 stores 60000.
    if (value < 0) value = 0;
    else if (value > 60000) value = 60000;

    this.setWordMasked(this.intervalMs, value);

  }
  public void setTimeout(int value) {
    // Same 0-60000 range as setInterval.
    if (value < 0) value = 0;
    else if (value > 60000) value = 60000;

    this.setWordMasked(this.timeoutMs, value);
  }

  public void setStrength(int value) {
    // Clamped to 0-100, so 150 stores 100.
    if (value < 0) value = 0;
    else if (value > 100) value = 100;

    this.setWordMasked(this.strengthPercent, value);
  }

  public void setAngle(int value) {
    // Clamped to 0-90, so 120 stores 90.
    if      (value < 0)  value = 0;
    else if (value > 90) value = 90;
    this.setWordMasked(this.angleDegrees, value);
  }

  public void setThreshold(int value) {
    // The lower bound is 10, not 0, so 3 stores 10.
    if      (value < 10)  value = 10;
    else if (value > 100) value = 100;
    this.setWordMasked(this.thresholdPercent, value);
  }

  public void setMaxCount(int value) {
    if (value < minCount) {
      value = minCount;
    } else if (value > maxCountLimit) {
      value = this.maxCountLimit;
    }
    this.setWordMasked(this.maxCount, value);
  }

  public void setType(int value)
  {
    // Only 1 or 2 reach the register: 0 becomes 1 and 5 becomes 2.
    if      (value < 1) value = 1;
    else if (value > 2) value = 2;
    this.setWordMasked(this.typeIndex, value);
  }

  /**
   * Transforms the amount and stores it in scaleA.
   *
   * @param amount The amount and intended value to be stored in scaleA
   */
  public void setScaleA(float amount) {
    // The hook acts on the caller's value before scaleForStorage. computeUpperBound applies the
    // same two steps in the same order, so the bound reflects what this setter can store.
    float temp = toRegisters(amount);
    this.setFloat(this.scaleA, scaleForStorage(temp));
  }

  /**
   * Identity by default. The getters undo it with scaleForRead, so a float reads back as written
   * only while an override of one is the inverse of the other.
   */
  protected float scaleForStorage(float amount)
  {
    return amount;
  }



  public void setMaxDelay(int value) {
    // Clamped to 0-5000.
    if      (value < 0   )  value = 0;
    else if (value > 5000) value = 5000;
    this.setWordMasked(this.maxDelay, value);
  }
  protected float scaleForRead(float amount)
  {
    return amount;
  }

  public void setSensitivity(int value) {
    // Clamped to 1-100, so 0 stores 1.
    if (value < 1) value = 1;
    else if (value > 100) value = 100;
    this.setWordMasked(this.sensitivity, value);
  }

  public void setCapacity(int value) {
    // Clamped to 1-65000, so 70000 stores 65000.
    if      (value < 1     ) value = 1;
    else if (value > 65000 ) value = 65000;

    this.setWordMasked(this.capacity, value);

  }

  /**
   * B and D go through clampToBounds; A and C go through toRegisters.
   */
  public void setScaleB(float amount) {
    float temp = clampToBounds(amount);
    this.setFloat(this.scaleB, scaleForStorage(temp));
  }
  public void setScaleC(float amount) {
    float temp = toRegisters(amount);
    this.setFloat(this.scaleC, scaleForStorage(temp));
  }


  public void setScaleD(float amount) {
    float temp = clampToBounds(amount);
    this.setFloat(this.scaleD, scaleForStorage(temp));
  }

}
