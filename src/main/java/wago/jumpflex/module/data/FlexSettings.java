/*
 * Holds a module's analog range settings: min and max values, step, rate, duration and delay
 * floats, and a mode word that selects full or half scale. In half scale each value setter halves
 * the caller's value before setFloat and each getter doubles the stored one, so callers work in
 * display units. Min and max pass through toRegisters, which clamps only after setPreset has
 * turned clamping on, while the other four always clamp to floorValue-ceilValue. Duration and
 * delay follow step and rate unless the modified flag is set, and validate and buildPacket
 * recompute that flag. setPreset writes a whole preset at once, and getPreset infers one from min,
 * max and the manual flag.
 */
package wago.jumpflex.module.data;

import android.content.Context;
import wago.jumpflex.modbus.ModbusRequest;
import wago.jumpflex.module.analogoutput.AnalogOutputView;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.context.ModuleData;
import wago.jumpflex.module.common.context.DataReadException.ErrorCode;
import wago.jumpflex.module.common.view.ModuleBaseView;

public class FlexSettings extends ModuleData {
  
  
  // Register holding the scale mode
  protected int modeRegister       = 508;
  
  // Registers of the analog values
  protected int minRegister        = 508;
  /**
   * Each of these registers is read and written only through the float helpers.
   */
  protected int maxRegister        = 508;
  protected int stepRegister       = 508;
  protected int rateRegister       = 508;
  protected int durationRegister   = 508;
  protected int delayRegister      = 508;
  
  // Limits applied to the min and max values while clamping is enabled.
  private float minLimit = 0.0f;
  /**
   * These limits are in register units, which are the halved values in half scale. Only setPreset
   * changes them.
   */
  private float maxLimit = 12.0f;
  
  // Bounds for step, rate, duration and delay.
  protected float floorValue  = 0.0f;
  /**
   * Protected, so a subclass can move these bounds. The manual preset cases also copy them into
   * minLimit and maxLimit.
   */
  protected float ceilValue   = 11.0f;
  
  /**
   * Starts false. setPreset sets it true on any change of preset, and nothing in this class turns
   * it off again.
   */
  private boolean clampEnabled = false;
  /**
   * Set by the manual presets and by getPreset when no fixed preset matches. Cleared by validate,
   * buildPacket and setPreset.
   */
  private boolean manualMode = false;
  /**
   * When true, duration and delay are kept apart from step and rate instead of copying them.
   */
  private boolean modified = false;
  
  
	/**
	 * Example with clamping on and limits 2-10: 1 stores 2 and 12 stores 10. With clamping off,
	 * the value passes through unchanged.
	 */
	private float toRegisters(float value)
  {
    if (clampEnabled)
    {
      if (value < this.minLimit)
      {
        value = this.minLimit;
      }
      else if (value > this.maxLimit)
      {
        value = this.maxLimit;
      }
    }
    
    return value;
  }
  
  /**
   * Always active. With the default bounds 0-11, -1 becomes 0 and 12 becomes 11.
   */
  private float clampToBounds(float value)
  {
    if (value < this.floorValue)
    {
      value = this.floorValue;
    }
    return value > this.ceilValue ? this.ceilValue : value;
  }
  
  protected FlexSettings(DeviceData device)
  {
    super(device);
  }
  
  /**
   * Takes new register bytes. On success manual mode is reset and the modified flag is recomputed.
   * 
   * @param newBytes
   * @return the error code indicating the type of check success/failure. 
   *         NO_ERROR indicates success, any other value indicates failure
   */
  @Override
  public ErrorCode validate(byte[] newBytes)
  {
    ErrorCode e = super.validate(newBytes);
    if (e == ErrorCode.NO_ERROR)
    {
      this.manualMode = false;
      // The flag is derived from the values just read, not stored. For example, step 1.9 with
      // duration 0 makes it true.
      this.modified = (this.getStep() != this.getDuration() || this.getRate() != this.getDelay());
    }
    return e;
  }
  
  @Override
  protected void buildPacket(ModbusRequest request)
  {
    // Recomputed before the request is built, so the flag matches the values being sent.
    this.manualMode = false;
    this.modified = (this.getStep() != this.getDuration() || this.getRate() != this.getDelay());
    super.buildPacket(request);
  }
  
  /**
   * @return true if the mode register is synced
   */
  public boolean hasModeFlag()
  {
    return this.isWordSynced(modeRegister);
  }
  
  /**
   * Sets the mode register: 0 for legacy mode, 1 otherwise.
   * @param legacyMode whether legacy mode is to be set
   */
  protected void setModeFlag(boolean legacyMode)
  {
    // true writes 0, which isHalfScale and isLegacyMode both test for.
    int mode = legacyMode ? 0 : 1;
    this.setWordMasked(this.modeRegister, mode);
  }
  
  /**
   * @return true if this is a legacy mode module; false otherwise.
   */
  public boolean isLegacyMode()
  {
    // Reads the mode through getShadowWord, while isHalfScale uses getWord.
    return (this.getShadowWord(this.modeRegister) == 0);
  }
  
  public boolean isHalfScale()
  {
    return (this.getWord(this.modeRegister) == 0);
  }
  
  public boolean hasMinValue()
  {
    return this.isFloatSynced(this.minRegister);
  }
  
  public float getMinValue()
  {
    // In half scale, dividing by 0.5 doubles the stored value, so a stored 5.0 reads as 10.0.
    return (this.isHalfScale() ? this.getFloat(this.minRegister)/0.5f : this.getFloat(this.minRegister));
  }
  
  public boolean hasMaxValue()
  {
    return this.isFloatSynced(this.maxRegister);
  }
  
  public float getMaxValue()
  {
    return (this.isHalfScale() ? this.getFloat(this.maxRegister)/0.5f : this.getFloat(this.maxRegister));
  }
  
  public boolean hasStep()
  {
    return this.isFloatSynced(this.stepRegister);
  }
  
  public float getStep()
  {
    return (this.isHalfScale() ? this.getFloat(this.stepRegister)/0.5f : this.getFloat(this.stepRegister));
  }
  
  public boolean hasRate()
  {
    return this.isFloatSynced(this.rateRegister);
  }
  
  public float getRate()
  {
    return (this.isHalfScale() ? this.getFloat(this.rateRegister)/0.5f : this.getFloat(this.rateRegister));
  }
  
  public boolean hasDuration()
  {
    return this.isFloatSynced(this.durationRegister);
  }
  
  public float getDuration()
  {
    return (this.isHalfScale() ? this.getFloat(this.durationRegister)/0.5f : this.getFloat(this.durationRegister));
  }
  
  public boolean hasDelay()
  {
    return this.isFloatSynced(this.delayRegister);
  }
  
  public float getDelay()
  {
    return (this.isHalfScale() ? this.getFloat(this.delayRegister)/0.5f : this.getFloat(this.delayRegister));
  }
  
  /**
   * Get whether Duration/Delay have been modified.
   * @return true if Duration/Delay have been modified
   */
  public boolean isModified()
  {
    return this.modified;
  }
  
  /**
   * Sets whether Duration/Delay have been modified. If set to false, update Duration/Delay
   * values to Step/Rate. If set to true, do nothing.
   * @param modified
   */
  public void setModified(boolean modified)
  {
    // For example, setModified(false) with step 1.9 and duration 0 copies 1.9 into duration and
    // the rate into delay, both through the clamped setters.
    this.modified = modified;
    if (!modified)
    {
      this.setDuration(getStep());
      this.setDelay(getRate());
    }
  }

  public boolean hasDelayAndDuration()
  {
    return this.hasDelay() && this.hasDuration();
  }
  

  
  /**
   * Creates the view for these settings.
   * 
   * @param ctx
   *            Context.
   * 
   * @return instance of an AnalogOutputView.
   */
  public AnalogOutputView createAnalogOutputView(Context ctx)
  {
    // createView delegates here, and the subclasses override this to return their own view types.
    return new AnalogOutputView(ctx, this);
  }
  
  @Override
  public ModuleBaseView createView(Context ctx)
  {
    return createAnalogOutputView(ctx);
  }
  
  
  public void setPreset(int preset)
  {
    // Nothing happens when the requested preset already matches. Otherwise clamping is switched on
    // and manual mode cleared before the switch, so even a number outside 0-9 changes those two
    // flags.
    if (preset != this.getPreset())
    {
      this.manualMode = false;
      this.clampEnabled = true;
      switch(preset)
      {
        
        case 0:
          // The mode word is written first because each value setter chooses its halving from
          // isHalfScale.
          this.setModeFlag(false);
          // The limits are set before the values so that toRegisters clamps min and max against
          // this preset's range.
          this.minLimit = 0.0f;
          this.maxLimit = 10.0f;
          this.setMinValue(0.0f);
          this.setMaxValue(10.0f);
          // While modified is false, setStep and setRate already copy into duration and delay. The
          // explicit writes below run only when isAtDefaults is false.
          this.setStep(0.0f);
          this.setRate(10.25f);
          if (!isAtDefaults())
          {
            this.setDuration(0.0f);
            this.setDelay(10.25f);
          }
          break;
        case 1:
          this.setModeFlag(false);
          this.minLimit = 2.0f;
          this.maxLimit = 10.0f;
          this.setMinValue(2.0f);
          this.setMaxValue(10.0f);
          this.setStep(1.9f);
          this.setRate(10.25f);
          if (!isAtDefaults())
          {
            this.setDuration(1.9f);
            this.setDelay(10.25f);
          }
          break;
        case 2:
          this.setModeFlag(false);
          this.minLimit = 0.0f;
          this.maxLimit = 5.0f;
          this.setMinValue(0.0f);
          this.setMaxValue(5.0f);
          this.setStep(0.0f);
          this.setRate(5.125f);
          if (!isAtDefaults())
          {
            this.setDuration(0.0f);
            this.setDelay(5.125f);
          }
          break;
        case 3:
          this.setModeFlag(false);
          this.minLimit = 1.0f;
          this.maxLimit = 5.0f;
          this.setMinValue(1.0f);
          this.setMaxValue(5.0f);
          this.setStep(0.95f);
          this.setRate(5.125f);
          if (!isAtDefaults())
          {
            this.setDuration(0.95f);
            this.setDelay(5.125f);
          }
          break;
        case 4: // manual
          this.manualMode = true;
          this.setModeFlag(false);

          // Manual mode widens the min/max clamp to floorValue-ceilValue and writes each current
          // value back through its setter. Existing values are kept, but clipped to the current
          // ranges.
          this.minLimit = this.floorValue;
          this.maxLimit = this.ceilValue;
          this.setMinValue(this.getMinValue());
          this.setMaxValue(this.getMaxValue());
          this.setStep(this.getStep());
          this.setRate(this.getRate());
          this.setDuration(this.getDuration());
          this.setDelay(this.getDelay());
          break;
        
        case 5:
          this.setModeFlag(true);
          this.minLimit = 0.0f;
          this.maxLimit = 10.0f;
          this.setMinValue(0.0f);
          // Half-scale presets pass doubled values. setMaxValue(20.0) stores 10.0, which equals
          // maxLimit, so nothing is clipped.
          this.setMaxValue(20.0f);
          this.setStep(0.0f);
          this.setRate(20.5f);
          if (!isAtDefaults())
          {
            this.setDuration(0.0f);
            this.setDelay(20.5f);
          }
          break;
        case 6:
          this.setModeFlag(true);
          this.minLimit = 2.0f;
          this.maxLimit = 10.0f;
          // 4.0 halves to 2.0, exactly minLimit. setStep(3.8) stores 1.9 and setRate(20.5) stores
          // 10.25.
          this.setMinValue(4.0f);
          this.setMaxValue(20.0f);
          this.setStep(3.8f);
          this.setRate(20.5f);
          if (!isAtDefaults())
          {
            this.setDuration(3.8f);
            this.setDelay(20.5f);
          }
          break;
        case 7:
          this.setModeFlag(true);
          this.minLimit = 0.0f;
          this.maxLimit = 5.0f;
          this.setMinValue(0.0f);
          this.setMaxValue(10.0f);
          this.setStep(0.0f);
          this.setRate(10.25f);
          if (!isAtDefaults())
          {
            this.setDuration(0.0f);
            this.setDelay(10.25f);
          }
          break;
        case 8:
          this.setModeFlag(true);
          this.minLimit = 1.0f;
          this.maxLimit = 5.0f;
          this.setMinValue(2.0f);
          this.setMaxValue(10.0f);
          this.setStep(1.9f);
          this.setRate(10.25f);
          if (!isAtDefaults())
          {
            this.setDuration(1.9f);
            this.setDelay(10.25f);
          }
          break;
        case 9: // manual
          this.manualMode = true;
          // Same as case 4, but the half-scale mode is written first.
          this.setModeFlag(true);
          this.minLimit = this.floorValue;
          this.maxLimit = this.ceilValue;
          this.setMinValue(this.getMinValue());
          this.setMaxValue(this.getMaxValue());
          this.setStep(this.getStep());
          this.setRate(this.getRate());
          this.setDuration(this.getDuration());
          this.setDelay(this.getDelay());
          break;
        // Unknown presets write no registers.
        default:
          break;
      }
    }
    

  }
  
  public int getPreset()
  {
    int tempPreset = 0;
    
    // Presets 0-4 use the full scale, presets 5-9 the half scale.
    if (!this.isHalfScale())
    {
      // manualMode takes priority over matching values, so a manual preset stays manual even when
      // its values equal a fixed preset.
      if (this.manualMode)
      {
        tempPreset = 4;
      }
      else if ((this.getMinValue()==0.0f)  & (this.getMaxValue()==10.0f))
      {
        tempPreset = 0;
      }
      else if (this.getMinValue()==2.0f & this.getMaxValue()==10.0f)
      {
        tempPreset = 1;
      }
      else if ((this.getMinValue()==0.0f)  & (this.getMaxValue()==5.0f))
      {
        tempPreset = 2;
      }
      else if (this.getMinValue()==1.0f & this.getMaxValue()==5.0f)
      {
        tempPreset = 3;
      }
      else
      {
        // Side effect: a reading that matches no preset switches manualMode on, so later calls
        // report manual until validate, buildPacket or setPreset clears it.
        this.manualMode = true;
        tempPreset = 4;
      }
    }
    else
    {
      if (this.manualMode)
      {
        tempPreset = 9;
      }
      else if ((this.getMinValue()==0.0f)  & (this.getMaxValue()==20.0f))
      {
        tempPreset = 5;
      }
      else if ((this.getMinValue()==4.0f) & (this.getMaxValue()==20.0f))
      {
        tempPreset = 6;
      }
      else if ((this.getMinValue()==0.0f)  & (this.getMaxValue()==10.0f))
      {
        tempPreset = 7;
      }
      else if (this.getMinValue()==2.0f & this.getMaxValue()==10.0f)
      {
        tempPreset = 8;
      }
      else
      {
        this.manualMode = true;
        tempPreset = 9;
      }
    }
    
    return tempPreset;
  }
  
  public boolean isAtDefaults()
  {
    // setPreset uses this to skip the explicit duration and delay writes when all five mode and
    // value registers report synced.
    return (this.hasModeFlag() && this.hasMinValue() && this.hasMaxValue() && this.hasStep() && this.hasRate());
  }
  
  /**
   * Sets the minimum value. In half scale the value is halved before it is stored.
   * 
   * @param value
   *            the minimum value
   */
  public void setMinValue(float value)
  {
    if (this.isHalfScale())
    {
      // Halving comes before toRegisters, so the limits act on the register value. In half scale
      // with clamping on and maxLimit 10, setMinValue(30) stores 10 and reads back as 20.
      this.setFloat(minRegister, this.toRegisters(0.5f * value));
    }
    else
    {
      this.setFloat(minRegister, this.toRegisters(value));
    }
  }
  
  public void setMaxValue(float value)
  {
    if (this.isHalfScale())
    {
      this.setFloat(maxRegister, this.toRegisters(0.5f * value));
    }
    else
    {
      this.setFloat(maxRegister, this.toRegisters(value));
    }
  }
  
  public void setStep(float value)
  {
    if (this.isHalfScale())
    {
      // Clamped in register units, so in half scale with the default ceiling of 11 the largest
      // step that can be read back is 22.
      this.setFloat(stepRegister, this.clampToBounds(0.5f * value));
    }
    else
    {
      this.setFloat(stepRegister, this.clampToBounds(value));
    }
    
    // getStep returns display units and setDuration halves them again, so duration gets the same
    // register value as step.
    if (!this.isModified())
    {
      this.setDuration(this.getStep());
    }
  }
  
  /**
   * This method sets the rate.
   * 
   * @param value
   *            rate value;
   */
  public void setRate(float value)
  {
    if (this.isHalfScale())
    {
      this.setFloat(rateRegister, this.clampToBounds(0.5f * value));
    }
    else
    {
      this.setFloat(rateRegister, this.clampToBounds(value));
    }
    // Same coupling as in setStep: delay takes the rate's register value while modified is false.
    if (!this.isModified())
    {
      this.setDelay(this.getRate());
    }
   }
  
  /**
   * This method sets the duration value.
   * 
   * @param value
   *            duration value.
   */
  public void setDuration(float value)
  {
    // Leaves step untouched, so if duration now differs from step, the next validate or
    // buildPacket reports modified as true.
    if (this.isHalfScale())
    {
      this.setFloat(durationRegister, this.clampToBounds(0.5f * value));
    }
    else
    {
      this.setFloat(durationRegister, this.clampToBounds(value));
    }
  }
  
  public void setDelay(float value)
  {
    if (this.isHalfScale())
    {
      this.setFloat(delayRegister, this.clampToBounds(0.5f * value));
    }
    else
    {
      this.setFloat(delayRegister, this.clampToBounds(value));
    }
  }
  
  /**
   * Returns the lower bound that clampToBounds applies, in register units.
   */
  public float getFloor()
  {
    return this.floorValue;
  }
  
}
