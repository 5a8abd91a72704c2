package wago.jumpflex.module.data;

import android.content.Context;
import wago.common.util.ByteConverter;
import wago.jumpflex.module.analogoutput.AnalogOutputView;
import wago.jumpflex.module.analogoutput.DigitalOutputModuleView;
import wago.jumpflex.module.analogoutput.RelayOutputView;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;

/**
 * Adds further settings. E and P go through clampSecondLower, and F and Q go through clampSecondUpper.
 */
public class FlexExpertSettings extends FlexAdvancedSettings {

  /**
   * Register addresses for the added parameters. timestampR and timestampS are used with the
   * double-word helpers, the scale fields with the float helpers, and the rest with the word
   * helpers.
   */
  protected int typeSelector       = 508;
  protected int scaleE             = 508;
  protected int scaleF             = 508;
  protected int limitL             = 508;
  protected int limitM             = 508;
  protected int percentN           = 508;
  protected int modeO              = 508;
  protected int scaleP             = 508;
  protected int scaleQ             = 508;
  protected int timestampR         = 508;
  protected int timestampS         = 508;
  protected int countT             = 508;
  protected int countU             = 508;
  protected int countV             = 508;


  /**
   * This just does the passthrough to the parent class
   *
   * @param device The DeviceData to pass to the parent
   */
  protected FlexExpertSettings(DeviceData device)
  {
    super(device);
  }

  public boolean hasScaleE()
  {
    return this.isFloatSynced(scaleE);
  }
  public float getScaleE()
  {
    // Only scaleForRead is undone here. Whatever clampSecondLower did to the stored value stays in
    // the reading.
    return scaleForRead(this.getFloat(scaleE));
  }

  public boolean hasScaleF()
  {
    return this.isFloatSynced(scaleF);
  }

  public float getScaleF()
  {
    return scaleForRead(this.getFloat(scaleF));
  }

  public boolean hasLimitL() {
    return this.isWordSynced(this.limitL);
  }
  public int getLimitL() {
    return this.getWord(this.limitL);
  }

  public boolean hasLimitM() {
    return this.isWordSynced(this.limitM);
  }
  public int getLimitM() {
    return this.getWord(this.limitM);
  }

  public boolean hasPercentN() {
    return this.isWordSynced(this.percentN);
  }
  public int getPercentN() {
    return this.getWord(this.percentN);
  }

  /**
   * Reads the register setModeO writes, which that setter clamps to 1 or 2.
   */
  public int getModeO() {
    return this.getWord(this.modeO);
  }

  public float getScaleP()
  {
    return scaleForRead(this.getFloat(scaleP));
  }

  /**
   * Delegates to computeUpperBoundFromC; the result depends on clampSecondLower and the scaling hooks.
   */
  public final int upperBoundC()
  {
    return this.computeUpperBoundFromC();
  }

  public float getScaleQ()
  {
    return scaleForRead(this.getFloat(scaleQ));
  }

  /**
   * Mirrors upperBoundC, but goes through computeUpperBoundFromD and so follows clampSecondUpper.
   */
  public final int upperBoundD()
  {
    return this.computeUpperBoundFromD();
  }

  /**
   * Double-word reads returned as long, pairing with setTimestampR and setTimestampS.
   */
  public long getTimestampR() {
    return this.getDWord(this.timestampR);
  }

  public long getTimestampS() {
    return this.getDWord(this.timestampS);
  }

  public boolean hasCountT() {
    return this.isWordSynced(this.countT);
  }

  public int getCountT() {
    return this.getWord(this.countT);
  }

  public boolean hasCountU() {
    return this.isWordSynced(this.countU);
  }

  public int getCountU() {
    return this.getWord(this.countU);
  }

  public boolean hasCountV() {
    return this.isWordSynced(this.countV);
  }

  public int getCountV() {
    return this.getWord(this.countV);
  }

  public boolean hasTypeSelector()
  {
    return this.isWordSynced(this.typeSelector);
  }

  public int getTypeSelector()
  {
    return this.getWord(this.typeSelector);
  }

  /**
   * Passes both float extremes through clampSecondLower and the scaling and returns the larger result.
   */
  public final int computeUpperBoundFromC()
  {
    // Same saturation as in computeUpperBound: with identity hooks the extremes reach countDigits as
    // Long.MAX_VALUE and Long.MIN_VALUE.
    long a = ByteConverter.countDigits((long) scaleForRead(scaleForStorage(clampSecondLower(Long.MAX_VALUE))));
    // For the minimum, the float is exactly -2^63, so the cast returns Long.MIN_VALUE without
    // saturating.
    long b = ByteConverter.countDigits((long) scaleForRead(scaleForStorage(clampSecondLower(Long.MIN_VALUE))));

    return (int)((a > b) ? a : b);
  }

  /**
   * Passes both float extremes through clampSecondUpper and the scaling and returns the larger result.
   */
  public final int computeUpperBoundFromD()
  {
    // Same computation as computeUpperBoundFromC but through clampSecondUpper. With identity hooks
    // the two methods give the same result.
    long a = ByteConverter.countDigits((long) scaleForRead(scaleForStorage(clampSecondUpper(Long.MAX_VALUE))));
    long b = ByteConverter.countDigits((long) scaleForRead(scaleForStorage(clampSecondUpper(Long.MIN_VALUE))));

    return (int)((a > b) ? a : b);
  }

  /**
   * All three view factories end in createExpertView, so a RelayOutputView is built whichever
   * one the caller uses.
   */
  @Override
  public DigitalOutputModuleView createAdvancedView(Context ctx)
  {
    return createExpertView(ctx);
  }

  /**
   * Identity hook shared by setScaleE, setScaleP and computeUpperBoundFromC. Overriding it changes
   * the stored values and that bound together.
   */
  protected float clampSecondLower(float value)
  {
    return value;
  }

  @Override
  public AnalogOutputView createAnalogOutputView(Context ctx)
  {
    return createExpertView(ctx);
  }
  @Override
  public ModuleBaseView createView(Context ctx)
  {
    return createExpertView(ctx);
  }

  /**
   * The overrides above return this as a DigitalOutputModuleView, an AnalogOutputView and a
   * ModuleBaseView, which requires RelayOutputView to be assignable to each of those types.
   */
  public RelayOutputView createExpertView(Context ctx)
  {
    return new RelayOutputView(ctx, this);
  }


  public void setTimestampR(long timestamp)
  {
    this.setDWordMasked(this.timestampR, timestamp);
  }

  public void setTypeSelector(int value)
  {
    // For example, 1 is stored as 1, while 3 or -2 store 0.
    switch(value)
    {
      case 0:
      case 1:
      case 2:
        this.setWordMasked(typeSelector, value);
        break;
      default:
        this.setWordMasked(typeSelector, 0);
    }
  }

  public void setLimitL(int value) {
    // Clamped to the 16-bit unsigned range: -1 stores 0 and 70000 stores 65535.
    if      (value < 0    ) value = 0;
    else if (value > 65535) value = 65535;

    this.setWordMasked(this.limitL, value);
  }

  /**
   * Identity hook shared by setScaleF, setScaleQ and computeUpperBoundFromD.
   */
  protected float clampSecondUpper(float value)
  {
    return value;
  }


  public void setTimestampS(long timestamp)
  {
    this.setDWordMasked(this.timestampS, timestamp);
  }

  public void setLimitM(int value) {
    if      (value < 0    ) value = 0;
    else if (value > 65535) value = 65535;

    this.setWordMasked(this.limitM, value);

  }
  public void setPercentN(int value) {

    // Clamped to 0-100.
    if      (value < 0  ) value = 0;
    else if (value > 100) value = 100;

    this.setWordMasked(this.percentN, value);

  }


  public void setScaleE(float amount) {
    // Hook first, then storage scaling, the same order computeUpperBoundFromC uses.
    float temp = clampSecondLower(amount);
    this.setFloat(this.scaleE, scaleForStorage(temp));
  }

  public void setModeO(int mode_O) {
    // Values below 1 store 1, and values above 2 store 2.
    if      (mode_O < 1) mode_O = 1;
    else if (mode_O > 2) mode_O = 2;
    this.setWordMasked(this.modeO, mode_O);
  }
  public void setScaleF(float amount) {
    float temp = clampSecondUpper(amount);
    this.setFloat(this.scaleF, scaleForStorage(temp));
  }

  public void setCountT(int value) {
    // The lower bound is 100: 50 stores 100 and 6000 stores 5000.
    if      (value < 100 ) value = 100;
    else if (value > 5000) value = 5000;

    this.setWordMasked(this.countT, value);
  }

  public void setScaleP(float amount) {
    float temp = clampSecondLower(amount);
    this.setFloat(this.scaleP, scaleForStorage(temp));
  }

  public void setCountU(int value) {
    // Clamped to 1-100.
    if      (value < 1  ) value = 1;
    else if (value > 100) value = 100;
    this.setWordMasked(this.countU, value);
  }

  public void setScaleQ(float amount) {
    float temp = clampSecondUpper(amount);
    this.setFloat(this.scaleQ, scaleForStorage(temp));
  }

  public void setCountV(int value) {
    // Clamped to 1-65535, so 0 is stored as 1.
    if      (value < 1    ) value = 1;
    else if (value > 65535) value = 65535;

    this.setWordMasked(this.countV, value);
  }
}
